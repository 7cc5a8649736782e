/*
 * Represents the answer PDU with id 0x94 and zero data size that both PduOutStWrCmd and
 * PduOutStWrCmdV2 name as their reply.
 */
package it.csystem.android.pess.elios.pdu.out;

import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduOutStWrAnsw extends PduAnsw {
	
	public PduOutStWrAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduOutStWrAnsw.class);
	}
	
    private static final long serialVersionUID = -4031191197225010057L;

    public static final byte PduId = (byte)0x94;
    public static final int PduDataSize = 0;
	
}
