/*
 * Checks how the flag bits set ExtendedRecord's size and which of its string blocks are decoded.
 */
package com.actions.ibluz.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExtendedRecordTest {

    @Test
    public void sizeAndBlocksFollowTheFlagBits() {
        // With no flags the record is 5 bytes; bits 0x01000000, 0x02000000 and 0x10000000 add
        // blocks of 65, 93 and 53 bytes.
        assertEquals(5, BluzProtocol.ExtendedRecord.sizeFor(0));
        assertEquals(70, BluzProtocol.ExtendedRecord.sizeFor(0x01000000));
        assertEquals(98, BluzProtocol.ExtendedRecord.sizeFor(0x02000000));
        assertEquals(58, BluzProtocol.ExtendedRecord.sizeFor(0x10000000));
        assertEquals(322, BluzProtocol.ExtendedRecord.sizeFor(0x1F000000 | 0xFFFF));

        // Flags 0x12000000 select the 93-byte block (charset at 5, then 92 chars) and the 53-byte
        // one, whose charset sits at 6 + 92.
        byte[] buffer = new byte[BluzProtocol.ExtendedRecord.sizeFor(0x12000000)];
        buffer[0] = 9;
        buffer[5] = 3;
        buffer[6 + 92] = 1;
        BluzProtocol.ExtendedRecord record = new BluzProtocol.ExtendedRecord(buffer, 0, 0x12000000);
        assertEquals(9, record.id);
        assertEquals(3, record.titleCharset);
        assertEquals(92, record.title.length);
        assertEquals(1, record.genreCharset);
        // Blocks whose bits are clear stay null.
        assertNull(record.name);
        assertNull(record.artist);
    }
}
