/*
 * Builds the one-byte request that either starts a program by id or aborts the running one with
 * 0xFF; the constructor does not set that byte, only the two setters do.
 */
package it.csystem.android.pess.elios.pdu.program;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduProgramExeWrCmd extends PduCmd {

    public static final byte PduId = (byte) 0x51;
    public static final int PduDataSize = 1;

    public static final int PROCEDURE_ID_BYTE = 0;

    private static final long serialVersionUID = 6657657467465280498L;

    public PduProgramExeWrCmd() {
        super(PduId, PduDataSize, PduProgramExeWrCmd.class, PduProgramExeWrAnsw.class);
    }

    public void SetProgramToExecute(int programId) {
        // The cast keeps only the low 8 bits, so programId 255 yields the same byte as
        // AbortExecutingProgram.
        mData[PROCEDURE_ID_BYTE] = (byte)programId;
    }

    public void AbortExecutingProgram() {
        mData[PROCEDURE_ID_BYTE] = (byte)0xFF;
    }
}
