package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.pdu.PduAnsw;

/**
 * Empty-payload answer acknowledging PduCenStWrCmd.
 */
public class PduCenStWrAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 0;
	// PDU ID
	public static final byte PduId = -111;	//0x91
	
	// Serial version generation
	private static final long serialVersionUID = 8165063338713167672L;


	/**
	 * Base constructor
	 */
	public PduCenStWrAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduCenStWrAnsw.class);		
	}
	
}
