/*
 * Decodes the 144-byte system parameter reply (id 0xBF). It exposes the central's name, taken from
 * a 16-byte label at offset 1, and a language code taken from byte 98.
 */
package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduSystemParamRdAnsw extends PduAnsw
{
    private static final long serialVersionUID = 1807833351184581762L;

    public static final byte PduId = (byte) 0xBF;
    public static final int PduDataSize = 144;

    public PduSystemParamRdAnsw(byte[] data)
    {
        super(data, PduId, PduDataSize, PduSystemParamRdAnsw.class);
    }

    public String getCentralName() {
        return Util.parseLabel(mData, 1, 16);
    }

    public int getCentralLanguage() {
        // The language sits in the high nibble of byte 98, giving 0..15; for example, 0x3A yields
        // 3.
        return (mData[98] & 0xF0) >> 4;
    }
}
