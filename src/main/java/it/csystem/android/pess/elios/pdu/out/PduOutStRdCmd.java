/*
 * Builds the output-state read command PDU with id 0x15, which carries no payload and expects a
 * PduOutStRdAnsw.
 */
package it.csystem.android.pess.elios.pdu.out;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduOutStRdCmd extends PduCmd {
	
	public PduOutStRdCmd() {
		super(PduId, PduDataSize, PduOutStRdCmd.class, PduOutStRdAnsw.class);
		setDefaults();
	}

    private static final long serialVersionUID = -5613379679881692440L;
	
    public static final byte PduId = (byte)0x15;
    public static final int PduDataSize = 0;

	private void setDefaults() {
	}
	
}
