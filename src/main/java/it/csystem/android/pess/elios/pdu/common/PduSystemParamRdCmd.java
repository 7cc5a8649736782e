/*
 * Builds the request with id 0x3F and an empty payload that asks for system parameters; its reply
 * is decoded as PduSystemParamRdAnsw.
 */
package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduSystemParamRdCmd extends PduCmd
{
    private static final long serialVersionUID = 946213470895816468L;

    public static final byte PduId = (byte)0x3F;
    public static final int PduDataSize = 0;

    public PduSystemParamRdCmd()
    {
        super(PduId, PduDataSize, PduSystemParamRdCmd.class, PduSystemParamRdAnsw.class);
        setDefaults();
    }

    private void setDefaults()
    {
    }
}
