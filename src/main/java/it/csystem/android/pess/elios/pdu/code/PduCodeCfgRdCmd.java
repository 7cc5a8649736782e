package it.csystem.android.pess.elios.pdu.code;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduCodeCfgRdCmd extends PduCmd {
	// Size of PDU Data
	public static final int PduDataSize = 1;
	// PDU ID
	public static final byte PduId = 57;	//0x39
	
	// Serial version generation
	private static final long serialVersionUID = 615767030399183538L;


	/**
	 * Base constructor
	 */
	public PduCodeCfgRdCmd(int codeId) {
		super(PduId, PduDataSize, PduCodeCfgRdCmd.class, PduCodeCfgRdAnsw.class);		
		// Only the low 8 bits of codeId are sent, so 256 goes out as 0.
		mData[0] = (byte)codeId;
		setDefaults();
	}
	
	
	//--------------------------------------------------
	// Set data repository default
	//--------------------------------------------------
	private void setDefaults(){
	}
	
}
