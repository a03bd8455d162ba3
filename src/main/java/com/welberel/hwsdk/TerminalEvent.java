package com.welberel.hwsdk;

import com.welberel.hwsdk.nks.EventRecord;

import java.util.EventObject;

/**
 * The class is derived from EventObject(), and the field 'source' (from the superclass) contains a reference to 
 * WelberelFPTerminal that generated the event, even if not explicitly documented.
 * It also contains additional fields depending on the specific event.
 * Note: note the use of public fields instead of getter methods. 
 *
 */
public class TerminalEvent extends EventObject {
	private static final long serialVersionUID = 6905009309146033059L;
	
	final static int KEYBOARD_ENTERED = 0;
	final static int IBUTTON_ENTERED = 1;
	final static int CARD_ENTERED = 2;
	final static int IMAGE_ARRIVED = 3;
	final static int SENSOR_CHANGED = 4;
	final static int HEARTBEAT_TIMEOUT = 5;
	final static int TURNSTILE_ACTION = 6;
	final static int TEMPLATE_ARRIVED = 7;
	final static int TRANSFERRING = 8;
	final static int OFFLINE_RECORD = 9;
	
	int eventType;
	boolean waitingResult;

	/**
	 * Contains a unique reference to the Terminal that generated the event.
	 * It is identical to 'source' instance.
	 */
	public WelberelFPTerminal terminal;
	/**
	 * Identifies the event origin in an independent form -GAM122 is an exception,
	 * since it allows multiple card readers and virtual card readers
	 */
	public int origin;
	
	/**
	 * Generic description or error message
	 */
	public String text;
	/**
	 * The password of the user attached to the fingerprint
	 */
	public String password;

	/**
	 * If the MSB (bit 31, with value 0x80000000) is set, indicates a card that exports a 32bit serial number.
	 * Otherwise it means a 40bit UID.
	 * 
	 * @deprecated	The meaningful bytes of the card_uid[] are now delivered instead.
	 * The 40 bits are available when MSB is not set.
	 * When MSB is set, only the 32bits are meaningful, and are in BIG_ENDIAN order. 
	 */
	@Deprecated
	public int cardSerialNumber;

	/**
	 * This is the card type ('class of card') as decoded by its NDM identification (available at least in GMG 4xx)
	 * This will be CardType.Unknown otherwise
	 */
	public CardType cardType;
	
	/**
	 * This is the actual UID for 80+ devices. 
	 * For GMG non-NDM card readers, the 32bit serial number is in BIG ENDIAN order.
	 */
	public byte[] cardUID;

	public int cardPort;
	public int cardATQA;
	public byte cardSAK;

	public int cardStartSector;
	/**
	 * This field will contain Block#0 of the card (in ISO15693 this will be the card UID).
	 * It will be 16 bytes filled for Mifare or Ecommerce cards, and 8 bytes for ISO15693 cards.
	 */
	public byte[] cardContents;

	/**
	 * Status of the sensor, turnstile or card detector
	 * For GAM110 read turnstile_report
	 */
	public int sensorState;
	public int sensorMaskUp, sensorMaskDown;
	
	public FPImage image;
	
	public byte[] template;
	/**
	 * It identifies the type of template
	 */
	public TemplateFormat templateFormat;
	
	/**
	 * This will indicate which way the turnstile is rotating.
	 */
	public int turnDirection;
	
	/**
	 * errorMessage and errorRoutine only contain data for transfer errors.
	 */
	public String errorMessage;
	public String errorRoutine;
	
	/**
	 * These values are filled on Transferring notifications:
	 * 
	 * bytesTransferred takes the value -1 if it's not worth reporting
	 */
	public int bytesTransferred, bytesTotal;

	public EventRecord eventRecord;

	public int resultCode;
	
	// Gets the first 4 bytes of the UID, padding with 0s if the UID is shorter
	private byte[] get4byteUID() {
		byte[] result = new byte[4];
		if (cardUID != null) {
			final int n = cardUID.length;
			result[0] = (n > 0) ? cardUID[0] : 0;
			result[1] = (n > 1) ? cardUID[1] : 0;
			result[2] = (n > 2) ? cardUID[2] : 0;
			result[3] = (n > 3) ? cardUID[3] : 0;
		}
		return result;
	}
	
	/**
	 * This method returns the card UID as a 32-bit BE number.
	 * It is very dangerous to use with UIDs with more than 4 bytes.
	 * @return Card UID in 32-bit BE format
	 */
	public long cardUID32BE() {
		byte[] b = get4byteUID();
		return ((long)(b[0] & 0xff)<<24)+ ((long)(b[1] & 0xff)<<16)+ ((long)(b[2] & 0xff)<<8) + (b[3] & 0xff); 
	}
	
	/**
	 * This method returns the card UID as a 32-bit LE number.
	 * It is very dangerous to use with UIDs with more than 4 bytes.
	 * @return Card UID in 32-bit LE format
	 */
	public long cardUID32LE() {
		byte[] b = get4byteUID();
		return ((long)(b[3] & 0xff)<<24)+ ((long)(b[2] & 0xff)<<16)+ ((long)(b[1] & 0xff)<<8) + (b[0] & 0xff); 
	}

	/**
	 * This method returns the card UID as a string of hex digits.
	 * @return UIDHex in as many bytes as UID has
	 */
	public String cardUIDHex() {
		if (cardUID == null) 
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b: cardUID) 
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
	
	public String cardUID32BEHex() {
		if (cardUID == null) 
			return "00000000";
		StringBuilder sb = new StringBuilder();
		for (byte b: get4byteUID()) 
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	public String cardUID32LEHex() {
		if (cardUID == null) 
			return "00000000";
		StringBuilder sb = new StringBuilder();
		for (byte b: get4byteUID()) 
			sb.insert(0, String.format("%02x", b));
		return sb.toString();
	}

	public TerminalEvent( WelberelFPTerminal source ) {
		super(source);
		terminal = source;
	}
	
	FPImage createImage() {
		image = new FPImage();
		return image;
	}
	
	EventRecord createEventRecord() {
		eventRecord = new EventRecord();
		return eventRecord;
	}
	
}
