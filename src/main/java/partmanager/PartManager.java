package partmanager;

import bluz.protocol.PacketCodec.ByteUtil;

import com.actions.ibluz.ota.updater.OTAUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parts of an update in order, each an id, its bytes and whether the device backs it
 * up, and cuts them into what the device is sent:
 * <ul>
 * <li>shake data, 16 bytes: part id, 0, package count (2), need-backup (4), part size (4) and
 * the sum of the part's bytes (4);</li>
 * <li>package data: part id, 0, package index (2), then up to PER_PACKAGE_SIZE bytes of the
 * part.</li>
 * </ul>
 * Numbers are little-endian. Callers may fill their own and add it through
 * Update.Builder.addPartManager.
 */
public class PartManager {
    /**
     * These are parallel lists that addPart keeps the same length, and index i of each is one
     * part. An id added twice is found only at its first index.
     */
    private final List<Byte> ids = new ArrayList<>();
    private final List<byte[]> contents = new ArrayList<>();
    private final List<Boolean> backups = new ArrayList<>();

    public void addPart(byte id, byte[] data, boolean needBackup) {
        ids.add(id);
        contents.add(data);
        backups.add(needBackup);
    }

    public List<Byte> getPartIds() {
        return ids;
    }

    /**
     * An unknown id makes indexOf return -1, so get throws IndexOutOfBoundsException.
     */
    public byte[] getShakeData(byte partId) {
        byte[] part = contents.get(ids.indexOf(partId));
        // This is the sum of unsigned bytes, so 0xFF and 0x01 give 0x100. The int wraps only for
        // parts over about 8 MB.
        int checksum = 0;
        for (byte b : part) {
            checksum += b & 0xff;
        }
        // Byte 1 is left 0, as in the package data.
        byte[] shake = new byte[16];
        shake[0] = partId;
        // Only the low 16 bits of the count are sent.
        writeShort(shake, 2, getPackageCount(partId));
        ByteUtil.writeInt(shake, 4, backups.get(ids.indexOf(partId)) ? 1 : 0);
        ByteUtil.writeInt(shake, 8, part.length);
        ByteUtil.writeInt(shake, 12, checksum);
        return shake;
    }

    public int getPackageCount(byte partId) {
        int size = contents.get(ids.indexOf(partId)).length;
        // This rounds up. PER_PACKAGE_SIZE + 1 bytes give 2 packages, and an empty part gives 0.
        return (size + OTAUpdater.PER_PACKAGE_SIZE - 1) / OTAUpdater.PER_PACKAGE_SIZE;
    }

    public byte[] getPackageData(byte partId, int index) {
        byte[] part = contents.get(ids.indexOf(partId));
        int start = index * OTAUpdater.PER_PACKAGE_SIZE;
        // Valid indexes run from 0 to getPackageCount - 1, and the last package holds only the
        // remainder.
        int len = Math.min(OTAUpdater.PER_PACKAGE_SIZE, part.length - start);
        byte[] data = new byte[4 + len];
        data[0] = partId;
        writeShort(data, 2, index);
        System.arraycopy(part, start, data, 4, len);
        return data;
    }

    /**
     * After this, every id added before is unknown.
     */
    public void release() {
        ids.clear();
        contents.clear();
        backups.clear();
    }

    /**
     * The low byte comes first, like the int fields.
     */
    private static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value & 0xff);
        data[offset + 1] = (byte) ((value >> 8) & 0xff);
    }
}
