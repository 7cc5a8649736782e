/*
 * Reads the single status byte the device returns after a program execute or abort request.
 */
package it.csystem.android.pess.elios.pdu.program;

import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduProgramExeWrAnsw extends PduAnsw {

    public static final byte PduId = (byte) 0xD1;
    public static final int PduDataSize = 1;

    public static final int RESPONSE_BYTE = 0;

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_KO_PASSWORD_NOT_ENABLED = 1;
    public static final int RESPONSE_KO_PROGRAM_NOT_ABORTABLE = 2;

    private static final long serialVersionUID = 1101699221670543430L;

    public PduProgramExeWrAnsw(byte[] data) {
        super(data, PduId, PduDataSize, PduProgramExeWrAnsw.class);
    }

    public int getResponseStatus() {
        // The byte is not masked, so values range from -128 to 127; compare them with RESPONSE_OK
        // and the two failure codes.
        return mData[RESPONSE_BYTE];
    }
}
