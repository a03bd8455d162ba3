/*
 * Fixed 64-byte journey record: an ID, a flag byte, a day count, a 32-bit system ID, and 28
 * sixteen-bit schedule slots in bytes 8-63.
 */
package com.welberel.hwsdk.nks;

public class JourneyRecord extends BinaryRecord {

	public JourneyRecord() {
		// size constant
		allocateBuffer(64);
	}
	
	public int getInternalID() {
		return getInt16LE(0);
	}
	
	public void setInternalID(int value) {
		buffer.putShort(0, (short)(value & 0xffff));
	}

	public byte getFlags() {
		return buffer.get(2);
	}
	
	public void setFlags(byte value) {
		buffer.put(2, value);
	}

	public int getNoDays() {
		// The 0xff mask makes the count read as unsigned; the setter limits it to 0..28, the
		// number of schedule slots.
		return buffer.get(3) & 0xff;
	}
	
	public void setNoDays(int value) {
		if (value < 0 || value > 28)
			throw new IndexOutOfBoundsException("NoDays out of range");
		buffer.put(3, (byte)(value & 0xff));
	}

	public long getSystemID() {
		return buffer.getInt(4) & 0xffffffffL;
	}
	
	public void setSystemID(long value) {
		buffer.putInt(4, (int)(value & 0xffffffff));
	}

	public int getSchedule( int index ) {
		if (index < 0 || index >= 28)
			throw new IndexOutOfBoundsException("Schedule index out of range");
		// Slot index maps to offset 8+index*2, so slot 27 ends at byte 63.
		return getInt16LE(8+(index*2));
	}
	
	public void setSchedule( int index, int value ) {
		if (index < 0 || index >= 28)
			throw new IndexOutOfBoundsException("Schedule index out of range");
		buffer.putShort(8+(index*2), (short)(value & 0xffff) );
	}

}
