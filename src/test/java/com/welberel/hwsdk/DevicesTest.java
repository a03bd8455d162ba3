/*
 * Exercises a connected terminal's outputs, sensor inputs, turnstile and configuration through the
 * public terminal API. AtTerminal drives the terminal's side and a Recorder collects the
 * notifications. Each test opens its own terminal with TerminalTest.connect under a distinct
 * serial number and closes it with setActive(false) at the end, so tests share no connection.
 */
package com.welberel.hwsdk;

import static com.welberel.hwsdk.HwLibrary.Config.*;
import static org.junit.jupiter.api.Assertions.*;

import com.welberel.hwsdk.HwLibrary.Option;
import com.welberel.hwsdk.standin.AtTerminal;

import org.junit.jupiter.api.Test;

class DevicesTest {
    @Test
    void drivesOutputsAndWatchesSensors() throws Exception {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:51@127.0.0.1/GAM110/Graphical8x21", "1:11:0:51", "127.0.0.1");
        Recorder r = new Recorder();
        t.addTerminalListener(r);
        t.setDeviceOn(3, true);
        t.controlDevice(4, true, 10, 2, 5);
        assertTrue(t.isDeviceOn(3));
        // The expected 0x18 is bits 3 and 4 set (8 + 16), one for each output switched on above,
        // so element 1 of getSensors carries the output states.
        assertEquals(0x18, t.getSensors()[1]);
        t.setDeviceOn(3, false);
        // Output numbers outside the terminal's range, here 16 and -1, answer false instead of
        // throwing.
        assertFalse(t.isDeviceOn(3) || t.isDeviceOn(16) || t.isDeviceOn(-1));
        // Sensor 2 is monitored in both directions and save(true) commits the masks. Only
        // monitored sensors raise events, as sensor 5 shows below.
        t.sensorMonitor().up((byte) 2, true);
        t.sensorMonitor().down((byte) 2, true);
        t.sensorMonitor().save(true);
        AtTerminal.setSensor(t, 2, true);
        TerminalEvent e = r.next("sensor");
        // Sensor states and masks are bit sets: sensor 2 is bit 2, so 1 << 2 = 4.
        assertEquals(4, e.sensorState);
        assertEquals(4, e.sensorMaskUp);
        assertTrue(t.isSensorOn(2));
        // Sensor 32 lies past bits 0 to 31 and reads off.
        assertFalse(t.isSensorOn(32));
        AtTerminal.setSensor(t, 2, false);
        assertEquals(0, r.next("sensor").sensorState);
        // Sensor 5 is in neither monitor mask, so nothing is reported, yet its state still shows
        // in getSensors()[0] as 1 << 5 = 0x20.
        AtTerminal.setSensor(t, 5, true);
        r.nothingMore();
        assertEquals(0x20, t.getSensors()[0]);
        // getStatus takes a mask of status bits; CAPTURE is only reported once image events are
        // on.
        assertEquals(HwLibrary.Status.SYSTEM | HwLibrary.Status.DISPLAY, t.getStatus(7, 0));
        t.setImageEventActive(true);
        assertEquals(HwLibrary.Status.CAPTURE, t.getStatus(HwLibrary.Status.CAPTURE, 0));
        t.setActive(false);
    }

    @Test
    void sensorMonitorMasksAreConfigurationGroups() {
        WelberelFPTerminal t = TerminalTest.connect("0:0:0:52@127.0.0.2/ControlID", "0:0:0:52", "127.0.0.2");
        t.sensorMonitor().up((byte) 1, true);
        // The monitor masks live in configuration groups: watching sensor 1 going up gives 1 << 1
        // = 2 in MONITOR_SENSOR_UP.
        assertEquals(2, t.getConfigurationValue(MONITOR_SENSOR_UP));
        t.setConfigurationValue(MONITOR_SENSOR_DOWN, 8);
        // It works the other way too: writing 8 to MONITOR_SENSOR_DOWN is seen by down(3) as bit
        // 3.
        assertTrue(t.sensorMonitor().down((byte) 3));
        assertTrue(t.sensorMonitor().up((byte) 1));
        t.sensorMonitor().clear();
        // clear zeroes both groups; getConfiguration returns a group as a one-element array.
        assertArrayEquals(new int[] {0}, t.getConfiguration(MONITOR_SENSOR_UP));
        assertEquals(0, t.getConfigurationValue(MONITOR_SENSOR_DOWN));
        // Sensor 31 is the top bit of the 32-bit mask and still reads on, while 30 and 40 read
        // off.
        AtTerminal.setSensor(t, 31, true);
        assertTrue(t.isSensorOn(31));
        assertFalse(t.isSensorOn(30) || t.isSensorOn(40));
        t.setActive(false);
    }

