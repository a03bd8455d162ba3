/*
 * Tests connecting a single terminal: loading the library, activating by serial number and
 * address, reading its identity, and the errors for inactive, unknown or misplaced terminals. The
 * connect helper is shared by the other test classes.
 */
package com.welberel.hwsdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TerminalTest {
    /**
     * Entries are serial@address/hardware type/display type, separated by commas; the types may be
     * left out.
     */
    static final String LISTING = "1:11:0:21@127.0.0.1/GAM110/Graphical8x21,0:0:0:21@127.0.0.2/NKFP3";

    /**
     * Sets the listing, then the serial and address that activation needs (activation without a
     * serial throws), and returns the terminal active.
     */
    static WelberelFPTerminal connect(String listing, String serial, String ip) {
        System.setProperty("standin.terminals", listing);
        WelberelFPTerminal t = new WelberelFPTerminal();
        t.setSerialNumber(serial);
        t.setIPAddress(ip);
        t.setActive(true);
        return t;
    }

    @Test
    void loadsLibraryAndReadsItsVersion() {
        HwLibrary.load();
        assertTrue(HwLibrary.isLoaded());
        assertFalse(HwLibrary.getVersion().isEmpty());
    }

    @Test
    void connectsAndIdentifiesTerminal() {
        System.setProperty("standin.terminals", LISTING);
        WelberelFPTerminal t = new WelberelFPTerminal();
        t.setSerialNumber(new SerialNumber(1, 11, 0, 21));
        t.setIPAddress("127.0.0.1");
        t.setActive(true);
        assertTrue(t.isActive());
        // getVersion stays empty until queryVersion fills it.
        assertEquals("", t.getVersion());
        String version = t.queryVersion();
        assertTrue(version.contains("GAM110"), version);
        assertEquals(version, t.getVersion());
        assertEquals("1:11:0:21", t.querySerialNumber());
        assertEquals(0, new SerialNumber(1, 11, 0, 21).compareTo(t.querySerialNumberObject()));
        assertEquals(HardwareType.GAM110, t.getHardwareType());
        assertEquals(DisplayType.Graphical8x21, t.getDisplayType());
        // The handle is nonzero while active and 0 afterwards; calls that need a connection then
        // throw.
        assertNotEquals(0, t.getHandle());
        t.setActive(false);
        assertEquals(0, t.getHandle());
        assertEquals("Terminal is not active",
                assertThrows(WelberelHwException.class, t::getHardwareType).getMessage());
    }

    @Test
    void missingTypesAreUnknownAndSerialMatchesWithoutCase() {
        // Serial matching ignores case, so fp5330A finds FP5330a and querySerialNumber returns the
        // listing's spelling. That serial has no four numeric words, so querySerialNumberObject is
        // null, and the missing types read Unknown.
        WelberelFPTerminal t = connect("FP5330a@127.0.0.3", "fp5330A", "127.0.0.3");
        assertEquals("FP5330a", t.querySerialNumber());
        assertNull(t.querySerialNumberObject());
        assertEquals(HardwareType.Unknown, t.getHardwareType());
        assertEquals(DisplayType.Unknown, t.getDisplayType());
        t.setActive(false);
    }

    @Test
    void refusesActivationWithoutSerialNumber() {
        WelberelFPTerminal t = new WelberelFPTerminal();
        t.setIPAddress("127.0.0.1");
        assertThrows(WelberelHwException.class, () -> t.setActive(true));
        assertFalse(t.isActive());
    }

    @Test
    void refusesIPChangeWhileActive() {
        WelberelFPTerminal t = connect(LISTING, "1:11:0:21", "127.0.0.1");
        // Setting the same address while active is allowed; a different one throws and leaves the
        // address unchanged.
        t.setIPAddress("127.0.0.1");
        assertThrows(WelberelHwException.class, () -> t.setIPAddress("127.0.0.2"));
        assertEquals("127.0.0.1", t.getIPAddress());
        t.setActive(false);
        t.setIPAddress("127.0.0.2");
        assertEquals("127.0.0.2", t.getIPAddress());
    }

    @Test
    void terminalOffTheNetworkDoesNotAnswer() {
        // Activation succeeds even for a serial not in the listing; the failure only shows on the
        // first query.
        WelberelFPTerminal absent = connect(LISTING, "9:9:9:21", "127.0.0.1");
        assertTrue(absent.isActive());
        assertEquals("No answer from terminal 9:9:9:21 at 127.0.0.1",
                assertThrows(WelberelHwException.class, absent::queryVersion).getMessage());
        // A known serial at the wrong address doesn't answer either.
        WelberelFPTerminal elsewhere = connect(LISTING, "0:0:0:21", "127.0.0.1");
        assertThrows(WelberelHwException.class, elsewhere::querySerialNumber);
        absent.setActive(false);
        elsewhere.setActive(false);
    }
}
