/*
 * Builds the one-byte request for one program's configuration and names PduProgramCfgRdAnsw as the
 * reply type expected back.
 */
package it.csystem.android.pess.elios.pdu.program;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduProgramCfgRdCmd extends PduCmd {

    public static final byte PduId = (byte) 0x5D;
    public static final int PduDataSize = 1;

    private static final long serialVersionUID = -4884431105729535368L;

    public PduProgramCfgRdCmd(int id) {
        super(PduId, PduDataSize, PduProgramCfgRdCmd.class, PduProgramCfgRdAnsw.class);
        // Only the low 8 bits of id are kept, so 256 is sent as 0.
        mData[0] = (byte)id;
        setDefaults();
    }

    private void setDefaults() {
    }
}
