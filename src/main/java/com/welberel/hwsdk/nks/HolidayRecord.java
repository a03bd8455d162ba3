/*
 * Fixed 32-byte holiday record: a 16-bit date at offset 0, 16-bit flags at offset 2, and a name
 * filling the 28 bytes from offset 4.
 */
package com.welberel.hwsdk.nks;

public class HolidayRecord extends BinaryRecord {

	public HolidayRecord() {
		// size constant
		allocateBuffer(32);
	}
	
	public int getDate() {
		return getInt16LE(0);
	}
	
	public void setDate(int value) {
		buffer.putShort(0, (short)(value & 0xffff));
	}

	public int getFlags() {
		return getInt16LE(2);
	}
	
	public void setFlags(int value) {
		buffer.putShort(2, (short)(value & 0xffff));
	}

	public String getName() {
		return getUTF8Data(4, 28);
	}

	public void setName(String value) {
		putUTF8Data(4, 28, value);
	}
	
}
