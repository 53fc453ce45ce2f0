/*
 * Pins the byte layout of a single frame from PacketBuilder and of the pieces SegmentBuilder cuts
 * a large payload into.
 */
package bluz.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bluz.protocol.PacketCodec.ByteUtil;
import bluz.protocol.PacketCodec.PacketBuilder;

public class FrameLayoutTest {

    @Test
    public void frameHasHeadKeyLengthArgsAndPaddedPayload() {
        byte[] frame = PacketBuilder.buildPacket(0x5300, 1, -2, new byte[] { 9, 9, 9 });
        // Head 01 FE, two zero bytes, the key high byte first, the total length 20 low byte first,
        // both arguments as little-endian ints (-2 is FE FF FF FF), then the 3 payload bytes and
        // one zero byte to make 20.
        assertArrayEquals(new byte[] { 1, (byte) 0xFE, 0, 0, 0x53, 0x00, 20, 0, 1, 0, 0, 0,
            (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 9, 9, 9, 0 }, frame);
        // With no payload a frame is only its 16-byte header.
        assertEquals(16, PacketBuilder.buildPacket(0x5100, 0, 0, null).length);
    }

    @Test
    public void segmentsCarryCommandIndexAndArgsOfTheFirst() {
        SegmentBuilder builder = new SegmentBuilder(0x5312, 7, 8, new byte[700]);
        byte[] first = builder.build();
        // The 700-byte payload splits as 600 + 100: this piece is 616 bytes and the last is 116,
        // each with a 16-byte header.
        assertEquals(616, first.length);
        // Byte 3 is the piece index, 0 here and 1 for the last; byte 2 is 0x14 here and 0x1c in
        // the last piece.
        assertEquals(0x14, first[2]);
        assertEquals(0, first[3]);
        // The first piece carries the caller's first argument 7; the last carries 1 and 0 in its
        // argument slots instead.
        assertEquals(7, ByteUtil.readInt(first, 8));
        assertFalse(builder.isDone());

        // advance takes the bytes sent, header included, which moves the builder to the next
        // piece.
        builder.advance(first.length);
        byte[] last = builder.build();
        assertEquals(116, last.length);
        assertEquals(0x1c, last[2]);
        assertEquals(1, last[3]);
        assertEquals(1, ByteUtil.readInt(last, 8));
        assertEquals(0, ByteUtil.readInt(last, 12));
        builder.advance(last.length);
        assertTrue(builder.isDone());

        // A null payload still gives one header-only piece, so isDone stays false until that piece
        // has been advanced past.
        SegmentBuilder empty = new SegmentBuilder(0x5300, 1, 2, null);
        assertFalse(empty.isDone());
        byte[] only = empty.build();
        assertEquals(16, only.length);
        assertEquals(0, only[2]);
        empty.advance(only.length);
        assertTrue(empty.isDone());
    }
}
