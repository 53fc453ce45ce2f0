package bluz.protocol;

import bluz.protocol.PacketCodec.ByteUtil;

/**
 * Build segmented frames for large payloads.
 *
 * <p>A payload may be split into multiple frames, respecting a maximum segment
 * size. The builder keeps track of offset and segment index across calls.</p>
 */
public class SegmentBuilder {
    // Maximum payload bytes per segment (excluding header)
    private static final int maxSize = 600;
    private int key;
    private int arg1;
    private int arg2;
    private byte[] data;


    // Current byte offset within `data` and current segment index
    private int offset;
    private int segmentIndex;

    public SegmentBuilder( int key, int arg1, int arg2, byte[] data ) {
        this.key = key;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.data = data;

        this.offset = 0; // byte index into data
        this.segmentIndex = 0; // segment counter for this transmission
    }

    /**
     * Build the next segmented frame ready to send.
     *
     * @return byte array containing a single segment frame
     */
    public byte[] build() {
        // The header is written as head(2), command, segment index, key(2), length(2), then two
        // 4-byte args. advance subtracts the same 16 as a literal, so the two values must change
        // together.
        final int HEADER_SIZE = 16;// head(4) + key(2) + length(2) + arg1(4) + arg2(4)
        final int COMMAND_SEGMENT_START = 0x14;
        final int COMMAND_SEGMENT = 0x18;
        final int COMMAND_SEGMENT_END = 0x1c;
        byte command;
        int len;

        int payloadEnd = HEADER_SIZE;

        if ( data != null ) {
            // When 600 or fewer bytes remain, the END frame is sent. A 1000-byte payload goes as
            // START with 600 bytes, then END with 400. A payload of 600 bytes or less is a single
            // END frame, and START is never sent.
            if ( offset + maxSize >= data.length ) {
                command = COMMAND_SEGMENT_END;
                len = data.length - offset;
            } else {
                if ( offset == 0 ) {
                    command = COMMAND_SEGMENT_START;
                } else {
                    command = COMMAND_SEGMENT;
                }
                len = maxSize;
            }

            payloadEnd += len;

            // Pad to next 4-byte boundary
            int pad = 0;
            // For example, a 5-byte final chunk gives 21 bytes, which is padded by 3 to 24.
            int rem = payloadEnd & 0x03;
            if ( rem != 0 ) {
                pad = 4 - rem;
            }

            payloadEnd = payloadEnd + pad;
        } else {
            len = 0;
            command = 0;
        }

        byte[] res = new byte[ payloadEnd ];

        int o = 0;

        // Protocol head = { 0x01, 0xFE }
        res[ o++ ] = 0x01;
        res[ o++ ] = (byte)0xFE;

        // Segment header command and segment index
        res[ o++ ] = command;
        // Only the low 4 bits fit here, so the index wraps after 16 segments. Later frames repeat
        // the full index in the first dword.
        res[ o++ ] = (byte)( segmentIndex & 0x0f );

        // Protocol key (big-endian)
        res[ o++ ] = (byte)( ( key >> 8 ) & 0xff );
        res[ o++ ] = (byte)( key & 0xff );

        // Packet length (total), then two dwords: arg1 or segment index, arg2 or 0
        res[ o++ ] = (byte)( res.length & 0xFF );
        res[ o++ ] = (byte)( res.length >> 8 & 0xFF );
        ByteUtil.writeInt( res, o, ( offset == 0 ) ? arg1 : segmentIndex );
        o += 4;
        ByteUtil.writeInt( res, o, ( offset == 0 ) ? arg2 : 0 );
        o += 4;

        if ( data != null ) {
            // Copy the chunk for this segment
            System.arraycopy( data, offset, res, o, len );
        }

        return res;
    }

    /**
     * Advance builder to the next segment after the previous one was acknowledged.
     *
     * @param totalCmdLen total length returned by {@link #build()} for the sent frame
     */
    public void advance( int totalCmdLen ) {
        // Non-final frames are 616 bytes with no padding, so this adds exactly 600. After the last
        // frame, padding can push offset past data.length, which isDone accepts by testing >=.
        this.offset += totalCmdLen - 16;
        this.segmentIndex++;
    }

    /**
     * @return true when all bytes have been sent for segmented transfers
     */
    public boolean isDone() {
        // Done when offset reaches or exceeds content length; without payload, once its one frame went
        if ( data == null ) {
            return segmentIndex > 0;
        }
        return offset >= data.length;
    }
}
