package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduDevListRdCmd extends PduCmd {
	// Size of PDU Data
	public static final int PduDataSize = 0;
	// PDU ID
	public static final byte PduId = 33;	//0x21
	
	// Serial version generation
	private static final long serialVersionUID = -5342804605633207865L;


	/**
	 * Base constructor
	 */
	public PduDevListRdCmd() {
		// No payload. It is paired with PduDevListRdAnsw as its answer type.
		super(PduId, PduDataSize, PduDevListRdCmd.class, PduDevListRdAnsw.class);		
		setDefaults();
	}
	
	
	//--------------------------------------------------
	// Set data repository default
	//--------------------------------------------------
	private void setDefaults(){
	}
	
}
