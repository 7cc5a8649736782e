/*
 * Builds the one-byte request (id 0x55) for one input's configuration, placing the low 8 bits of
 * the id in byte 0; the reply is decoded as PduInRfCfgRdAnsw.
 */
package it.csystem.android.pess.elios.pdu.in;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduInRfCfgRdCmd extends PduCmd
{
    private static final long serialVersionUID = -5293759708532646916L;

    public static final byte PduId = (byte)0x55;
    public static final int PduDataSize = 1;

    public PduInRfCfgRdCmd(int id)
    {
        super(PduId, PduDataSize, PduInRfCfgRdCmd.class, PduInRfCfgRdAnsw.class);
        mData[0] = (byte)id;
        setDefaults();
    }

    private void setDefaults()
    {
    }
}
