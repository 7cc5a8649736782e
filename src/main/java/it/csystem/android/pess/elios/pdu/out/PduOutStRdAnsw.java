/*
 * Reads the answer PDU with id 0x95 that PduOutStRdCmd expects. Output states are bits counted
 * from offset 0 through Util.buf_bit_tst, and RF feedback states are bits of byte 14.
 */
package it.csystem.android.pess.elios.pdu.out;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduOutStRdAnsw extends PduAnsw {

    public PduOutStRdAnsw(byte[] data) {
        super(data, PduId, PduDataSize, PduOutStRdAnsw.class);
    }

    public boolean getOutSt(int id) {
        return Util.buf_bit_tst(mData, 0, id);
    }

	public boolean getOutFeedbackRFSt(int id) {
		// Tests bit id of byte FBK_RF, so id 3 uses mask 0x08.
		byte candidate = mData[FBK_RF];
		int mask = (1 << id);
		return (mask & candidate) > 0;
	}

    private final static int FBK_RF = 12+2;
    
    private static final long serialVersionUID = -4031191197225010057L;

    public static final byte PduId = (byte) 0x95;
    public final static int PduDataSize = -1;
}
