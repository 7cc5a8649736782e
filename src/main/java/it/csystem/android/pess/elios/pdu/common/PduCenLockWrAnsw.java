package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.pdu.PduAnsw;

/**
 * Empty-payload answer acknowledging PduCenLockWrCmd.
 */
public class PduCenLockWrAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 0;
	// PDU ID
	public static final byte PduId = -53;
	
	// Serial version generation
	private static final long serialVersionUID = 6691110016063660975L;


	/**
	 * Base constructor
	 */
	public PduCenLockWrAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduCenLockWrAnsw.class);		
	}

}
