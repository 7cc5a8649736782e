/*
 * Builds the one-byte command PDU with id 0x6f that requests a PduOutRfCfRdAnsw for one id.
 */
package it.csystem.android.pess.elios.pdu.out;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduOutRfCfRdCmd extends PduCmd {
	
	public PduOutRfCfRdCmd(int id) {
		super(PduId, PduDataSize, PduOutRfCfRdCmd.class, PduOutRfCfRdAnsw.class);
		// Only the low 8 bits of id are sent, so 256 becomes 0.
		mData[0] = (byte)id;
		setDefaults();
	}

    private static final long serialVersionUID = 1255596612392372981L;
	
    public static final byte PduId = (byte)0x6f;
    public static final int PduDataSize = 1;

	private void setDefaults() {
	}
	
}
