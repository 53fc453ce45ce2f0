/*
 * Checks two BluzManager rules: how the private decodeString ends a string in each charset, and
 * which commands buildKey accepts for each type.
 */
package com.actions.ibluz.manager;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class BluzManagerRulesTest {

    private static String decode(String charset, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        // Reached by reflection because decodeString is private; it is static, so invoke gets null
        // as the receiver.
        Method m = BluzManager.class.getDeclaredMethod("decodeString", byte[].class, String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, data, charset);
    }

    @Test
    public void decodeStringStopsAtTheTerminatorOfEachCharset() throws Exception {
        // Single-byte charsets end at the first zero byte; without one the whole array is used.
        assertEquals("AB", decode("UTF-8", 'A', 'B', 0, 'C'));
        assertEquals("AB", decode("GBK", 'A', 'B', 0, 'C'));
        assertEquals("AB", decode("UTF-8", 'A', 'B'));
        // UTF-16 ends at a zero pair, so 'A',0 is one char in little-endian and 0,'A' is one char
        // in big-endian.
        assertEquals("A", decode("UTF-16LE", 'A', 0, 0, 0, 'B', 0));
        assertEquals("A", decode("UTF-16BE", 0, 'A', 0, 0, 0, 'B'));
        // a zero pair counts only on an even offset, and a trailing odd byte is left out
        assertEquals("A\u4200", decode("UTF-16LE", 'A', 0, 0, 0x42, 0, 0));
        assertEquals("A", decode("UTF-16LE", 'A', 0, 'B'));
    }

    @Test
    public void buildKeyKeepsEachTypeInItsRange() {
        // Type 1 accepts up to 0x21 on base 0x5000; 0x22 is out of range and gives -1.
        assertEquals(0x5018, BluzManager.buildKey(1, 0x18));
        assertEquals(0x5021, BluzManager.buildKey(1, 0x21));
        assertEquals(-1, BluzManager.buildKey(1, 0x22));
        // Type 2 accepts 0x09 and 0x32 but not 0x0a, so its accepted commands are not one unbroken
        // span.
        assertEquals(0x4309, BluzManager.buildKey(2, 0x09));
        assertEquals(0x4332, BluzManager.buildKey(2, 0x32));
        assertEquals(-1, BluzManager.buildKey(2, 0x0a));
        // Types 3 and 4 add to bases 0x5100 and 0x5300; type 5 with 0xc0 and the unknown type 6
        // both give -1.
        assertEquals(0x5180, BluzManager.buildKey(3, 0x80));
        assertEquals(0x53bf, BluzManager.buildKey(4, 0xbf));
        assertEquals(-1, BluzManager.buildKey(5, 0xc0));
        assertEquals(-1, BluzManager.buildKey(6, 0x80));
    }
}
