package it.csystem.android.pess.elios.pdu.alarm;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

/**
 * Answer to PduAlarmCfgRdCmd: byte 0 holds the id and bytes 2 onward hold the label.
 */
public class PduAlarmCfgRdAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 27;
	// PDU ID
	public static final byte PduId = -77;
	
	// Serial version generation
	private static final long serialVersionUID = 9020264115445789200L;


	/**
	 * Base constructor
	 */
	public PduAlarmCfgRdAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduAlarmCfgRdAnsw.class);		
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
		
		// Valid only when bits 7-6 read 01. 0x40 >> 6 gives 1, but 0xC0 sign-extends to -1 and
		// counts as not valid.
		if( ((byte)(mData[1] >> 6)) == 1 )
			ret = Config.DATA_STATUS_PRESENT_VALID;
		
		return ret;
	}

	public int getId(){
		return (mData[0] & 0xFF);
	}
	
	public String getLabel(){
		return Util.parseLabel(mData, 2, 16);
	}
		
}
