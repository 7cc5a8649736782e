/*
 * Builds the 32-byte input enable write (id 0x13), answered by PduInStWrAnsw, in which each
 * input's enable flag is one bit indexed from byte 0.
 */
package it.csystem.android.pess.elios.pdu.in;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduInStWrCmd extends PduCmd
{
    private static final long serialVersionUID = -5613379679881692440L;

    public static final byte PduId = (byte)0x13;
    public static final int PduDataSize = 32;

    public PduInStWrCmd()
    {
        super(PduId, PduDataSize, PduInStWrCmd.class, PduInStWrAnsw.class);
    }

    public boolean setInEnaSt(int inNum, boolean enaSt)
    {
        // Replaces mData with whatever buffer the bit helpers return, and reports true in every
        // case.
        if(enaSt)
            mData = Util.buf_bit_set(mData, 0, inNum);
        else
            mData = Util.buf_bit_res(mData, 0, inNum);

        return true;
    }
}
