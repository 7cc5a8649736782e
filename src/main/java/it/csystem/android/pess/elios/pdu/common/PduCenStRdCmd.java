package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduCenStRdCmd extends PduCmd {
	// Size of PDU Data
	public static final int PduDataSize = 0;
	// PDU ID
	public static final byte PduId = 16;	//0x10
	
	// Serial version generation
	private static final long serialVersionUID = 1289367544719772710L;


	/**
	 * Base constructor
	 */
	public PduCenStRdCmd() {
		// No payload. It is paired with PduCenStRdAnsw as its answer type.
		super(PduId, PduDataSize, PduCenStRdCmd.class, PduCenStRdAnsw.class);		
		setDefaults();
	}
	
	
	//--------------------------------------------------
	// Set data repository default
	//--------------------------------------------------
	private void setDefaults(){
	}

}
