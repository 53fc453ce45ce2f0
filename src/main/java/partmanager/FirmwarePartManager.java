package partmanager;

import bluz.protocol.PacketCodec.ByteUtil;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The parts of a firmware file: version (4 ASCII bytes), module number (8 ASCII bytes,
 * zero-padded), part count (1), then per part its id (1), length (4, little-endian) and bytes.
 * The constructor throws when the file is truncated, or when a part is not in the partition
 * config or is too large for it.
 */
public class FirmwarePartManager extends PartManager {
    private final String version;
    private final String moduleNum;

    public FirmwarePartManager(String firmwarePath, UpdatePartConfig config) throws Exception {
        byte[] file = Files.readAllBytes(new File(firmwarePath).toPath());
        // Bytes 0-3 and 4-11. trim drops the zero padding, because it strips every char up to a
        // space.
        version = new String(file, 0, 4, StandardCharsets.US_ASCII).trim();
        moduleNum = new String(file, 4, 8, StandardCharsets.US_ASCII).trim();
        // The count is unsigned, 0 to 255. With 0 the manager holds no parts.
        int count = file[12] & 0xff;
        int offset = 13;
        for (int i = 0; i < count; i++) {
            // A file that ends before a part header throws an index exception here or in readInt,
            // not the message below.
            byte id = file[offset];
            int length = ByteUtil.readInt(file, offset + 1);
            offset += 5;
            // A negative length is rejected along with one that runs past the end of the file.
            if (length < 0 || offset + length > file.length) {
                throw new IllegalArgumentException("part " + id + " is truncated");
            }
            if (!config.isValidFilePartSize(id, length)) {
                throw new IllegalArgumentException("part " + id + " does not fit the config");
            }
            byte[] data = new byte[length];
            System.arraycopy(file, offset, data, 0, length);
            offset += length;
            // Need-backup comes from the config, not from the file.
            addPart(id, data, config.getPartNeedBackUp(id));
        }
    }

    public String getVersion() {
        return version;
    }

    public String getModuleNum() {
        return moduleNum;
    }
}
