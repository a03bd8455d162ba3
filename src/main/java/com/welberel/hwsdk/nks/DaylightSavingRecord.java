/*
 * Fixed 16-byte record of daylight-saving settings: two flag bytes, an hour byte and a minute
 * byte, then four 16-bit start and end date and hour fields.
 */
package com.welberel.hwsdk.nks;

public class DaylightSavingRecord extends BinaryRecord {
	
	public DaylightSavingRecord() {
		// size constant
		allocateBuffer(16);
	}
	
	public boolean getAutoSet() {
		// Any nonzero byte reads as true; the setter writes only 0 or 1.
		if (buffer.get(0) != 0)
			return true;
		return false;
	}
	
	public void setAutoSet(boolean value) {
		buffer.put(0, (byte)(value ? 1: 0));
	}

	
	public boolean getInDST() {
		if (buffer.get(1) != 0)
			return true;
		return false;
	}
	
	public void setInDST(boolean value) {
		buffer.put(1, (byte)(value ? 1: 0));
	}

	public short getHours() {
		// The byte is returned signed, so a stored value above 127 reads back negative.
		return buffer.get(2);
	}
	
	public void setHours(short value) {
		buffer.put(2, (byte)(value & 0xff));
	}

	public short getMinutes() {
		return buffer.get(3);
	}
	
	public void setMinutes(short value) {
		buffer.put(3, (byte)(value & 0xff));
	}

	public int getDateIni() {
		// The 16-bit fields start at offset 5, so no accessor here reads or writes byte 4; the
		// last field ends at byte 12.
		return getInt16LE(5);
	}
	
	public void setDateIni(int value) {
		buffer.putShort(5, (short)(value & 0xffff));
	}

	public int getHourIni() {
		return getInt16LE(7);
	}
	
	public void setHourIni(int value) {
		buffer.putShort(7, (short)(value & 0xffff));
	}

	public int getDateEnd() {
		return getInt16LE(9);
	}
	
	public void setDateEnd(int value) {
		buffer.putShort(9, (short)(value & 0xffff));
	}

	public int getHourEnd() {
		return getInt16LE(11);
	}
	
	public void setHourEnd(int value) {
		buffer.putShort(11, (short)(value & 0xffff));
	}

	
}
