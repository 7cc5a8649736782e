/*
 * Builds the two-byte command PDU with id 0x1f that carries an event number and expects a
 * PduLogRdAnsw.
 */
package it.csystem.android.pess.elios.pdu.log;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduLogRdCmd extends PduCmd {
	
	public PduLogRdCmd(int NumEv) {
		super(PduId, PduDataSize, PduLogRdCmd.class, PduLogRdAnsw.class);

		// NumEv goes out big-endian, so 300 gives bytes 1 and 44; values above 65535 keep only
		// their low 16 bits.
		mData[0]	= (byte)(NumEv / 256);
		mData[1]	= (byte)(NumEv % 256);
		
		setDefaults();
	}

    private static final long serialVersionUID = -5293759708532646916L;

    public static final byte PduId = (byte)0x1f;
    public static final int PduDataSize = 2;
	
	private void setDefaults() {
	}
	
}
