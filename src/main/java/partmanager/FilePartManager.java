/*
 * Builds an update from separate files, one part per map entry. Each file is read whole, and its
 * backup flag comes from the partition config. Parts are added in the map's iteration order, and a
 * file that cannot be read makes the constructor throw UncheckedIOException.
 */
package partmanager;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * One part per file, its id the key it was added under.
 */
public class FilePartManager extends PartManager {

    public FilePartManager(Map<Byte, String> filePaths, UpdatePartConfig config) {
        for (Map.Entry<Byte, String> entry : filePaths.entrySet()) {
            try {
                byte[] data = Files.readAllBytes(new File(entry.getValue()).toPath());
                addPart(entry.getKey(), data, config.getPartNeedBackUp(entry.getKey()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
