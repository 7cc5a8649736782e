/*
 * Builds a write command with the same id 0x14 and the same answer type as PduOutStWrCmd, but with
 * a 21-byte payload. setOutSt sets or clears one bit of that payload.
 */
package it.csystem.android.pess.elios.pdu.out;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduOutStWrCmdV2 extends PduCmd {
	
	public PduOutStWrCmdV2() {
		super(PduId, PduDataSize, PduOutStWrCmdV2.class, PduOutStWrAnsw.class);
	}

    /**
     * Always returns true. mData takes whatever Util returns for the bit at id, counted from
     * offset 0.
     */
    public boolean setOutSt(int id, boolean value) {
        boolean result = true;
        if (value) {
            mData = Util.buf_bit_set(mData, 0, id);
        } else {
            mData = Util.buf_bit_res(mData, 0, id);
        }
        return result;
    }

    private static final long serialVersionUID = -5613379679881692440L;

    public static final byte PduId = (byte)0x14;
    public static final int PduDataSize = 21;
	
}
