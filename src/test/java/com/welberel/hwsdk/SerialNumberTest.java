/*
 * Tests parsing, formatting, ordering and hardware kinds of four-word serial numbers, and which
 * malformed inputs give null and which throw.
 */
package com.welberel.hwsdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SerialNumberTest {
    @Test
    void readsSerialNumbersAndHardwareKinds() {
        // Words are separated by colons, and toString writes them back the same way.
        SerialNumber gam = SerialNumber.parse("1:11:0:7");
        assertArrayEquals(new int[] {1, 11, 0, 7}, gam.getWords());
        assertEquals("1:11:0:7", gam.toString());
        assertTrue(gam.isGAM110());
        assertFalse(gam.isGMG120() || gam.isNKFP3() || gam.isOldModule());
        assertTrue(new SerialNumber(0, 12, 0, 1).isGMG120());
        assertTrue(new SerialNumber(0, 0, 0, 12).isNKFP3());
        assertTrue(new SerialNumber(0, 0, 3, 1).isOldModule());
        // Comparison goes word by word from the left: 1:11:0:7 is below 1:11:0:8 but above
        // 0:65535:0:7, since the first word decides.
        assertTrue(gam.compareTo(new SerialNumber(1, 11, 0, 8)) < 0);
        assertTrue(gam.compareTo(new SerialNumber(0, 65535, 0, 7)) > 0);
        assertEquals(0, gam.compareTo(new SerialNumber(1, 11, 0, 7)));
        assertTrue(HardwareType.GAM110.isStandalone());
        assertFalse(HardwareType.NKFP3.isStandalone());
    }

    @Test
    void refusesMalformedAndOutOfRangeSerialNumbers() {
        // parse gives null for three words and for words outside 0 to 65535, but throws
        // NumberFormatException for five words or non-numeric text. The constructor throws on
        // out-of-range words.
        assertNull(SerialNumber.parse("1:11:0"));
        assertNull(SerialNumber.parse("1:11:0:65536"));
        assertNull(SerialNumber.parse("-1:11:0:7"));
        assertThrows(NumberFormatException.class, () -> SerialNumber.parse("1:11:0:7:1"));
        assertThrows(NumberFormatException.class, () -> SerialNumber.parse("FP:53:30:82"));
        assertThrows(NumberFormatException.class, () -> new SerialNumber(0, 0, 65536, 0));
        assertThrows(NumberFormatException.class, () -> new SerialNumber(-1, 0, 0, 0));
    }
}
