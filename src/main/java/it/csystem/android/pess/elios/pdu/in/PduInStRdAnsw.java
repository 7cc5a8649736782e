/*
 * Decodes the 160-byte input status reply (id 0x92). The leading bytes pack two inputs per byte,
 * one per nibble: bits 1..0 hold the state (one of the four IN_ST_ values), bit 2 the memory flag
 * and bit 3 the enable flag. Exclusion flags are read separately, as a bit array that starts at
 * byte 128.
 */
package it.csystem.android.pess.elios.pdu.in;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduInStRdAnsw extends PduAnsw
{
    private static final long serialVersionUID = -3511985822546906557L;

    public static final byte PduId = (byte) 0x92;
    public static final int PduDataSize = 160;

    public static final int IN_ST_RIPOSO_ID       = 0;
    public static final int IN_ST_ALLARME_ID      = 1;
    public static final int IN_ST_SABOTAGGIO_ID   = 2;
    public static final int IN_ST_MASCHERAMENTO_ID = 3;

    public PduInStRdAnsw(byte[] data)
    {
        super(data, PduId, PduDataSize, PduInStRdAnsw.class);
    }

    public int getInSt(int stNum){
        int cst = 0;
        // Input n lives in byte n/2, with even n in the low nibble and odd n in the high one. For
        // example, input 5 reads (mData[2] & 0x30) >> 4.
        if(stNum % 2 == 0)//primo stato per la linea
        {
            cst = mData[(stNum / 2) + 0] & 0x03;
        }
        else//secondo stato
        {
            cst = (mData[(stNum / 2) + 0] & 0x30) >> 4;
        }
        return cst & 0x03;
    }

    public boolean getInMemorySt(int stNum){
        boolean ret = false;
        if(stNum % 2 == 0)//primo stato per la linea
        {
            // The memory flag is bit 0x04 for an even input and bit 0x40 for an odd input, which
            // is the same nibble position.
            ret = ((mData[(stNum / 2) + 0] & 0x04 & 0x00ff) > 0);
        }
        else//secondo stato
        {
            ret = ((mData[(stNum / 2) + 0] & 0x40 & 0x00ff) > 0);
        }
        return ret;
    }

    public boolean getInEnaSt(int stNum){
        boolean ret = false;
        if(stNum % 2 == 0)//primo stato per la linea
        {
            // The enable flag is bit 0x08 for an even input and bit 0x80 for an odd one; the
            // 0x00ff mask keeps the 0x80 test positive despite byte sign extension.
            ret = ((mData[(stNum / 2) + 0] & 0x08 & 0x00ff) > 0);
        }
        else//secondo stato
        {
            ret = ((mData[(stNum / 2) + 0] & 0x80 & 0x00ff) > 0);
        }
        return ret;
    }

    public boolean getInEsclusionSt(int stNum){
        boolean ret = false;

        // Exclusion bits are indexed by input number from byte 128 onward, independently of the
        // nibble-packed area.
        ret =  Util.buf_bit_tst(mData, 128, stNum);

        return ret;
    }

}
