/*
 * Wraps the answer PDU with id 0x9f that PduLogRdCmd names as its reply, passing -1 as its data
 * size to PduAnsw. getLabel parses the whole payload as a terminated label, and isValidEvent
 * checks the raw bytes.
 */
package it.csystem.android.pess.elios.pdu.log;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduLogRdAnsw extends PduAnsw {

    private static final long serialVersionUID = 3731211695039791934L;

    public PduLogRdAnsw(byte[] data) {
        super(data, PduId, PduDataSize, PduLogRdAnsw.class);
    }

    public static final byte PduId = (byte)0x9f;
    public static final int PduDataSize = -1;

    public String getLabel() {
        return Util.parseLabelWithTerminator(mData, 0, mData.length);
    }

    /**
     * Scans each payload byte and stops with false at the first zero; null or empty data also
     * gives false, so {0x41, 0x00} is not valid.
     */
    public boolean isValidEvent() {
        boolean result = false;
        if (mData != null && mData.length > 0) {
            result = true;
            for (int i = 0; i < mData.length; i++) {
                if (mData[i] == 0) {
                    // Se viene trovato il terminator allora non e' valido
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
