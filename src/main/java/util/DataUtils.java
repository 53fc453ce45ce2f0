package util;

import bluz.protocol.PacketCodec.ByteUtil;

import java.nio.charset.StandardCharsets;

public class DataUtils {

    /**
     * The string from offset up to its terminating zero, or to the end of data.
     */
    public static String readString(byte[] data, int offset) {
        int end = offset;
        // With no zero the string runs to the end. An offset equal to data.length gives an empty
        // string.
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    public static class Bytes {

        /**
         * The four bytes of value, low byte first.
         */
        public static byte[] toBytes(int value) {
            byte[] b = new byte[4];
            // 1 becomes 01 00 00 00.
            ByteUtil.writeInt(b, 0, value);
            return b;
        }
    }
}
