/*
 * Decodes the 26-byte configuration reply (id 0xD5) for one input by fixed offsets: id, validity
 * flag, 16-byte label, a type byte at 21 and a two-byte area mask at 22..23. The type byte drives
 * both getUsed and isAlarm24, and getAreaInd scans the area mask for its first set position.
 */
package it.csystem.android.pess.elios.pdu.in;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduInRfCfgRdAnsw extends PduAnsw
{
    private static final long serialVersionUID = 3731211695039791934L;

    public static final byte PduId = (byte) 0xD5;
    public static final int PduDataSize = 26;

    private static final int ID_OFFSET = 0;
    private static final int VALID_OFFSET = 1;
    private static final int LABEL_OFFSET = 2;
    private static final int LABEL_LENGTH = 16;
    private static final int TYPE_OFFSET = 21;
    private static final int AREA_LSB_OFFSET = 22;
    private static final int AREA_MSB_OFFSET = 23;
    private static final int Allarme24Mask = 0x02;

    public PduInRfCfgRdAnsw(byte[] data)
    {
        super(data, PduId, PduDataSize, PduInRfCfgRdAnsw.class);
    }

    public byte getDataStatus() {
        // Uses the same validity rule as the other configuration replies: bits 7..6 of byte 1 must
        // read 01.
        if(mData[VALID_OFFSET] >> 6 == 1)
            return Config.DATA_STATUS_PRESENT_VALID;
        return Config.DATA_STATUS_VOID;
    }

    public boolean getUsed() {
        // Any non-zero type byte marks the input as used; isAlarm24 tests bit 0x02 of this same
        // byte.
        return (mData[TYPE_OFFSET] != 0);
    }

    public boolean isAlarm24() {
        return ((mData[TYPE_OFFSET] & Allarme24Mask) > 0);
    }

    public int getId() {
        return mData[ID_OFFSET] & 0x00FF;
    }

    public String getLabel() {
        return Util.parseLabel(mData, LABEL_OFFSET, LABEL_LENGTH);
    }

    public int getAreaInd() {
        boolean posFound = false;

        // Bytes 22 and 23 are passed as the low and high halves of the area mask.
        long areaFlags = Util.word_little_endian_eva(mData[AREA_LSB_OFFSET], mData[AREA_MSB_OFFSET] );

        int pos = 0;

        // Returns the first position 0..15 at which bit_tst reports true, or 16 when no position
        // does, so callers must treat 16 as meaning no area was found.
        do{
            if(Util.bit_tst(areaFlags, pos) == true)
                posFound = true;
            else
                pos++;
        }while(!posFound && pos < 16);

        return pos;
    }
}
