/*
 * A 16-byte event record. The date is a day count and the time is minutes of the day, both
 * measured from BASE_DATE_MILLI, with the person ID at offset 4 and single-byte fields at offsets
 * 8 to 13. Byte 11 shares its low six bits for seconds with the direction bits above them.
 */
package com.welberel.hwsdk.nks;

import java.util.Date;
import java.util.TimeZone;

public class EventRecord extends BinaryRecord {

	public EventRecord() {
		// size constant
		allocateBuffer(16);
	}
	
	public int getDate() {
		return getInt16LE(0);
	}
	
	public void setDate(int value) {
		buffer.putShort(0, (short)(value & 0xffff));
	}
	
	public short getTime() {
		return buffer.getShort(2);
	}
	
	public void setTime(short value) {
		buffer.putShort(2, value);
	}

	/**
	 * Unix-millisecond instant from which day 0, minute 0 is counted.
	 */
	private final static long BASE_DATE_MILLI = 946771200000L;
	
	/**
	 * The stored date and time are taken as local time of the default time zone.
	 */
	public Date getDateTime() {
		int iDate = getDate();
		short iTime = getTime();
		byte iSeconds = getSeconds();
		// With date 2, time 90 and seconds 5, this adds ((2*1440+90)*60+5)*1000 = 178205000 ms to
		// the base. Subtracting the zone offset then treats that value as local wall-clock time.
		long newOffset = BASE_DATE_MILLI + 
			(( (iDate * 1440L + iTime) * 60 + iSeconds ) * 1000);
		TimeZone tz = TimeZone.getDefault();
		return new Date( newOffset - tz.getOffset(newOffset) );
	}
	
	public void setDateTime(Date dt) {
		// date in milliseconds unix-style
		TimeZone tz = TimeZone.getDefault();
		long offset0 = dt.getTime(); 
		// Adding the zone offset turns the instant into local wall-clock time. Relative 178205000
		// ms splits into seconds 178205 % 60 = 5 and minutes 2970, which gives date 2 and time 90.
		long relOffset = offset0 + tz.getOffset(offset0) - BASE_DATE_MILLI;
		byte iSeconds = (byte)( (relOffset / 1000) % 60 );
		int iMinutes = (int)(relOffset / 60000);
		setDate(iMinutes / 1440);
		setTime((short)(iMinutes % 1440));
		setSeconds(iSeconds);
	}

	public int getPersonID() {
		return buffer.getInt(4);
	}
	
	public void setPersonID(int value) {
		buffer.putInt(4, value);
	}

	public byte getEventType() {
		return buffer.get(8);
	}
	
	public void setEventType(byte value) {
		buffer.put(8, value);
	}

	public byte getReadings() {
		return buffer.get(9);
	}
	
	public void setReadings(byte value) {
		buffer.put(9, value);
	}

	public byte getDirection() {
		return buffer.get(10);
	}
	
	public void setDirection(byte value) {
		buffer.put(10, value);
	}

	public byte getSecondsDir() {
		return buffer.get(11);
	}
	
	public void setSecondsDir(byte value) {
		buffer.put(11, value);
	}

	public byte getSeconds() {
		return (byte)(buffer.get(11) & Constants.SD_SecondsMask);
	}
	
	public void setSeconds(byte value) {
		// Only the low six bits are replaced, so the direction bits in the top two bits survive.
		buffer.put(11, (byte)((buffer.get(11) & ~Constants.SD_SecondsMask) | (value & Constants.SD_SecondsMask)));
	}

	public byte getFunction() {
		return buffer.get(12);
	}
	
	public void setFunction(byte value) {
		buffer.put(12, value);
	}

	public byte getSent() {
		return buffer.get(13);
	}
	
	public void setSend(byte value) {
		buffer.put(13, value);
	}

}
