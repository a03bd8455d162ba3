/*
 * Fixed 12-byte record holding a 16-bit person field at offset 0, followed by five 16-bit credit
 * slots.
 */
package com.welberel.hwsdk.nks;

public class CreditsRecord extends BinaryRecord {

	public CreditsRecord() {
		// size constant
		allocateBuffer(12);
	}
	
	public int getPerson() {
		return getInt16LE(0);
	}
	
	public void setPerson(int value) {
		buffer.putShort(0, (short)(value & 0xffff));
	}
	
	public int credits(int index) {
		if (index < 0 || index >= 5)
			throw new IndexOutOfBoundsException("Credit index out of range");
		// Slot index maps to offset 2+index*2, so slot 4 occupies bytes 10-11, the end of the
		// buffer.
		return getInt16LE(2+(index*2));
	}
	
	public void setCredits(int index, int value) {
		if (index < 0 || index >= 5)
			throw new IndexOutOfBoundsException("Credit index out of range");
		buffer.putShort(2+(index*2), (short)(value & 0xffff));
	}
	
}
