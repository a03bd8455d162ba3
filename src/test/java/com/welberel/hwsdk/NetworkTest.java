/*
 * Tests a terminal's network-facing settings: server and gateway addresses, its own IP setup, pass
 * phrase, clock, heartbeat monitoring, printing, audio and restart. A change of the terminal's
 * address carries over into later discovery. Restart is checked against which option and
 * configuration values were saved.
 */
package com.welberel.hwsdk;

import static com.welberel.hwsdk.HwLibrary.Config.*;
import static org.junit.jupiter.api.Assertions.*;

import com.welberel.hwsdk.HwLibrary.Option;
import com.welberel.hwsdk.nks.EventRecord;

import java.util.Date;

import org.junit.jupiter.api.Test;

class NetworkTest {
    @Test
    void setsNetworkAndLinkParameters() {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:61@127.0.0.1/GAM110", "1:11:0:61", "127.0.0.1");
        t.configureServer("127.0.0.5", "127.0.0.254", "02:00:00:00:00:01");
        assertEquals("127.0.0.5", t.getServerIP());
        assertEquals("127.0.0.254", t.getGatewayIP());
        assertEquals("02:00:00:00:00:01", t.getServerMAC());
        // The four-argument form takes an extra number, here 1, and still replaces the server
        // address.
        t.configureServer("127.0.0.6", "127.0.0.253", "02:00:00:00:00:02", 1);
        assertEquals("127.0.0.6", t.getServerIP());
        // autoConfigureServer chooses the server address itself; the test expects 127.0.0.1.
        t.autoConfigureServer();
        assertEquals("127.0.0.1", t.getServerIP());
        t.configureServer("", "", "", 0);
        t.autoConfigureServer(0);
        assertEquals("127.0.0.1", t.getServerIP());
        t.configureNetwork("127.0.0.1", "255.0.0.0", "127.0.0.254");
        // The two-argument form leaves the gateway as the three-argument call set it.
        t.configureNetwork("127.0.0.1", "255.255.0.0");
        assertEquals("127.0.0.254", t.getGatewayIP());
        // The one-argument form keeps the mask from the call before.
        t.configureNetwork("127.0.0.1");
        assertEquals("255.255.0.0", t.getNetworkMask());
        // A three-part mask and an octet of 300 are both refused, and the stored mask stays
        // unchanged.
        assertThrows(WelberelHwException.class, () -> t.configureNetwork("127.0.0.1", "255.0.0", ""));
        assertThrows(WelberelHwException.class, () -> t.configureIPAddress("127.0.0.300"));
        assertEquals("255.255.0.0", t.getNetworkMask());
        t.setImagePingEnabled(true);
        assertTrue(t.getImagePingEnabled());
        t.setPassPhrase("old");
        // changePassPhrase replaces the phrase set by setPassPhrase.
        t.changePassPhrase("new");
        assertEquals("new", t.getPassPhrase());
        t.configureIPAddress("127.0.0.7");
        assertThrows(WelberelHwException.class, t::queryVersion);
        t.setActive(false);
        WelberelFPMultiTerminal multi = new WelberelFPMultiTerminal();
        multi.discoverAll();
        assertEquals("127.0.0.7", multi.findTerminal("1:11:0:61").getIPAddress());
    }

    @Test
    void readsAndSetsClock() {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:62@127.0.0.1/GAM110", "1:11:0:62", "127.0.0.1");
        Date later = new Date(System.currentTimeMillis() + 3600_000);
        t.setClock(later);
        // The clock reads back within one second of the value set.
        assertEquals(later.getTime(), t.getClock().getTime(), 1000);
        t.setActive(false);
    }

    @Test
    void noticesTerminalThatStopsAnswering() throws Exception {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:63@127.0.0.1/GAM110", "1:11:0:63", "127.0.0.1");
        Recorder r = new Recorder();
        t.addTerminalListener(r);
        // Events are delivered on the AWT thread, which is checked at the end.
        t.setThreadEvent(false);
        t.setConfigurationValue(HEARTBEAT_INTERVAL, 2);
        t.setConfigurationValue(HEARTBEAT_TIMEOUT, 10);
        assertEquals(2, t.getHeartbeatInterval());
        t.setMonitorHeartbeat(true);
        // While the terminal answers, no timeout is reported.
        Thread.sleep(500);
        r.nothingMore();
        // Emptying the listing makes the terminal stop answering, and the timeout must then arrive
        // within Recorder's five-second wait.
        System.setProperty("standin.terminals", "");
        Object[] timeout = r.nextRaw("heartbeatTimeout");
        assertSame(t, ((TerminalEvent) timeout[1]).terminal);
        assertEquals(true, timeout[2], "on the AWT thread");
        t.setActive(false);
    }

    @Test
    void printsPlaysAndRestarts() {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:64@127.0.0.1/GAM110,0:0:0:64@127.0.0.2/NKFP3", "1:11:0:64", "127.0.0.1");
        EventRecord record = new EventRecord();
        record.setDateTime(new Date());
        record.setPersonID(42);
        // The printing and audio calls only need to succeed; nothing is read back.
        t.printTicket(record);
        t.printLine("Thank you");
        t.printRaw(new byte[] {27, 64});
        t.sendAudioBuffer(new byte[800]);
        assertTrue(t.supportsRestart());
        t.setOption(Option.Language, "pt", true);
        t.setOption(Option.Language, "en", false);
        t.setConfigurationValue(CONTRAST, 7);
        t.sensorMonitor().up((byte) 0, true);
        t.sensorMonitor().save(true);
        // Restart keeps saved values and drops the rest. Language falls back from the unsaved en
        // to the saved pt, CONTRAST (set without PERMANENT) returns to 0, and the saved sensor-up
        // mask stays 1 << 0 = 1.
        t.restart();
        assertEquals("pt", t.getOption(Option.Language, ValueType.Current));
        assertEquals(0, t.getConfigurationValue(CONTRAST));
        assertEquals(1, t.getConfigurationValue(MONITOR_SENSOR_UP));
        t.setActive(false);
        // Reuses the listing already set, this time for the NKFP3 terminal, which cannot restart.
        WelberelFPTerminal fp3 = TerminalTest.connect(System.getProperty("standin.terminals"), "0:0:0:64", "127.0.0.2");
        assertFalse(fp3.supportsRestart());
        assertThrows(WelberelHwException.class, fp3::restart);
        fp3.setActive(false);
    }
}
