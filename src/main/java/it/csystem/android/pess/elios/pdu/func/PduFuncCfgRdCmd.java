/*
 * Builds the one-byte request (id 0x35) for one function's configuration, answered by
 * PduFuncCfgRdAnsw, with the function id stored in byte 0.
 */
package it.csystem.android.pess.elios.pdu.func;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduFuncCfgRdCmd extends PduCmd
{
    private static final long serialVersionUID = -3132959924864492856L;

    public static final byte PduId = (byte)0x35;
    public static final int PduDataSize = 1;

    public PduFuncCfgRdCmd(int id)
    {
        super(PduId, PduDataSize, PduFuncCfgRdCmd.class, PduFuncCfgRdAnsw.class);
        // Only the low 8 bits of id are sent, so ids 0..255 read back unchanged through getId,
        // while 256 would read back as 0.
        mData[0] = (byte)id;
        setDefaults();
    }

    private void setDefaults()
    {
    }

    public byte getDataStatus() {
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
