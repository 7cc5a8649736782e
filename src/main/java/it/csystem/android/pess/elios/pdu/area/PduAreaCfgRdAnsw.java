package it.csystem.android.pess.elios.pdu.area;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

/**
 * Answer to PduAreaCfgRdCmd, with fields at fixed offsets in a 78-byte payload.
 */
public class PduAreaCfgRdAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 78;
	// PDU ID
	public static final byte PduId = -89;
	
	// Serial version generation
	private static final long serialVersionUID = 6194946156942672429L;


	/**
	 * Base constructor
	 */
	public PduAreaCfgRdAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduAreaCfgRdAnsw.class);		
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
		
		// Bits 7-6 of byte 1 must be exactly 01. A byte of 0xC0 shifts to -1 and reads as not
		// valid.
		if( ((byte)(mData[1] >> 6)) == 1 )
			ret = Config.DATA_STATUS_PRESENT_VALID;
		
		return ret;
	}

	//--------------------------------------------------
	// Data Field
	//--------------------------------------------------
	public boolean getUsed(){
		// Any nonzero value in byte 20 counts as used, not only 1.
		return (mData[20] & 0xFF) > 0;
	}
	
	public int getId(){
		return (mData[0] & 0xFF);
	}
	
	public String getLabel(){
		return Util.parseLabel(mData, 2, 16);
	}
	
}
