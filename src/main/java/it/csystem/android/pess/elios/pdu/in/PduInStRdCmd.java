/*
 * Builds the input status request with id 0x12 and an empty payload, answered by PduInStRdAnsw.
 */
package it.csystem.android.pess.elios.pdu.in;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduInStRdCmd extends PduCmd
{
    private static final long serialVersionUID = 2576063134459681625L;

    public static final byte PduId = (byte)0x12;
    public static final int PduDataSize = 0;

    public PduInStRdCmd()
    {
        super(PduId, PduDataSize, PduInStRdCmd.class, PduInStRdAnsw.class);
        setDefaults();
    }

    private void setDefaults()
    {
    }
}
