/*
 * Decodes the 14-byte device list answer into validity masks: a data-valid flag in byte 0, a
 * 24-bit expansion mask from bytes 1-3, a 16-bit keyboard mask from bytes 4-5 and an 8-bit RF
 * module mask from byte 12.
 */
package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduDevListRdAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 14;
	// PDU ID
	public static final byte PduId = -95;	//0xA1
	
	// Serial version generation
	private static final long serialVersionUID = 805628591408909523L;


	/**
	 * Base constructor
	 */
	public PduDevListRdAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduDevListRdAnsw.class);		
	}

	
	//--------------------------------------------------
	// Constant definition
	//--------------------------------------------------
	public static final int VALID_FLAG_BYTE			= 0;
	public static final int EXP_BYTE_01				= 1;
	public static final int EXP_BYTE_02				= 2;
	public static final int EXP_BYTE_03				= 3;
	public static final int KEYB_LCD_BYTE_LOW		= 4;
	public static final int KEYB_LCD_BYTE_HIGH		= 5;
	public static final int RF_MODULE_BYTE			= 12;
	public static final int DATA_VALID_BIT			= 6;

	//--------------------------------------------------
	// Data Status
	//--------------------------------------------------
	/**
	 * Retrieves Data Status
	 * @return Data Status of PDU (3 = valid, 0 = not valid)
	 */
	public byte getDataStatus(){
		byte ret = Config.DATA_STATUS_VOID;
		
		// Unlike the configuration answers, validity here is a single bit test on bit 6 of byte 0.
		if( Util.bit_tst(mData[VALID_FLAG_BYTE], DATA_VALID_BIT) )
			ret = Config.DATA_STATUS_PRESENT_VALID;
		
		return ret;
	}


	//--------------------------------------------------
	// Data Field
	//--------------------------------------------------
	public long getExpIOValidMsk(){
		// Byte 3 is masked to unsigned and cast to long before the shift, so it lands in bits
		// 16-23 without sign extension; for example, byte 3 = 0x02 adds 0x20000 (131072) to the
		// word from bytes 1 and 2.
		return (Util.word_little_endian_eva(mData[EXP_BYTE_01], mData[EXP_BYTE_02]) + ((long)(mData[EXP_BYTE_03] & 0xFF) << 16));
	}
	
	public long getKeybLcdValidMsk(){
		return Util.word_little_endian_eva(mData[KEYB_LCD_BYTE_LOW], mData[KEYB_LCD_BYTE_HIGH]);
	}
	
	public long getInRfValidMsk(){
		return (mData[RF_MODULE_BYTE] & 0xFF);
	}

}
