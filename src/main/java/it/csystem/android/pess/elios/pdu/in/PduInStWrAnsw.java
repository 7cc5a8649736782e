/*
 * Represents the reply (id 0x93) that PduInStWrCmd names as its answer; it has an empty payload
 * and no fields to read.
 */
package it.csystem.android.pess.elios.pdu.in;

import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduInStWrAnsw extends PduAnsw
{
    private static final long serialVersionUID = -4031191197225010057L;

    public static final byte PduId = (byte) 0x93;
    public static final int PduDataSize = 0;

    public PduInStWrAnsw(byte[] data)
    {
        super(data, PduId, PduDataSize, PduInStWrAnsw.class);
    }
}
