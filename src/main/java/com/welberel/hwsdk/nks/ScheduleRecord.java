/*
 * Maps a 64-byte binary schedule record: a 16-bit internal ID at offset 0, a flag byte, a period
 * count, then up to five 12-byte periods starting at offset 4. Each Period reads and writes a
 * slice of the record's buffer, so changes made through it land in the record's own bytes. Set the
 * period count before calling periods, because the count bounds the allowed index.
 */
package com.welberel.hwsdk.nks;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScheduleRecord extends BinaryRecord {

	public ScheduleRecord() {
		allocateBuffer(64);
	}

	// [2] Internal ID 
	public int getInternalID() {
		// The mask turns the signed short into 0..65535, so stored bytes 0xFFFF read as 65535, not
		// -1.
		return (buffer.getShort(0) & 0xFFFF);
	}

	public void setInternalID(int value) {
		checkMinMax(value, 1, 65535);
		buffer.putShort(0, (short) (value & 0xFFFF));
	}

	// [1] Flags 
	public byte getFlags() {
		return buffer.get(2);
	}

	public void setFlags(byte value) {
		buffer.put(2, value);
	}

	// [1] Number of Periods 
	public int getNoPeriods() {
		return (buffer.get(3) & 0xFF);
	}

	public void setNoPeriods(int value) {
		// Five periods of 12 bytes from offset 4 end at byte 64, exactly the allocated size.
		if (value < 0 || value > 5) {
			throw new IndexOutOfBoundsException(
					"Number of periods out of range");
		}
		buffer.put(3, (byte) (value & 0xFF));
	}

	public static class Period {
		private Period(ByteBuffer buffer) {
			pBuffer = buffer;
		}

		// [2] Beginning of range 
		public int getBegRange() {
			return (pBuffer.getShort(0) & 0xFFFF);
		}

		public void setBegRange(int value) {
			checkMinMax(value, 0, 1440);
			pBuffer.putShort(0, (short) (value & 0xFFFF));
		}

		// [2] End of range 
		public int getEndRange() {
			return (pBuffer.getShort(2) & 0xFFFF);
		}

		public void setEndRange(int value) {
			checkMinMax(value, 0, 1440);
			pBuffer.putShort(2, (short) (value & 0xFFFF));
		}

		// [2] Beginning of tolerance entry (signed 16)
		public short getBegTolEntry() {
			return (pBuffer.getShort(4));
		}

		public void setBegTolEntry(short value) {
			pBuffer.putShort(4, value);
		}

		// [2] End of tolerance entry (signed 16)
		public short getEndTolEntry() {
			return (pBuffer.getShort(6));
		}

		public void setEndTolEntry(short value) {
			pBuffer.putShort(6, value);
		}

		// [2] Beginning of tolerance exit (signed 16)
		public short getBegTolExit() {
			return (pBuffer.getShort(8));
		}

		public void setBegTolExit(short value) {
			pBuffer.putShort(8, value);
		}

		// [2] End of tolerance exit (signed 16)
		public short getEndTolExit() {
			return (pBuffer.getShort(10));
		}

		public void setEndTolExit(short value) {
			pBuffer.putShort(10, value);
		}

		ByteBuffer pBuffer;
	}

	private Period[] vPeriod = new Period[5];

	public Period periods(int index) {
		if (index < 0 || index >= getNoPeriods()) {
			throw new IndexOutOfBoundsException("Period index out of range");
		}
		// A view is built once per index and cached, so later calls return the same Period object.
		if (vPeriod[index] == null) {
			// Moves the shared buffer's position as a side effect; for index 2 the slice starts at
			// 4 + 2 * 12 = 28.
			buffer.position(PERIOD_OFFSET + index * PERIOD_SIZE);
			ByteBuffer newBuffer = buffer.slice();
			// A new slice does not inherit the source's byte order, so it must be set again.
			newBuffer.order(ByteOrder.LITTLE_ENDIAN); // copy order too
			newBuffer.limit(PERIOD_SIZE);
			vPeriod[index] = new Period(newBuffer);
		}
		return vPeriod[index];
	}

	private final static int PERIOD_OFFSET = 4;
	private final static int PERIOD_SIZE = 12;
}
