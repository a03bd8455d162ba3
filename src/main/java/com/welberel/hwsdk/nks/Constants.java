package com.welberel.hwsdk.nks;

public class Constants {

	/*!
	 * @brief		Constants related with the structure s_person
	 */
	
	//! Person flags
	
	public final static int PF_AccessUser 			= 0x0001; //!< the person has been enrolled personally and will not use an external list of finger images
	public final static int PF_TimeAndAtt 			= 0x0002; //!< the person is subject to time and attendance
	public final static int PF_Access24h 			= 0x0004; //!< if set, this person will have access at all times, if not, TNA permission will start deny of access
	public final static int PF_AccessWithin 		= 0x0008; //!< the person has access granted
	public final static int PF_MayBeMaster 			= 0x0010; //!< this person might act as master (by password) in Fingerprint / LongPrint mode
	
	public final static int PF_AlteredLocally 		= 0x4000; //!< the disposition of this person's fingerprints has been changed locally rather than as the result of a database sweep
	public final static int PF_NewFormat 			= 0x8000; //!< person extended format
	
	//! Bits for the combined acceptance of fingerprint and different PIN or other methods of verification 
	
	public final static int PF_UseFPMask			= 0x00C0; // two bits
	public final static int PF_UseFPDisabled 		= 0x0000; //!< fingerprint is disabled
	public final static int PF_UseFPAlone 			= 0x0040; //!< fingerprint can be used without PIN identification
	public final static int PF_UseFP_Password		= 0x0080; //!< fingerprint needs additional PIN
	
	//! Bits for the combined acceptance of card and different PIN(+) or other methods of verification 
	
	public final static int PF_UseCardMask			= 0x0300; // two bits
	public final static int PF_UseCardDisabled 		= 0x0000; //!< card is disabled
	public final static int PF_UseCardAlone 		= 0x0100; //!< card can be used without PIN identification
	public final static int PF_UseCard_FP 			= 0x0200; //!< card needs additional FP
	public final static int PF_UseCard_Password 	= 0x0300; //!< card needs additional PIN
		
	//! Bits used to indicate the use of a PIN for verification, regardless of other methods also used
	
	public final static int PF_UsePINMask 			= 0x0C00; // two bits
	public final static int PF_UsePINDisabled 		= 0x0000; //!< PIN is disabled
	public final static int PF_UsePIN_Password 		= 0x0400; //!< a PIN may be used as an access credential
	public final static int PF_UsePIN_FP	 		= 0x0800; //!< PIN may be used together with a fingerprint
	
	//! Special flags prior to structure PersonRecord.
	
	public final static int PFNKFP5_DoesntRequireFP 	= 0x0020;
	public final static int PFNKFP5_RequiresCard 		= 0x0040;
	
	/*!
	 * @brief		Constants related with card specification
	 */
	
	public final static int PFC_TypeMask		= 0x0F; // crop card type off contactless card flags
	public final static int CardType_MiFare		= 0x01;
	public final static int CardType_ISO15693	= 0x06;
	public final static int CardType_FeliCA		= 0x07;
	
	public final static int PFC_SizeShift		= 4;
	public final static int PFC_SizeMask		= 0x07;
	
	/*!
	 * @brief		Constants related with holidays
	 */
	
	//! Holiday flags

	public final static byte HF_Free			= 0x01;
	public final static byte HF_DenyOnHolidays	= 0x02;

	/*!
	 * @brief		Constants related with terminals
	 */
	
	//! Terminals configuration flags

	public final static int TF_Master		= 0x01;
	public final static int TF_Panic		= 0x02;
	public final static int TF_FullFormat	= 0x04;

	/*!
	 * @brief		Constants related with event record
	 */
	
	//! Event types

	public final static int TE_NotRecognized		= 0;
	public final static int TE_AccessOK				= 1;
	public final static int TE_TandAOK				= 2;
	public final static int TE_OutsideSchedule		= 3;
	public final static int TE_AccessDenied			= 4;
	public final static int TE_InternalError		= 5;
	public final static int TE_StartOneToOne		= 6;

	/*!
	 * @brief		Constants related with transactions
	 */
	
	//! Method of identification
	
	public final static int TR_Fingerprint		= 0x01;
	public final static int TR_Card				= 0x02;
	public final static int TR_Keyboard			= 0x04; //!< PIN
	public final static int TR_Master			= 0x08;
	public final static int TR_UseInternalID	= 0x80;
	
	/*!
	 * @brief		Seconds and direction byte of the event record
	 */
	
	public final static byte SD_SecondsMask		= 0x3f;
	public final static byte SD_Undefined		= 0x00;
	public final static byte SD_Entry			= 0x40;
	public final static byte SD_Exit			= (byte)0x80;
	public final static byte SD_Both			= (byte)0xc0;
	
}
