/*
 * Decodes the 23-byte answer PDU with id 0xa5 that PduOutWireCfgRdCmd requests. Byte 0 is the id,
 * byte 1 the data status, bytes 2–17 the label, the low nibble of byte 20 the used flag, and byte
 * 22 the group id.
 */
package it.csystem.android.pess.elios.pdu.out;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduOutWireCfgRdAnsw extends PduAnsw {

    public PduOutWireCfgRdAnsw(byte[] data) {
        super(data, PduId, PduDataSize, PduOutWireCfgRdAnsw.class);
    }

    public byte getDataStatus() {
        // Valid only when the top two bits of byte 1 are 01, as with 0x40; 0xC0 shifts to -1 and
        // gives void.
        return ((byte) ((mData[1] >> 6)) == 1) ? Config.DATA_STATUS_PRESENT_VALID : Config.DATA_STATUS_VOID;
    }

    public boolean getUsed() {
        // Any set bit in the low nibble of byte 20 marks it used, so 0x30 counts as unused.
        return (mData[20] & 0x0f) > 0;
    }

    public int getId() {
        return mData[0] & 0xff;
    }


    public String getLabel() {
        return Util.parseLabel(mData, 2, 16);
    }

    public int getGroupID() {
        // Not masked, so bytes above 0x7f come back negative.
        return mData[22];
    }

    private static final long serialVersionUID = 7180657179699511613L;

    public static final byte PduId = (byte) 0xa5;
    public static final int PduDataSize = 23;

}
