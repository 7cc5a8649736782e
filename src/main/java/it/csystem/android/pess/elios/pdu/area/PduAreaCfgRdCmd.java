package it.csystem.android.pess.elios.pdu.area;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduAreaCfgRdCmd extends PduCmd {
	// Size of PDU Data
	public static final int PduDataSize = 1;
	// PDU ID
	public static final byte PduId = 39;
	
	// Serial version generation
	private static final long serialVersionUID = 615767030399183538L;


	/**
	 * Base constructor
	 */
	public PduAreaCfgRdCmd(int areaId) {
		super(PduId, PduDataSize, PduAreaCfgRdCmd.class, PduAreaCfgRdAnsw.class);		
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
