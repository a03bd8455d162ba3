/*
 * Holds a serial as four 16-bit words, built from ints or parsed from colon-separated text and
 * printed back in that form. Serials sort word by word, and the is... checks test fixed patterns
 * in the leading words.
 */
package com.welberel.hwsdk;

public class SerialNumber implements Comparable<SerialNumber> {
	/**
	 * Both the public constructor and parse keep each entry in 0..65535.
	 */
	int[] words = new int[4];
	
	private SerialNumber() {
	}
	
	public SerialNumber( int word0, int word1, int word2, int word3 ) 
			throws NumberFormatException {
		words[0] = word0;
		words[1] = word1;
		words[2] = word2;
		words[3] = word3;
		// The words are stored first and checked afterwards, so any word outside 0..65535 throws
		// NumberFormatException.
		for(int i = 0; i < 4; ++i) 
			if (words[i] < 0 || words[i] > 65535)
				throw new NumberFormatException();
	}
	
	public int[] getWords() {
		return words;
	}
	
	public static SerialNumber parse(String s) {
		// Limit 4 keeps extra text in the last element, so "1:2:3:4:5" gives "4:5", which parseInt
		// rejects with an exception rather than null.
		String[] elements = s.split(":", 4);
		if (elements.length < 4) 
			return null;
		SerialNumber result = new SerialNumber();
		for(int i = 0; i < 4; ++i) {
			int value = Integer.parseInt(elements[i]);
			if (value < 0 || value > 0xffff) 
				return null;
			result.words[i] = value;
		}
		return result;
	}
	
	@Override
	public String toString() {
		return String.format("%d:%d:%d:%d", words[0],words[1],words[2],words[3]);
	}

	@Override
	public int compareTo(SerialNumber other) {
		for(int i = 0; i < 4; ++i) {
			// The words lie in 0..65535, so the difference cannot overflow; 1:12:0:0 against
			// 1:11:9:9 returns 1 at the second word.
			int r = words[i] - other.words[i];
			if (r != 0)
				return r;
		}
		return 0;
	}

	public boolean isNKFP3() {
		if (words[0] == 0 && words[1] == 0 && words[2] == 0)
			return true;
		return false;
	}

	public boolean isOldModule() {
		if (words[0] == 0 && words[1] == 0 && words[2] == 3)
			return true;
		return false;
	}
	
	/**
	 * This is a shorthand for words[0] == 1 && words[1] >= 11
	 */
	public boolean isGAM110() {
		if (words[0] == 1 && words[1] >= 11)
			return true;
		return false;
	}

	/**
	 * This is a shorthand for words[0] == 0 && words[1] >= 11
	 */
	public boolean isGMG120() {
		if (words[0] == 0 && words[1] >= 11)
			return true;
		return false;
	}
	
}
