/*
 * Wraps a fixed-size little-endian ByteBuffer as a binary record that subclasses size with
 * allocateBuffer and then access by absolute byte offsets. Whole records move to and from streams
 * in one piece. Helpers read 16- and 32-bit integers and zero-padded ASCII or UTF-8 text fields,
 * and reject out-of-range values by throwing RuntimeException. The text helpers and copyFrom move
 * the buffer position.
 */
package com.welberel.hwsdk.nks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

public class BinaryRecord {

	protected ByteBuffer buffer;
	
    protected void allocateBuffer( int size ) {
        buffer = ByteBuffer.allocate(size);
        buffer.order( ByteOrder.LITTLE_ENDIAN );
    }
    
    public int size() {
    	return buffer.limit();
    }
    
    public void clear() {
    	Arrays.fill(buffer.array(), 0, buffer.limit(), (byte)0 );
    }
    
    public boolean read( InputStream is ) throws IOException {
		int n = 0, r;
		// A single read may return fewer bytes than requested, so this keeps reading until the
		// buffer is full or the stream ends; a short stream yields false with a partly filled
		// buffer.
		while (n < buffer.limit() && (r = is.read(buffer.array(), n, buffer.limit() - n)) > 0)
			n += r;
		if (n == buffer.limit())
			return true;
		return false;
	}
	
    public void write( OutputStream os ) throws IOException {
		os.write(buffer.array(), 0, buffer.limit());
	}
	
    public byte[] array() {
    	return buffer.array();
    }
    
    /**
     * Overwrites from offset zero: a shorter array leaves the later bytes unchanged, and a longer
     * one makes put throw BufferOverflowException.
     */
    public void copyFrom(byte[] array) {
    	buffer.position(0);
    	buffer.put(array); 
    }

	public int getInt16LE( int position ) {
		// The mask makes the result unsigned, so bytes FF FF give 65535 rather than -1.
		return buffer.getShort(position) & 0xffff;
	}
	
	public int getInt32LE( int position ) {
		return buffer.getInt(position);
	}
	
    void copyFromExact(byte[] array) {
    	// Replaces the buffer, so size() afterwards equals array.length.
    	allocateBuffer(array.length);
    	buffer.position(0);
    	buffer.put(array); 
    }

	protected static Charset US_ASCII = Charset.forName("US-ASCII");
	protected static Charset UTF_8 = Charset.forName("UTF-8");
	
	static protected void checkMin( int value, int min ) {
		if (value < min)
			throw new RuntimeException("Value too small");
	}
	
	static protected void checkMax( int value, int max ) {
		if (value > max)
			throw new RuntimeException("Value too big");
	}
	
	static protected void checkMinMax( int value, int min, int max ) {
		checkMin(value, min);
		checkMax(value, max);
	}
	
	protected String getASCIIData( int position, int size ) {
		byte[] bytes = new byte[size];
		buffer.position(position);
		buffer.get(bytes);
		int length = 0;
		while (length < size && bytes[length] != 0) ++length;
		return new String(bytes, 0, length, US_ASCII);
	}
	
	protected String getUTF8Data( int position, int size ) {
		byte[] bytes = new byte[size];
		buffer.position(position);
		buffer.get(bytes);
		int length = 0;
		while (length < size && bytes[length] != 0) ++length;
		return new String(bytes, 0, length, UTF_8);
	}
	
	protected void putASCIIData( int position, int size, String value ) {
		byte[] bytes = value.getBytes(US_ASCII);
		if (bytes.length > size)
			throw new RuntimeException("Value too big");
		buffer.position(position);
		buffer.put(bytes);
		// Zero-fills the rest of the field so that longer earlier text does not remain; a value of
		// exactly size bytes is stored with no terminating zero.
		Arrays.fill(buffer.array(), position + bytes.length, position + size, (byte)0);
	}
	
	protected void putUTF8Data( int position, int size, String value ) {
		byte[] bytes = value.getBytes(UTF_8);
		if (bytes.length > size)
			throw new RuntimeException("Value too big");
		buffer.position(position);
		buffer.put(bytes);
		Arrays.fill(buffer.array(), position + bytes.length, position + size, (byte)0);
	}
	
}
