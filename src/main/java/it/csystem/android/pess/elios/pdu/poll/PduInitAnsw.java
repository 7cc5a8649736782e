/*
 * Decodes the one-byte answer PDU with id 0x81 to PduInitCmd; each getter tests one bit of byte 0
 * and returns it as a boolean.
 */
package it.csystem.android.pess.elios.pdu.poll;

import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduInitAnsw extends PduAnsw {

    public PduInitAnsw(byte[] data) {
        super(data, PduId, PduDataSize, PduInitAnsw.class);
    }

    public boolean getFlagPassword() {
        return (byte)(mData[0] & 0x40) == 0x40;
    }

    public boolean getFlagLcdEna() {
        return (byte)(mData[0] & 0x20) == 0x20;
    }

    public boolean getFlagProgDeny() {
        return (byte)(mData[0] & 0x10) == 0x10;
    }

    public boolean getFlagReincludeIn() {
        return (byte)(mData[0] & 0x08) == 0x08;
    }

    public boolean getFlagPowOffConfirmation() {
        return (byte)(mData[0] & 0x02) == 0x02;
    }

    public boolean getFlagLegal() {
        return (byte)(mData[0] & 0x01) == 0x01;
    }

    public boolean getFlagPstnCallBack() {
        // Masking 0x80 and casting to byte gives -128, so the constant is cast as well; a plain
        // 0x80, which is 128, would never match.
        return (byte)(mData[0] & 0x80) == (byte)0x80;
    }

    private static final long serialVersionUID = 1924759584440810785L;

    public static final byte PduId = (byte)0x81;
    public static final int PduDataSize = 1;
}
