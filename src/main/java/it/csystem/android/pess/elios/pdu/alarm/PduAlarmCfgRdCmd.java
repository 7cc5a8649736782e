package it.csystem.android.pess.elios.pdu.alarm;

import it.csystem.android.pess.elios.pdu.PduCmd;

/**
 * Single-byte request naming the area whose alarm configuration is read.
 */
public class PduAlarmCfgRdCmd extends PduCmd {
	// Size of PDU Data
	public static final int PduDataSize = 1;
	// PDU ID
	public static final byte PduId = 51;
	
	// Serial version generation
	private static final long serialVersionUID = -4360870882918246009L;


	/**
	 * Base constructor
	 */
	public PduAlarmCfgRdCmd(int areaId) {
		super(PduId, PduDataSize, PduAlarmCfgRdCmd.class, PduAlarmCfgRdAnsw.class);		
		// Only the low 8 bits of areaId are sent, so 256 goes out as 0.
		mData[0] = (byte)areaId;
		setDefaults();
	}
	
	
	//--------------------------------------------------
	// Set data repository default
	//--------------------------------------------------
	private void setDefaults(){
	}
	
}
