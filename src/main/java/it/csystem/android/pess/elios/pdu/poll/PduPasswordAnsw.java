/*
 * Wraps the one-byte answer PDU with id 0xD0 that PduPasswordCmd expects.
 */
package it.csystem.android.pess.elios.pdu.poll;

import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduPasswordAnsw extends PduAnsw {

    public PduPasswordAnsw(byte[] data) {
        super(data, PduId, PduDataSize, PduPasswordAnsw.class);
    }

    public boolean getAuthGranted() {
        // Granted only when byte 0 is 0 or 1; any other value, such as 2, gives false.
        return (mData[0] == 0) || (mData[0] == 1);
    }

	private static final long serialVersionUID = -410205381490671852L;

	public static final byte PduId = (byte)0xD0;
    public static final int PduDataSize = 1;

}
