/*
 * A shake (0x5370) is rejected if its size exceeds capacity. Otherwise it either resumes a
 * matching part that is already partly received or starts a new one. Each 0x5371 package is copied
 * to index times 512, but only if it is the next one expected. When the last package arrives, the
 * byte sum decides whether the part is stored. Keys 0x5172 and 0x5171 report this state back.
 */
package speaker;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import bluz.protocol.PacketCodec.ByteUtil;

/**
 * Part of the speaker stand-in: the device side of a firmware update, in the formats of
 * partmanager.PartManager. It keeps each part it is sent, resumes a part it has begun, and checks
 * a whole part against the sum given in its shake.
 */
public class OtaSide {
    public static final int PID = 0x1234, VID = 0x5678;
    public volatile String version = "V1.2", module = "MOD00001";
    /** The largest part the device takes. */
    public volatile int capacity = 0x400000;
    /** Each whole part received, by id. */
    public final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();
    /** How often each package of the current part was received. */
    public final Map<Integer, Integer> packagesSeen = new ConcurrentHashMap<>();
    public volatile int resumes = 0, reboots = 0, resets = 0;
    public volatile boolean finished = false;
    public volatile byte[] vram = null;

    private int partId = -1, packageCount, size, checksum, received;
    private byte[] data;
    private int shakeState, state, index;

    /** The answer to a query key, or null for a key that is not answered. */
    byte[] handle(int key, byte[] payload) {
        switch (key) {
            case 0x5170:
                return SpeakerStandIn.concat(ids(), text(version, 4), text(module, 8));
            case 0x5370:
                shake(payload);
                return null;
            case 0x5172: {
                byte[] answer = new byte[16];
                answer[0] = (byte) shakeState;
                answer[2] = (byte) size;
                answer[3] = (byte) (size >> 8);
                answer[8] = (byte) received;
                answer[9] = (byte) packageCount;
                return answer;
            }
            case 0x5371:
                receive(payload);
                return null;
            case 0x5171:
                return SpeakerStandIn.concat(ids(), text(version, 4), new byte[] { (byte) index, (byte) (index >> 8), (byte) partId, (byte) state });
            case 0x5374:
                finished = true;
                state = 2;
                return null;
            case 0x5372:
                reboots++;
                return null;
            case 0x5373:
                resets++;
                return null;
            case 0x5375:
                vram = payload;
                return null;
            default:
                return null;
        }
    }

    private void shake(byte[] shake) {
        int id = shake[0] & 0xff;
        int count = (shake[2] & 0xff) | (shake[3] & 0xff) << 8;
        int newSize = ByteUtil.readInt(shake, 8);
        int newChecksum = ByteUtil.readInt(shake, 12);
        if (newSize > capacity) {
            shakeState = 3;
            return;
        }
        boolean same = id == partId && newSize == size && newChecksum == checksum;
        if (same && received > 0 && received < packageCount) {
            shakeState = 5;
            resumes++;
        } else {
            shakeState = 2;
            partId = id;
            packageCount = count;
            size = newSize;
            checksum = newChecksum;
            received = 0;
            data = new byte[size];
            packagesSeen.clear();
            finished = false;
        }
        state = 0;
        index = received;
    }

    private void receive(byte[] payload) {
        int i = (payload[2] & 0xff) | (payload[3] & 0xff) << 8;
        if ((payload[0] & 0xff) != partId || i != received) {
            state = 0;
            index = received;
            return;
        }
        packagesSeen.merge(i, 1, Integer::sum);
        int start = i * 512;
        int len = Math.min(512, size - start);
        System.arraycopy(payload, 4, data, start, len);
        received++;
        state = 1;
        index = i;
        if (received == packageCount) {
            int sum = 0;
            for (byte b : data) {
                sum += b & 0xff;
            }
            if (sum != checksum) {
                state = 3;
            } else {
                parts.put(partId, data);
            }
        }
    }

    private static byte[] ids() {
        return new byte[] { (byte) PID, (byte) (PID >> 8), (byte) VID, (byte) (VID >> 8) };
    }

    private static byte[] text(String value, int size) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.US_ASCII), size);
    }
}
