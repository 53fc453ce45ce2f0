/*
 * Drives one session with the speaker on Robolectric's main looper. Each step makes a request,
 * then spins the looper until a callback sets one of the volatile flags or fields. The manager's
 * ready callback gates every later step. The OTA updater and the manager are wired both ways:
 * outgoing frames go through sendCustomData, and incoming custom data goes into onReceive. No step
 * asserts, so a callback that never comes only shows as missing output before release.
 */
package example;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData.FuncMode;
import com.actions.ibluz.manager.BluzManagerData.OnGlobalUIChangedListener;
import com.actions.ibluz.manager.IMusicManager;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.OnCheckFirmwareListener;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import speaker.SpeakerStandIn;

/**
 * What an app does: hands BluzManager a device (here the speaker stand-in), waits for ready,
 * listens to the speaker, sets volume and mode, reads the current song and, through the OTA
 * updater wired to custom data, the firmware version. Robolectric is the host; each callback is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerExample {
    /**
     * Written from callbacks and read by loopUntil; volatile so each poll sees the latest write,
     * whichever thread made it.
     */
    private volatile boolean ready, songShown, firmwareShown;
    /**
     * -1 means nothing reported yet, so the wait for volume 20 and USB mode cannot pass early.
     */
    private volatile int volume = -1, mode = -1;

    @Test
    public void run() throws Exception {
        SpeakerStandIn speaker = new SpeakerStandIn();
        // The third argument is the ready callback; nothing else is called on the manager until it
        // has fired.
        BluzManager manager = new BluzManager(RuntimeEnvironment.getApplication(), speaker, () -> {
            System.out.println("manager ready");
            ready = true;
        });
        loopUntil(() -> ready);
        // Set before setVolume and setMode so the changes the speaker reports back reach volume
        // and mode.
        manager.setOnGlobalUIChangedListener(new OnGlobalUIChangedListener() {
            @Override
            public void onVolumeChanged(int vol, boolean mute) {
                System.out.println("volume " + vol + (mute ? " (muted)" : ""));
                volume = vol;
            }

            @Override
            public void onBatteryChanged(int state, boolean charging) {
                System.out.println("battery " + state + (charging ? " (charging)" : ""));
            }

            @Override
            public void onModeChanged(int newMode) {
                System.out.println("mode " + newMode);
                mode = newMode;
            }

            @Override
            public void onEQChanged(int eq) {
                System.out.println("EQ " + eq);
            }
        });
        manager.setVolume(20);
        manager.setMode(FuncMode.USB);
        // The wait ends on the speaker's reports, not on the setter calls returning.
        loopUntil(() -> volume == 20 && mode == FuncMode.USB);
        // This ready callback only prints; the wait below is on the first song entry instead.
        IMusicManager music = manager.getMusicManager(() -> System.out.println("music ready"));
        music.setOnMusicEntryChangedListener(entry -> {
            System.out.println("current song " + entry.name + ": " + entry.title + " by " + entry.artist);
            songShown = true;
        });
        loopUntil(() -> songShown);

        // Every frame the updater produces is sent as custom data through the manager.
        OTAUpdater ota = new OTAUpdater(RuntimeEnvironment.getApplication(), frame -> manager.sendCustomData(frame));
        // Incoming custom data goes back to the updater, and this is wired before the version
        // request so its answer cannot arrive unheard.
        manager.addOnCustomDataListener(frame -> ota.onReceive(frame));
        // Only success sets firmwareShown; on an error the wait below runs to its limit and the
        // method still goes on to release.
        ota.getFirmWareVersion(new OnCheckFirmwareListener() {
            @Override
            public void onCheckFWVersionSuccess(String version, String moduleNum) {
                System.out.println("firmware " + version + ", module " + moduleNum);
                firmwareShown = true;
            }

            @Override
            public void onCheckFWVersionError(int errCode) {
                System.out.println("firmware check failed: " + errCode);
            }
        });
        loopUntil(() -> firmwareShown);
        manager.release();
    }

    /** Runs the main looper, as an app's main thread would, until the condition holds. */
    private static void loopUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds without throwing, so a callback that never comes only leaves
        // its line unprinted.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs main-looper tasks due within the next 50 ms of looper time; callbacks posted
            // there would not run otherwise.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // A real sleep between idles so other threads get time to make progress.
            Thread.sleep(10);
        }
    }
}
