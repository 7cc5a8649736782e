package it.csystem.android.pess.elios.pdu.alarm;

import it.csystem.android.pess.elios.pdu.PduAnsw;

/**
 * Empty-payload answer acknowledging PduAlarmStWrCmd, with no fields to read.
 */
public class PduAlarmStWrAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 0;
	// PDU ID
	public static final byte PduId = -98;
	
	// Serial version generation
	private static final long serialVersionUID = -3511985822546906557L;


	/**
	 * Base constructor
	 */
	public PduAlarmStWrAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduAlarmStWrAnsw.class);		
	}
}
