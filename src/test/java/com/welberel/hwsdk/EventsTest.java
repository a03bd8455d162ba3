/*
 * Checks the notifications a terminal sends its listeners: keys, iButtons, cards, finger images
 * and templates, offline records, and the thread they arrive on. AtTerminal plays the person at
 * the terminal, and Recorder queues each notification so a test can read them in order. A card
 * answer flows back from the listener to showCard through the event's resultCode.
 */
package com.welberel.hwsdk;

import static org.junit.jupiter.api.Assertions.*;

import com.welberel.hwsdk.nks.Constants;
import com.welberel.hwsdk.nks.EventRecord;
import com.welberel.hwsdk.standin.AtTerminal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventsTest {
    /**
     * A four-byte card UID whose distinct bytes make byte order visible in the UID forms.
     */
    static final byte[] UID = {0x12, 0x34, 0x56, 0x78};

    @Test
    void receivesWhatPeopleDoAtTerminal() throws Exception {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:41@127.0.0.1/GAM110/Graphical8x21", "1:11:0:41", "127.0.0.1");
        Recorder r = new Recorder();
        t.addTerminalListener(r);
        AtTerminal.typeKeys(t, "1234");
        assertEquals("1234", r.next("keyboard").text);
        AtTerminal.touchIButton(t, "0A1B2C");
        assertEquals("0A1B2C", r.next("iButton").text);
        // cardEntered copies answer into resultCode, and showCard returns that code, here 7.
        r.answer = 7;
        assertEquals(7, AtTerminal.showCard(t, UID, CardType.MiFARE));
        TerminalEvent card = r.next("card");
        assertSame(t, card.terminal);
        // By default the card text is the UID in hex. Big-endian reads the bytes in order,
        // 0x12345678, and little-endian reverses them to 78563412.
        assertEquals("12345678", card.text);
        assertEquals(CardType.MiFARE, card.cardType);
        assertEquals(0x12345678L, card.cardUID32BE());
        assertEquals("78563412", card.cardUID32LEHex());
        // Without this call a finger gives only a template, as the next test shows; with it the
        // image arrives first, then the template.
        t.setImageEventActive(true);
        byte[] image = {1, 2, 3, 4, 5, 6};
        AtTerminal.placeFinger(t, image, 3, 2, new byte[] {9, 8});
        FPImage fp = r.next("image").image;
        assertEquals(FPImage.FORMAT_RAW, fp.format);
        assertEquals(3, fp.width);
        assertEquals(2, fp.height);
        assertArrayEquals(image, fp.data);
        TerminalEvent template = r.next("template");
        assertArrayEquals(new byte[] {9, 8}, template.template);
        assertEquals(TemplateFormat.GISDK, template.templateFormat);
        // A listener that throws must not stop the others: both keys typed after it still reach
        // the recorder, in order.
        t.addTerminalListener(new TerminalAdapter() {
            @Override public void keyboardEntered(TerminalEvent e) { throw new IllegalStateException("listener fails"); }
        });
        AtTerminal.typeKeys(t, "6");
        AtTerminal.typeKeys(t, "7");
        assertEquals("6", r.next("keyboard").text);
        assertEquals("7", r.next("keyboard").text);
        // Once removed, the recorder gets nothing for key 5.
        t.removeTerminalListener(r);
        AtTerminal.typeKeys(t, "5");
        r.nothingMore();
        t.setActive(false);
    }

    @Test
    void showsTextAndTakesKeyboardInput() throws Exception {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:42@127.0.0.1/GAM110/Text2x16", "1:11:0:42", "127.0.0.1");
        Recorder r = new Recorder();
        t.addTerminalListener(r);
        t.resetDisplay();
        t.showMessage(1, 15, 3, "Welcome");
        t.clearMessages();
        // The edit area is row 1, column 0, length 4, so of six keys only the first four are
        // reported.
        t.setEditArea(1, 0, 4);
        AtTerminal.typeKeys(t, "123456");
        assertEquals("1234", r.next("keyboard").text);
        // With the HIDDEN flag the two-digit area still reports the digits, 98.
        t.setEditArea(1, 0, 2, HwLibrary.Config.EditFlagsF.HIDDEN);
        AtTerminal.typeKeys(t, "987");
        assertEquals("98", r.next("keyboard").text);
        // This form sets a six-digit area at row 0, column 4, so eight typed digits yield 123456.
        t.setEditArea(0, 4, 6, 0, 0, 0, 0, "0000");
        AtTerminal.typeKeys(t, "12345678");
        assertEquals("123456", r.next("keyboard").text);
        // Text2x16 has rows 0 to 1 and columns 0 to 15, so row 2 and column 16 throw.
        assertThrows(WelberelHwException.class, () -> t.showMessage(2, 0, 3, "below"));
        assertThrows(WelberelHwException.class, () -> t.showMessage(0, 16, 3, "right"));
        t.setActive(false);
    }

    @Test
    void imageOnlyWhileImageEventsAreActive() throws Exception {
        WelberelFPTerminal t = TerminalTest.connect("1:11:0:43@127.0.0.1/GAM110", "1:11:0:43", "127.0.0.1");
        Recorder r = new Recorder();
        t.addTerminalListener(r);
        AtTerminal.placeFinger(t, new byte[4], 2, 2, new byte[] {7});
        assertArrayEquals(new byte[] {7}, r.next("template").template);
        r.nothingMore();
        t.setActive(false);
    }

    @Test
    void cardUIDFormsOnShortAndMissingUID() {
        // A new event has no UID: the numeric forms give 0 and zero-filled hex, while cardUIDHex
        // is empty.
        TerminalEvent e = new TerminalEvent(new WelberelFPTerminal());
        assertEquals(0, e.cardUID32BE());
        assertEquals("00000000", e.cardUID32LEHex());
        assertEquals("", e.cardUIDHex());
        // A two-byte UID is padded with zero bytes to 32 bits. Big-endian puts 12 ab first, giving
        // 0x12ab0000, and little-endian reads ab 12, giving 0xab12.
        e.cardUID = new byte[] {0x12, (byte) 0xab};
        assertEquals(0x12ab0000L, e.cardUID32BE());
        assertEquals(0xab12L, e.cardUID32LE());
        assertEquals("12ab0000", e.cardUID32BEHex());
        assertEquals("0000ab12", e.cardUID32LEHex());
        assertEquals("12ab", e.cardUIDHex());
    }

    @Test
    void offlineReadingsArriveLaterAsOfflineRecords() throws Exception {
        // Goes through WelberelFPMultiTerminal so that setCardFormatAll can set the card format
        // before activation.
        System.setProperty("standin.terminals", "1:11:0:44@127.0.0.1/GAM110");
        WelberelFPMultiTerminal multi = new WelberelFPMultiTerminal();
        multi.discoverAll();
        multi.setCardFormatAll(CardFormat.PlainText);
        multi.activateAll();
        WelberelFPTerminal t = multi.terminalAt(0);
        Recorder single = new Recorder(), all = new Recorder();
        List<String> plain = new ArrayList<>();
        t.addTerminalListener(single);
        // This dynamic proxy implements only TerminalListener and records the name of each method
        // called on it, showing what such a listener receives.
        t.addTerminalListener((TerminalListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TerminalListener.class}, (proxy, m, args) -> plain.add(m.getName())));
        multi.addTerminalListener(all);
        assertEquals(0, AtTerminal.showCard(t, UID, CardType.MiFARE));
        // PlainText renders the UID as a decimal number: 0x12345678 is 305419896.
        assertEquals("305419896", single.next("card").text);
        assertEquals("305419896", all.next("card").text);
        t.setConnectivity(Connectivity.Offline);
        assertEquals(Connectivity.Offline, t.getConnectivity());
        // One hour ago, cut to whole seconds, is the time stamp for the first offline reading.
        long hourAgo = System.currentTimeMillis() / 1000 * 1000 - 3600_000;
        t.setClock(new Date(hourAgo));
        // When offline, showCard gets -1 and no card event is sent; the reading is kept instead.
        // The second reading uses a different, one-byte UID.
        assertEquals(-1, AtTerminal.showCard(t, UID, CardType.MiFARE));
        t.setClock(new Date());
        assertEquals(-1, AtTerminal.showCard(t, new byte[] {1}, CardType.MiFARE));
        single.nothingMore();
        // In Fallback the kept readings come out as offline events, oldest first. Each is stamped
        // with the clock time at reading and typed TE_NotRecognized with function TR_Card.
        t.setConnectivity(Connectivity.Fallback);
        long[] times = new long[2];
        for (int i = 0; i < 2; i++) {
            EventRecord rec = single.next("offline").eventRecord;
            assertEquals(Constants.TE_NotRecognized, rec.getEventType());
            assertEquals(Constants.TR_Card, rec.getFunction());
            times[i] = rec.getDateTime().getTime();
            // The terminal's listener and the multi-terminal listener receive the same EventRecord
            // object.
            assertSame(rec, all.next("offline").eventRecord);
        }
        assertEquals(hourAgo, times[0], 2000);
        assertEquals(System.currentTimeMillis(), times[1], 2000);
        single.nothingMore();
        // The plain listener saw only the first card and none of the offline records.
        assertEquals(Collections.singletonList("cardEntered"), plain);
        multi.deactivateAll();
    }

    @Test
    void eventsOnTheAWTThreadWhenAsked() throws Exception {
        System.setProperty("standin.terminals", "1:11:0:45@127.0.0.1/GAM110");
        WelberelFPMultiTerminal multi = new WelberelFPMultiTerminal();
        // setThreadEvent(false) makes notifications arrive on the AWT event dispatch thread, which
        // Recorder stores as the third element.
        multi.setThreadEvent(false);
        multi.discoverAll();
        multi.activateAll();
        Recorder all = new Recorder();
        multi.addTerminalListener(all);
        AtTerminal.typeKeys(multi.terminalAt(0), "1");
        assertEquals(true, all.nextRaw("keyboard")[2]);
        multi.deactivateAll();
    }
}
