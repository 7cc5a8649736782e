/*
 * Decodes the 33-byte answer to a user code configuration read, using the byte-offset and
 * bit-index constants below. Id and label come from fixed offsets. Area, function and program
 * permissions are 16-bit masks built from a low and a high byte and then tested per bit. The
 * remaining permissions are single bits in the flag byte or the menu byte.
 */
package it.csystem.android.pess.elios.pdu.code;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduCodeCfgRdAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 33;
	// PDU ID
	public static final byte PduId = -71;	//0xB9
	
	// Serial version generation
	private static final long serialVersionUID = 6194946156942672429L;


	/**
	 * Base constructor
	 */
	public PduCodeCfgRdAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduCodeCfgRdAnsw.class);		
	}

	
	//--------------------------------------------------
	// Data Status
	//--------------------------------------------------
	/**
	 * Retrieves Data Status
	 * @return Data Status of PDU (3 = valid, 0 = not valid)
	 */
	public byte getDataStatus(){
		byte ret = Config.DATA_STATUS_VOID;
		
		// The signed byte is widened before the shift, so the cast result is 1 only when the top
		// two bits are 01: 0x40 and 0x7F count as valid, while 0xC0 shifts to -1 and 0x00 to 0,
		// and both stay void.
		if( ((byte)(mData[1] >> 6)) == 1 )
			ret = Config.DATA_STATUS_PRESENT_VALID;
		
		return ret;
	}
	
	
	//--------------------------------------------------
	// Constant definitions
	//--------------------------------------------------
	public static final int ID_BYTE					= 0;
	public static final int VALID_FLAG_BYTE			= 1;
	public static final int LABEL_BYTE_START		= 2;
	public static final int LABEL_LENGTH			= 16;
	/**
	 * Each mask keeps its low byte at the lower offset, and every HIGH constant is its LOW partner
	 * plus one (21/22, 23/24, 29/30).
	 */
	public static final int AREA_MASK_BYTE_HIGH		= 22;
	public static final int AREA_MASK_BYTE_LOW		= 21;
	public static final int FUNC_MASK_BYTE_HIGH		= 24;
	public static final int FUNC_MASK_BYTE_LOW		= 23;
	public static final int PROGRAM_MASK_BYTE_HIGH	= 30;
	public static final int PROGRAM_MASK_BYTE_LOW	= 29;
	public static final int MENU_BYTE				= 27;
	public static final int FLAG_BYTE				= 31;

	public static final int MANAGE_OUTPUT_BIT      		= 3;
	public static final int MANAGE_INPUT_BIT     		= 4;
	public static final int IGNORE_LOCK_BIT				= 5;
	public static final int MANAGE_LOCK_BIT				= 6;
	/**
	 * MANAGE_LOCK_BIT and DATA_VALID_BIT share the value 6; they are bit indices, not byte
	 * offsets, so each must be paired with its own byte.
	 */
	public static final int DATA_VALID_BIT				= 6;
	public static final int ONLY_ON_BIT          		= 0;

	
	//--------------------------------------------------
	// Data Field
	//--------------------------------------------------
	public int getId(){
		return (mData[ID_BYTE] & 0xFF);
	}
	
	public String getLabel(){
		return Util.parseLabel(mData, LABEL_BYTE_START, LABEL_LENGTH);
	}

	public long getAreaStMsk(){
		return Util.word_little_endian_eva(mData[AREA_MASK_BYTE_LOW], mData[AREA_MASK_BYTE_HIGH]);
	}
	
	public long getFuncStMsk(){
		return Util.word_little_endian_eva(mData[FUNC_MASK_BYTE_LOW], mData[FUNC_MASK_BYTE_HIGH]);
	}
	
	public boolean areaStTst(int areaId){
		return Util.bit_tst(getAreaStMsk(), areaId);
	}
	
	public boolean funcStTst(int funcId){
		return Util.bit_tst(getFuncStMsk(), funcId);
	}
	
	public long getProgramMsk(){
		return Util.word_little_endian_eva(mData[PROGRAM_MASK_BYTE_LOW], mData[PROGRAM_MASK_BYTE_HIGH]);
	}
	
	public boolean programEnabled(int programId){
		return Util.bit_tst(getProgramMsk(), programId);
	}
	
	//System Functions
	
	public boolean CanManageInputs(){
		return Util.bit_tst(mData[FLAG_BYTE], MANAGE_INPUT_BIT);
	}
	
	public boolean CanManageOutputs(){
		return Util.bit_tst(mData[FLAG_BYTE], MANAGE_OUTPUT_BIT);
	}
	
	public boolean CanManageOnlyON(){
		return Util.bit_tst(mData[FLAG_BYTE], ONLY_ON_BIT);
	}
	
	public boolean IgnoreLocks(){
		return Util.bit_tst(mData[FLAG_BYTE], IGNORE_LOCK_BIT);
	}
	
	/**
	 * Unlike the four flag getters above, this one reads MENU_BYTE rather than FLAG_BYTE.
	 */
	public boolean ManageAccess(){
		return Util.bit_tst(mData[MENU_BYTE], MANAGE_LOCK_BIT);
	}
}
