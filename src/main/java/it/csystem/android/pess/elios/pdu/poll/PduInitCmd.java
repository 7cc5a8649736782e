/*
 * Builds the four-byte init command PDU with id 0x01 that expects a PduInitAnsw. Bytes 0–2 hold
 * three event ids, each divided by 100, and byte 3 is the diagnostic flag. setDefaults zeroes all
 * four bytes.
 */
package it.csystem.android.pess.elios.pdu.poll;

import it.csystem.android.pess.elios.pdu.PduCmd;

/**
 * Per PDUs con risposta
 *
 */
public class PduInitCmd extends PduCmd {

	public PduInitCmd() {
		super(PduId, PduDataSize, PduInitCmd.class, PduInitAnsw.class);
		setDefaults();
	}

    private static final long serialVersionUID = -3019809567175515469L;

    public static final byte PduId = (byte)0x01;
    public static final int PduDataSize = 4;
	
	private void setDefaults() {
		setStsGlob(0);
		setStsIn(0);
		setStsOut(0);
		setDiag(false);
	}
	
	public void setStsGlob(int lastStsGlobEvId) {
		int	Value	= lastStsGlobEvId;
		int	ToRet;
		// Divides by 100 and keeps the low 8 bits: 12345 sends 123, while 30000 gives 300 and
		// sends 44.
		Value = Value / 100;
		ToRet = Value & 0xff;
		mData[0] = (byte)ToRet;
	}
	
	public void setDiag(boolean enabled) {
		if (enabled) {
			// Enabled sends 0xff and disabled sends 0; no other value is written.
			mData[3] = (byte)0xff;
		} else {
			mData[3] = 0;
		}
	}
	
	public void setStsIn(int lastStsInEvId) {
		int	Value	= lastStsInEvId;
		int	ToRet;
		Value = Value / 100;
		ToRet = Value & 0xff;
		mData[1] = (byte)ToRet;
	}

	public void setStsOut(int lastStsOutEvId) {
		int	Value	= lastStsOutEvId;
		int	ToRet;
		Value = Value / 100;
		ToRet = Value & 0xff;
		mData[2] = (byte)ToRet;
		
	}
	
}
