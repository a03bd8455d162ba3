/*
 * Person record in one of two fixed layouts, chosen at construction: 128 bytes with a UTF-8 name,
 * or 64 bytes with an ASCII name and a shorter PIN at another offset. The ID, flags, system ID,
 * journey and threshold fields sit at the same offsets in both layouts. A new-format record
 * carries PF_NewFormat in its flags after construction and after clear().
 */
package com.welberel.hwsdk.nks;

public class PersonRecord extends BinaryRecord {

	// selects the 128-byte layout with UTF-8 names instead of the 64-byte ASCII one
	private boolean newFormat;

	public PersonRecord() {
		this(true);
	}
	
	public PersonRecord(boolean useNewFormat) {
		newFormat = useNewFormat;
		// size constant
		allocateBuffer(newFormat ? 128 : 64);
		if (newFormat)
			setFlags(Constants.PF_NewFormat);
	}
	
	/**
	 * Writes PF_NewFormat again after the base clear, so a new-format record keeps its layout
	 * flag.
	 */
	@Override
	public void clear() {
		super.clear();
		if (newFormat)
			setFlags(Constants.PF_NewFormat);
	}
	
	public int getInternalID() {
		return getInt16LE(0);
	}
	
	public void setInternalID(int value) {
		buffer.putShort(0, (short)(value & 0xffff));
	}

	public int getFlags() {
		return getInt16LE(2);
	}
	
	public void setFlags(int value) {
		buffer.putShort(2, (short)(value & 0xffff));
	}

	public long getSystemID() {
		// The mask into a long makes IDs with the top bit set read as positive.
		return buffer.getInt(4) & 0xffffffffL;
	}
	
	public void setSystemID(long value) {
		buffer.putInt(4, (int)(value & 0xffffffff));
	}

	public int getJourney() {
		return getInt16LE(8);
	}
	
	public void setJourney(int value) {
		buffer.putShort(8, (short)(value & 0xffff));
	}

	public short getThreshold() {
		return buffer.getShort(10);
	}
	
	public void setThreshold(short value) {
		buffer.putShort(10, value);
	}
	
	public String getName() {
		if (newFormat)
			return getUTF8Data(12, 32);
		return getASCIIData(12, 32);
	}

	public void setName(String name) {
		if (newFormat)
			putUTF8Data(12, 32, name);
		else 
			putASCIIData(12, 32, name);
	}

	/**
	 * The old layout keeps 15 bytes at 44-58. The new layout keeps 16 bytes at 48, after the
	 * 32-byte name at 12-43.
	 */
	public String getPIN() {
		if (newFormat)
			return getASCIIData(48, 16);
		return getASCIIData(44, 15);
	}

	public void setPIN(String pin) {
		if (newFormat)
			putASCIIData(48, 16, pin);
		else 
			putASCIIData(44, 15, pin);
	}
	
	/**
	 * Offsets from 64 up lie past the 64-byte old layout, so the password, card contents, card
	 * serial and card flags need a new-format record.
	 */
	public String getPassword() {
		return getASCIIData(64, 16);
	}

	public void setPassword(String value) {
		putASCIIData(64, 16, value);
	}

	public String getCardContents() {
		return getASCIIData(80, 16);
	}

	public void setCardContents(String value) {
		putASCIIData(80, 16, value);
	}
	
	/**
	 * The card serial takes bytes 96-103 and the card flags bytes 104-105.
	 */
	public long getCardSerial() {
		return buffer.getLong(96);
	}
	
	public void setCardSerial(long value) {
		buffer.putLong(96, value);
	}
	
	public short getCardFlags() {
		return buffer.getShort(104);
	}
	
	public void setCardFlags(short value) {
		buffer.putShort(104, value);
	}

	
}
