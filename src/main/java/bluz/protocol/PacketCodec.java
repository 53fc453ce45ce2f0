package bluz.protocol;

/**
 * Convenience helpers for building and parsing Bluz protocol packets.
 */
public class PacketCodec {
    /**
     * Utilities to build protocol command frames.
     */
    public static class PacketBuilder {

        /**
         * Build a single command frame including 16-byte header.
         *
         * @param key  protocol key
         * @param arg1 first 32-bit header argument
         * @param arg2 second 32-bit header argument
         * @param data optional payload copied after the header (may be null)
         * @return byte array containing the serialized frame
         */
        public static byte[] buildPacket( int key, int arg1, int arg2, byte[] data ) {
            final int HEADER_SIZE = 16; // head(4) + key(2) + length(2) + arg1(4) + arg2(4)
            int payloadEnd = ( data != null ) ? HEADER_SIZE + data.length : HEADER_SIZE;
            // If there is payload, pad to next 4-byte boundary. No padding when there is no payload.
            int pad = 0;
            if ( data != null ) {
                int rem = payloadEnd & 0x03;
                if ( rem != 0 ) {
                    pad = 4 - rem;
                }
            }
            // Example: 5 payload bytes make 21, padded by 3 to 24; an empty array gives 16. The
            // length field carries this padded total, and the pad bytes stay zero.
            byte[] res = new byte[ payloadEnd + pad ];

            // Protocol head = { 0x01, 0xFE }
            res[ 0 ] = 0x01;
            // Bytes 2 and 3 are left zero; the key starts at offset 4.
            res[ 1 ] = (byte)0xFE;

            // Write key (big-endian: high byte first)
            int o = 4;
            res[ o++ ] = (byte)( ( key >> 8 ) & 0xFF );
            res[ o++ ] = (byte)( key & 0xFF );

            // Write total packet length (<= 0xFFFF assumption)
            res[ o++ ] = (byte)( res.length & 0xFF );
            // Unlike the key, the length is little-endian: 24 is written as 0x18, 0x00.
            res[ o++ ] = (byte)( res.length >> 8 & 0xFF );

            // Write arg1 and arg2 as 32-bit little-endian
            ByteUtil.writeInt( res, o, arg1 );
            o += 4;
            ByteUtil.writeInt( res, o, arg2 );
            o += 4;

            if ( data != null ) {
                System.arraycopy( data, 0, res, o, data.length );
            }

            return res;
        }
    }

    public static class ByteUtil {

        /**
         * Read a 32-bit little endian integer at offset.
         */
        public static int readInt( byte[] arr, int pos ) {
            // Example: 0x78, 0x56, 0x34, 0x12 reads as 0x12345678. pos + 3 must lie inside the
            // array.
            return ( arr[ pos + 3 ] & 0xff ) << 24 |
                ( arr[ pos + 2 ] & 0xff ) << 16 |
                ( arr[ pos + 1 ] & 0xff ) << 8 |
                ( arr[ pos + 0 ] & 0xff );
        }

        /**
         * Read a 16-bit little endian integer at offset.
         */
        public static short readShort( byte[] arr, int pos ) {
            // The sign follows bit 15: 0xFF, 0xFF reads as -1, not 65535.
            return (short)( ( arr[ pos + 1 ] & 0xff ) << 8 |
                ( arr[ pos + 0 ] & 0xff ) );
        }

        /**
         * Write a 32-bit little endian integer at offset.
         */
        public static void writeInt( byte[] arr, int pos, int value ) {
            // Needs four bytes from pos: 0x12345678 is written as 0x78, 0x56, 0x34, 0x12.
            arr[ pos++ ] = (byte)( value >> 0 & 0xff );
            arr[ pos++ ] = (byte)( value >> 8 & 0xff );
            arr[ pos++ ] = (byte)( value >> 16 & 0xff );
            arr[ pos++ ] = (byte)( value >> 24 & 0xff );
        }
    }

}
