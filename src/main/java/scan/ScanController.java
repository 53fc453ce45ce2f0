/*
 * Picks a scan backend once, at construction, by API level: LollipopScanner on Lollipop (API 21)
 * or later, LegacyLeScanner before that. start and stop are passed straight to that backend.
 */
package scan;

import android.content.Context;
import android.os.Build;

public class ScanController {
    private static final String TAG = ScanController.class.getName();

    public ScanDriver scanner;

    public ScanController(Context context, ScanCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner = new LollipopScanner(callback);
        } else {
            scanner = new LegacyLeScanner(context, callback);
        }
    }

    public void start() {
        scanner.start();
    }

    public void stop() {
        scanner.stop();
    }
}
