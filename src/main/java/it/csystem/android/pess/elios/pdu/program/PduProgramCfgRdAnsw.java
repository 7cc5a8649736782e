/*
 * Decodes the 83-byte answer to a program configuration read. Each getter reads a fixed offset of
 * the inherited mData buffer, so the constants below are the byte layout and must match what the
 * device sends. The id is at 0 and a validity flag byte at 1. A 16-byte label runs from 2 to 17,
 * and the flag byte is at 82, the last one.
 */
package it.csystem.android.pess.elios.pdu.program;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduProgramCfgRdAnsw extends PduAnsw {

    public static final byte PduId = (byte) 0xDD;
    public static final int PduDataSize = 83;

    public static final int PROGRAM_ID_BYTE = 0;
    public static final int PROGRAM_VALID_FLAG = 1;
    public static final int PROGRAM_VALID_DATA_BIT = 6;
    public static final int PROGRAM_LABEL_BYTE = 2;
    public static final int PROGRAM_LABEL_LENGTH = 16;

    public static final int PROGRAM_FLAG_BYTE = 82;
    public static final int PROGRAM_FLAG_USED_BIT = 0;
    public static final int PROGRAM_FLAG_AUTH_EXE_BIT = 1;
    public static final int PROGRAM_FLAG_CAN_ABORT_BIT = 2;
    public static final int PROGRAM_FLAG_AUTH_ABORD_BIT = 3;

    private static final long serialVersionUID = -5155211106238012317L;

    public PduProgramCfgRdAnsw(byte[] data) {
        super(data, PduId, PduDataSize, PduProgramCfgRdAnsw.class);
    }

    public byte getDataStatus() {
        // Only bit 6 of byte 1 decides validity; the other bits of that byte are ignored here.
        if(Util.bit_tst(mData[PROGRAM_VALID_FLAG], PROGRAM_VALID_DATA_BIT)) {
            return Config.DATA_STATUS_PRESENT_VALID;
        } else {
            return Config.DATA_STATUS_VOID;
        }
    }

    public boolean getUsed() {
        return Util.bit_tst(mData[PROGRAM_FLAG_BYTE], PROGRAM_FLAG_USED_BIT);
    }

    public int getId() {
        // Masking makes the id unsigned, so a raw byte 0xFF reads as 255 rather than -1.
        return mData[PROGRAM_ID_BYTE] & 0xFF;
    }

    public String getLabel() {
        return Util.parseLabel(mData, PROGRAM_LABEL_BYTE, PROGRAM_LABEL_LENGTH);
    }

    public boolean getCanAbort() {
        return Util.bit_tst(mData[PROGRAM_FLAG_BYTE], PROGRAM_FLAG_CAN_ABORT_BIT);
    }
}
