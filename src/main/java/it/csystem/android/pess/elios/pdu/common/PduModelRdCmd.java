/*
 * Builds the two-byte command with id 0x64, whose reply is decoded as PduModelRdAnsw. Its payload
 * is fixed at 0xFF followed by 0x00, and nothing in it can be set.
 */
package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduModelRdCmd extends PduCmd
{
    private static final long serialVersionUID = 615767030399183538L;

    public static final byte PduId = (byte) 0x64;
    public static final int PduDataSize = 2;

    public PduModelRdCmd()
    {
        super(PduId, PduDataSize, PduModelRdCmd.class, PduModelRdAnsw.class);
        mData[0] = (byte) 0xFF;
        mData[1] = (byte) 0x00;
        setDefaults();
    }

    private void setDefaults()
    {
    }
}