    @Test
    void runsTurnstile() throws Exception {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:53@127.0.0.1/GAM110", "1:11:0:53", "127.0.0.1");
        Recorder r = new Recorder();
        t.addTerminalListener(r);
        // Unlocking is refused with false until TURNSTILE holds a turnstile mode.
        assertFalse(t.unlockTurnstile(false, false, 5));
        t.setConfigurationValue(TURNSTILE, TurnstileF.MODE_TURNSTILE_BASIC);
        assertTrue(t.unlockTurnstile(false, false, 5));
        // Report 0 shows status 1 while unlocked and falls back to 0 after the passes.
        assertEquals(1, t.getTurnstileReport(0).status);
        // The first pass after each unlock counts as authorized and the repeat pass as
        // unauthorized, so the four passes end with one of each of the four counts.
        AtTerminal.passTurnstile(t, 1);
        assertEquals(1, r.next("turnstile").turnDirection);
        AtTerminal.passTurnstile(t, 1);
        t.unlockTurnstile(true, true, 5);
        AtTerminal.passTurnstile(t, 2);
        AtTerminal.passTurnstile(t, 2);
        TurnstileReport report = t.getTurnstileReport(0);
        assertEquals(TurnstileF.MODE_TURNSTILE_BASIC, report.configuration);
        assertEquals(0, report.status);
        assertArrayEquals(new int[] {1, 1, 1, 1}, new int[] {report.countEntries, report.countExits,
                report.countUnauthorizedEntries, report.countUnauthorizedExits});
        // Only report 0 exists on this terminal; index 1 is refused.
        assertThrows(WelberelHwException.class, () -> t.getTurnstileReport(1));
        t.setActive(false);
    }

    @Test
    void configuresTerminal() {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:54@127.0.0.1/GAM110", "1:11:0:54", "127.0.0.1");
        // Configuration values start at 0.
        assertArrayEquals(new int[] {0}, t.getConfiguration(CONTRAST));
        t.setConfigurationValue(CONTRAST, 9);
        assertEquals(9, t.getConfigurationValue(CONTRAST));
        t.setConfigurationValue(PIN_USE, 4, HwLibrary.PERMANENT);
        assertEquals(4, t.getConfigurationValue(PIN_USE));
        // CARD_READERS packs one reader type per serial port, each shifted into its own field.
        // Reading it back masks with MASK_SERIAL2 and shifts down by SHIFT_SERIAL2 to recover
        // RFID.
        t.setConfigurationValue(CARD_READERS, CardReadersV.MIFARE << CardReadersF.SHIFT_SERIAL1 | CardReadersV.RFID << CardReadersF.SHIFT_SERIAL2);
        assertEquals(CardReadersV.RFID, (t.getConfigurationValue(CARD_READERS) & CardReadersF.MASK_SERIAL2) >> CardReadersF.SHIFT_SERIAL2);
        // Configuration id 18 is refused on read and id 0 on write.
        assertThrows(WelberelHwException.class, () -> t.getConfigurationValue(18));
        assertThrows(WelberelHwException.class, () -> t.setConfigurationValue(0, 1));
        // Each option keeps several values: true saves pt, and false sets en only for now. Current
        // and Effective then give en, Saved gives pt and Default gives the empty string.
        assertEquals(SetOptionResult.ValueSet, t.setOption(Option.Language, "pt", true));
        assertEquals(SetOptionResult.ValueSet, t.setOption("Language", "en", false));
        assertEquals("en", t.getOption(Option.Language, ValueType.Current));
        assertEquals("pt", t.getOption("Language", ValueType.Saved));
        assertEquals("en", t.getOption(Option.Language, ValueType.Effective));
        assertEquals("", t.getOption(Option.Language, ValueType.Default));
        // An empty value yields ValueUseDefault, and Effective falls back to the saved pt.
        assertEquals(SetOptionResult.ValueUseDefault, t.setOption(Option.Language, "", false));
        assertEquals("pt", t.getOption(Option.Language, ValueType.Effective));
        // An unknown name is handled differently by each call: setOption returns OptionUnknown
        // while getOption throws.
        assertEquals(SetOptionResult.OptionUnknown, t.setOption("Volume", "3", false));
        assertThrows(WelberelHwException.class, () -> t.getOption("Volume", ValueType.Current));
        // Slave options are stored as Slave<n>_<option>, so slave 2's Relay reads back as
        // Slave2_Relay and the terminal's own Relay stays empty.
        assertEquals(SetOptionResult.ValueSet, t.setSlaveOption(2, Option.Relay, "1", false));
        assertEquals(SetOptionResult.ValueSet, t.setSlaveOption(2, "RelayTime", "30", true));
        assertEquals("1", t.getOption("Slave2_Relay", ValueType.Effective));
        assertEquals("30", t.getOption("Slave2_RelayTime", ValueType.Saved));
        assertEquals("", t.getOption(Option.Relay, ValueType.Effective));
        assertEquals(SetOptionResult.OptionUnknown, t.setSlaveOption(2, "Volume", "1", false));
        t.setActive(false);
    }
}
