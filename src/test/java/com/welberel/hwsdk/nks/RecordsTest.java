/*
 * Unit tests for the record classes: each test builds records, sets fields through their accessors
 * and checks the values read back, the bytes at fixed offsets, and the exceptions for out-of-range
 * indexes, values or text. The person and event tests also write a record's fixed-size byte image
 * to a stream and read it into a fresh object. Each test creates its own records and shares no
 * state.
 */
package com.welberel.hwsdk.nks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

class RecordsTest {
    @Test
    void personRecordRoundTripsThroughStream() throws Exception {
        PersonRecord p = new PersonRecord();
        p.setInternalID(12);
        p.setFlags(p.getFlags() | Constants.PF_AccessUser | Constants.PF_UseFPAlone);
        p.setSystemID(0xfffffffeL);
        p.setJourney(3);
        p.setThreshold((short) -2);
        p.setName("José Ñuñez");
        p.setPIN("1234");
        p.setPassword("secret");
        p.setCardSerial(0x1122334455L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.write(out);
        // A new-layout person record always serializes to 128 bytes, however long its text fields
        // are.
        assertEquals(128, out.size());
        PersonRecord q = new PersonRecord();
        assertTrue(q.read(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(12, q.getInternalID());
        assertEquals(Constants.PF_NewFormat | Constants.PF_AccessUser | Constants.PF_UseFPAlone, q.getFlags());
        assertEquals(0xfffffffeL, q.getSystemID());
        assertEquals(3, q.getJourney());
        assertEquals(-2, q.getThreshold());
        assertEquals("José Ñuñez", q.getName());
        assertEquals("1234", q.getPIN());
        assertEquals("secret", q.getPassword());
        assertEquals(0x1122334455L, q.getCardSerial());
        PersonRecord copy = new PersonRecord();
        // copyFrom takes q's raw byte image directly, so the copy gets the same fields without a
        // stream.
        copy.copyFrom(q.array());
        assertEquals("José Ñuñez", copy.getName());
        copy.clear();
        assertEquals(Constants.PF_NewFormat, copy.getFlags());
        assertEquals("", copy.getName());
    }

    @Test
    void personRecordOldAndNewLayouts() {
        PersonRecord old = new PersonRecord(false);
        assertEquals(64, old.size());
        assertEquals(0, old.getFlags());
        old.setName("José");
        // The old layout cannot hold 'é', so it reads back as '?'; the new layout keeps "José
        // Ñuñez" intact.
        assertEquals("Jos?", old.getName());
        old.setPIN("987");
        assertEquals('9', old.array()[44]);
        // A shorter PIN must leave no trailing digit from "987", so this reads back as "12", not
        // "127".
        old.setPIN("12");
        assertEquals("12", old.getPIN());
        old.clear();
        assertEquals(0, old.getFlags());
        assertThrows(RuntimeException.class, () -> old.setPIN("1234567890123456"));
        PersonRecord neu = new PersonRecord(true);
        neu.setPIN("987");
        assertEquals('9', neu.array()[48]);
        // Too long for the new name field, so setName throws instead of truncating.
        assertThrows(RuntimeException.class, () -> neu.setName("ééééééééééééééééé"));
    }

    @Test
    void templateScheduleJourneyCreditsAndHolidayRules() {
        TemplateRecord full = new TemplateRecord(true), brief = new TemplateRecord(false);
        assertEquals(20, full.size());
        full.setDataFormat(2);
        full.setDataSize(400);
        assertEquals(2, full.getDataFormat());
        assertEquals(400, full.getDataSize());
        full.clear();
        assertEquals(0x0004, full.getFlags());
        assertEquals(16, brief.size());
        assertEquals(0, brief.getFlags());
        // A brief template record (16 bytes) has no data format or size field, so those accessors
        // throw.
        assertThrows(RuntimeException.class, brief::getDataFormat);
        assertThrows(RuntimeException.class, () -> brief.setDataSize(1));

        ScheduleRecord s = new ScheduleRecord();
        s.setNoPeriods(2);
        s.periods(1).setBegRange(480);
        s.periods(1).setEndTolExit((short) -15);
        // Period 1's begRange is a little-endian 16-bit value at byte 16 of the schedule record.
        assertEquals(480, s.getInt16LE(16));
        assertEquals(-15, s.periods(1).getEndTolExit());
        // Period indexes are limited by the current period count, 2 here.
        assertThrows(IndexOutOfBoundsException.class, () -> s.periods(2));
        assertThrows(IndexOutOfBoundsException.class, () -> s.setNoPeriods(6));
        assertThrows(RuntimeException.class, () -> s.periods(0).setEndRange(1441));
        assertThrows(RuntimeException.class, () -> s.setInternalID(0));

        JourneyRecord j = new JourneyRecord();
        // Day 27 is the last valid index; 65535 is stored and read back whole.
        j.setSchedule(27, 65535);
        assertEquals(65535, j.getSchedule(27));
        assertThrows(IndexOutOfBoundsException.class, () -> j.getSchedule(28));
        assertThrows(IndexOutOfBoundsException.class, () -> j.setNoDays(29));
        CreditsRecord c = new CreditsRecord();
        c.setCredits(4, 300);
        assertEquals(300, c.credits(4));
        assertThrows(IndexOutOfBoundsException.class, () -> c.credits(5));
        assertThrows(IndexOutOfBoundsException.class, () -> c.setCredits(-1, 0));

        HolidayRecord h = new HolidayRecord();
        h.setName("Dia da Independência do Bra");
        assertEquals("Dia da Independência do Bra", h.getName());
        assertThrows(RuntimeException.class, () -> h.setName("Dia da Independência do Bras"));
        h.setName("Natal");
        assertEquals("Natal", h.getName());
    }

    @Test
    void daylightSavingKeepsHoursAndMinutesApart() {
        DaylightSavingRecord d = new DaylightSavingRecord();
        // Date, hours and minutes are set separately and none overwrites the others.
        d.setDateIni(0x1234);
        d.setHours((short) 7);
        d.setMinutes((short) 30);
        assertEquals(7, d.getHours());
        assertEquals(30, d.getMinutes());
        assertEquals(0x1234, d.getDateIni());
    }

    @Test
    void eventRecordDateTimeAndDirection() {
        EventRecord e = new EventRecord();
        e.setSecondsDir(Constants.SD_Exit);
        Date when = new Date(1765370096000L);
        e.setDateTime(when);
        assertEquals(when, e.getDateTime());
        // Direction and seconds share one field; masking with SD_Both isolates the direction bits.
        assertEquals(Constants.SD_Exit, e.getSecondsDir() & Constants.SD_Both);
        e.setSeconds((byte) 59);
        assertEquals(59, e.getSeconds());
        assertEquals(Constants.SD_Exit | 59, e.getSecondsDir());
    }

    @Test
    void readTakesRecordArrivingInPiecesAndFailsOnShortStream() throws Exception {
        EventRecord e = new EventRecord();
        e.setPersonID(42);
        byte[] a = e.array();
        EventRecord f = new EventRecord();
        // The 16-byte record arrives in two 8-byte pieces, so read must keep reading until the
        // record is full.
        assertTrue(f.read(new SequenceInputStream(new ByteArrayInputStream(a, 0, 8), new ByteArrayInputStream(a, 8, 8))));
        assertEquals(42, f.getPersonID());
        // Ten bytes cannot fill the record, so read returns false rather than throwing.
        assertFalse(new EventRecord().read(new ByteArrayInputStream(new byte[10])));
    }
}
