package com.welberel.hwsdk.nks;

public class TemplateRecord extends BinaryRecord {
	/*
	 Parameter		Size
	 Internal ID	2 bytes
	 Person ID 		2 bytes
	 System Number 	4 bytes
	 Flags			2 bytes
	 Finger			4 bytes
	 Reserved		2 bytes
	 Data Format	2 bytes
	 Data Size		2 bytes
	 */

	public TemplateRecord(boolean useFull) {
		full = useFull;
		// Short form ends after Reserved (2+2+4+2+4+2 = 16 bytes). Full form adds Data Format and
		// Data Size at 16 and 18, for 20 bytes.
		allocateBuffer(useFull ? 20 : 16);
		// full records always carry flag 0x0004
		if (full)
			setFlags(Constants.TF_FullFormat);
	}

	@Override
	public void clear() {
		super.clear();
		// Puts the full-format flag back after the base reset, so a cleared full record stays
		// marked as full.
		if (full)
			setFlags(Constants.TF_FullFormat);
	}

	// [2] Internal ID 
	public int getInternalID() {
		return (buffer.getShort(0) & 0xFFFF);
	}

	public void setInternalID(int value) {
		buffer.putShort(0, (short) (value & 0xFFFF));
	}

	// [2] Person ID 
	public int getPersonID() {
		return (buffer.getShort(2) & 0xFFFF);
	}

	public void setPersonID(int value) {
		buffer.putShort(2, (short) (value & 0xFFFF));
	}

	// [4] System Number 
	public int getSystemID() {
		return buffer.getInt(4);
	}

	public void setSystemID(int value) {
		buffer.putInt(4, value);
	}

	// [2] Flags 
	public int getFlags() {
		return (buffer.getShort(8) & 0xFFFF);
	}

	public void setFlags(int value) {
		buffer.putShort(8, (short) (value & 0xFFFF));
	}

	// [4] Finger 
	public int getFinger() {
		return buffer.getInt(10);
	}

	public void setFinger(int value) {
		buffer.putInt(10, value);
	}

	// [2] Template Data Format
	public int getDataFormat() {
		// Offsets 16 and 18 lie past the end of a 16-byte short record.
		requireFull();
		return (buffer.getShort(16) & 0xFFFF);
	}

	public void setDataFormat(int value) {
		requireFull();
		buffer.putShort(16, (short) (value & 0xFFFF));
	}

	// [2] Template Data Size 
	public int getDataSize() {
		requireFull();
		return (buffer.getShort(18) & 0xFFFF);
	}

	public void setDataSize(int value) {
		requireFull();
		buffer.putShort(18, (short) (value & 0xFFFF));
	}

	private void requireFull() {
		if (!full)
			throw new RuntimeException("Not full format");
	}

	private boolean full;
}
