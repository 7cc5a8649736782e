/*
 * Decodes the 27-byte function configuration reply (id 0xB5). Byte 0 is the function id, byte 1
 * carries the validity flag, and bytes 2..17 hold the label.
 */
package it.csystem.android.pess.elios.pdu.func;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduFuncCfgRdAnsw extends PduAnsw
{
    private static final long serialVersionUID = 4861509688015526916L;

    public static final byte PduId = (byte) 0xB5;
    public static final int PduDataSize = 27;

    public PduFuncCfgRdAnsw(byte[] data)
    {
        super(data, PduId, PduDataSize, PduFuncCfgRdAnsw.class);
    }

    public byte getDataStatus() {
        // The entry is valid only when bits 7..6 of byte 1 read 01, as in 0x40 or 0x7F. A byte
        // such as 0xC0 sign-extends, shifts to -1 and counts as void.
        if(mData[1] >> 6 == 1)
            return Config.DATA_STATUS_PRESENT_VALID;
        return Config.DATA_STATUS_VOID;
    }

    public int getId() {
        return mData[0] & 0x00FF;
    }

    public String getLabel() {
        return Util.parseLabel(mData, 2, 16);
    }
}
