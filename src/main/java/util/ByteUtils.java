package util;

/**
 * Byte helpers for logs and for big-endian fields.
 */
public class ByteUtils {

    /**
     * Hex dump of the first len bytes, for logs.
     */
    public static String format(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Each byte becomes two hex digits and a space, and trim drops the last space, so
            // 0x01, 0xFE give "01 FE". len must not exceed data.length.
            sb.append(String.format("%02X ", data[i] & 0xff));
        }
        return sb.toString().trim();
    }

    /**
     * Readers for fields as they stand in the buffer, high byte first.
     */
    public static class RawReader {

        public static short readShort(byte[] data, int offset) {
            // 0x01 0xFE gives 0x01FE. A high byte of 0x80 or more gives a negative short.
            return (short) ((data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff));
        }

        /**
         * One char per byte.
         */
        public static char[] readChars(byte[] data, int offset, int count) {
            char[] chars = new char[count];
            for (int i = 0; i < count; i++) {
                // & 0xff maps 0x80-0xFF to U+0080-U+00FF instead of sign-extending.
                chars[i] = (char) (data[offset + i] & 0xff);
            }
            return chars;
        }
    }
}
