/*
 * Decodes the 28-byte configuration reply (id 0xA3) for one input by fixed offsets: id, validity
 * flag, 16-byte label, a type byte at 18, a configuration byte at 19 and a two-byte area mask at
 * 24..25. Unlike the reply with id 0xD5, it takes the used flag and the alarm type from two
 * different bytes.
 */
package it.csystem.android.pess.elios.pdu.in;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduInWireCfgRdAnsw extends PduAnsw
{
    private static final long serialVersionUID = 3731211695039791934L;

    public static final byte PduId = (byte) 0xA3;
    public static final int PduDataSize = 28;

    private static final int ID_OFFSET          = 0;
    private static final int VALID_OFFSET       = 1;
    private static final int LABEL_OFFSET       = 2;
    private static final int LABEL_LENGTH       = 16;
    private static final int TYPE_OFFSET        = 18;
    private static final int CFG_IN_OFFSET        = 19;
    private static final int AREA_LSB_OFFSET    = 24;
    private static final int AREA_MSB_OFFSET    = 25;
    private static final int Allarme24          = 0x01;




    private static final int  IntrusioneStandard        = 0x00;
    private static final int  Comando                   = 0x02;
    private static final int  IntrusioneVarco           = 0x03;
    private static final int  IntrusionePercorso        = 0x04;
    private static final int  IngressoDomotico          = 0x05;

    public PduInWireCfgRdAnsw(byte[] data)
    {
        super(data, PduId, PduDataSize, PduInWireCfgRdAnsw.class);
    }

    public byte getDataStatus() {
        // Valid only when bits 7..6 of byte 1 read 01; values with the top bit set sign-extend and
        // count as void.
        if(mData[VALID_OFFSET] >> 6 == 1)
            return Config.DATA_STATUS_PRESENT_VALID;
        return Config.DATA_STATUS_VOID;
    }

    public boolean getUsed() {
        // The input counts as used when the low nibble of byte 19 is non-zero; for example, 0x30
        // reads as unused and 0x31 as used.
        return ((mData[CFG_IN_OFFSET] & 0x0f) > 0);
    }

    public boolean isAlarm24() {
        // Matches the whole type byte, so only exactly 0x01 counts, not any value with bit 0 set.
        return (mData[TYPE_OFFSET] == Allarme24);
    }

    public int getId() {
        return mData[ID_OFFSET] & 0x00FF;
    }

    public String getLabel() {
        return Util.parseLabel(mData, LABEL_OFFSET, LABEL_LENGTH);
    }

    public int getAreaInd() {
        boolean posFound = false;

        // Bytes 24 and 25 are passed as the low and high halves of the area mask.
        long areaFlags = Util.word_little_endian_eva(mData[AREA_LSB_OFFSET], mData[AREA_MSB_OFFSET] );

        int pos = 0;

        // Returns the first position 0..15 at which bit_tst reports true, or 16 when no position
        // does.
        do{
            if(Util.bit_tst(areaFlags, pos) == true)
                posFound = true;
            else
                pos++;
        }while(!posFound && pos < 16);

        return pos;
    }
}
