/*
 * Tests WelberelFPMultiTerminal as a list of terminals: discovery from the listing, lookup,
 * sorting, removal, activating them together and reporting errors. Positions are renumbered after
 * each change, which the serials helper shows by printing each index next to its serial.
 */
package com.welberel.hwsdk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MultiTerminalTest {
    /**
     * Renders each terminal as index=serial in list order, so order and numbering can be compared
     * in one string.
     */
    static String serials(WelberelFPMultiTerminal multi) {
        StringBuilder sb = new StringBuilder();
        for (WelberelFPTerminal t : multi)
            sb.append(t.getItemIndex()).append('=').append(t.getSerialNumber()).append(' ');
        return sb.toString().trim();
    }

    @Test
    void discoversAndManagesTerminals() {
        System.setProperty("standin.terminals",
                "1:11:0:31@127.0.0.1/GAM110,0:11:0:31@127.0.0.2/BCGMG,0:0:0:31@127.0.0.3/NKFP3");
        WelberelFPMultiTerminal multi = new WelberelFPMultiTerminal();
        assertEquals(3, multi.discoverAll());
        // Discovery sorts by serial number word by word, so 0:0:0:31 comes before 0:11:0:31 and
        // both come before 1:11:0:31.
        assertEquals("0=0:0:0:31 1=0:11:0:31 2=1:11:0:31", serials(multi));
        assertEquals("127.0.0.2", multi.findTerminal("0:11:0:31").getIPAddress());
        // addOrGet with a known serial returns the existing entry instead of adding another.
        assertSame(multi.terminalAt(2), multi.addOrGet("1:11:0:31", "127.0.0.1"));
        multi.activateAll();
        assertEquals(3, multi.countActive());
        assertEquals(HardwareType.BCGMG, multi.terminalAt(1).getHardwareType());
        assertTrue(multi.terminalAt(1).getVersion().contains("BCGMG"));
        multi.setTerminalActive(multi.terminalAt(0), false);
        assertEquals(2, multi.countActive());
        multi.deactivateAll();
        assertEquals(0, multi.countActive());
        multi.clear();
        assertEquals(0, multi.count());
    }

    @Test
    void activateAllReportsFailingTerminal() {
        System.setProperty("standin.terminals", "1:11:0:32@127.0.0.1/GAM110");
        WelberelFPMultiTerminal multi = new WelberelFPMultiTerminal();
        // This serial is not in the listing, so activating it gets no answer.
        multi.add("9:9:9:32", "127.0.0.1");
        multi.add("1:11:0:32", "127.0.0.1");
        List<TerminalEvent> errors = new ArrayList<>();
        multi.addTerminalListener(new MultiTerminalAdapter() {
            @Override
            public void error(TerminalEvent e) {
                errors.add(e);
            }
        });
        // By default activateAll stops at the first failure and throws, leaving the terminal after
        // it inactive.
        assertThrows(WelberelHwException.class, multi::activateAll);
        assertFalse(multi.terminalAt(1).isActive());
        multi.setContinueOnError(true);
        // With continueOnError the failing terminal is reported to the error listeners and the
        // others are still activated. The error list holds one entry from each run, and the second
        // names the routine and the message.
        multi.activateAll();
        assertTrue(multi.terminalAt(1).isActive());
        assertEquals(2, errors.size());
        assertSame(multi.terminalAt(0), errors.get(1).terminal);
        assertEquals("activateAll", errors.get(1).errorRoutine);
        assertEquals("No answer from terminal 9:9:9:32 at 127.0.0.1", errors.get(1).errorMessage);
        multi.deactivateAll();
    }

    @Test
    void sortsAndRenumbers() {
        WelberelFPMultiTerminal multi = new WelberelFPMultiTerminal();
        multi.add("FP2", "127.0.0.10");
        multi.add("1:11:0:33", "127.0.0.9");
        multi.add("0:12:0:33", "127.0.0.100");
        multi.add("FP1", "127.0.0.2");
        // Addresses sort by number, not by text: .2, .9, .10, .100, where a text sort would put
        // .10 and .100 before .2.
        multi.sortByIPAddress();
        assertEquals("0=FP1 1=1:11:0:33 2=FP2 3=0:12:0:33", serials(multi));
        // In serial number order the numeric serials come before FP1 and FP2 here.
        multi.sortBySerialNumber();
        assertEquals("0=0:12:0:33 1=1:11:0:33 2=FP1 3=FP2", serials(multi));
        multi.remove("1:11:0:33");
        assertEquals("0=0:12:0:33 1=FP1 2=FP2", serials(multi));
        multi.removeAt(0);
        // An index past the end is ignored.
        multi.removeAt(5);
        assertEquals("0=FP1 1=FP2", serials(multi));
    }
}
