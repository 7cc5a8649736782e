package it.csystem.android.pess.elios.pdu.poll;

import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduInitAnsw extends PduAnsw {

    public PduInitAnsw(byte[] data) {
        super(data, PduId, PduDataSize, PduInitAnsw.class);
    }

    /**
     * All flags come from byte 0, one bit each. Bit 0x04 is not read here.
     */
    public boolean getFlagPassword() {
        boolean result = (byte)((byte)((byte)mData[0] & 0x40)) == 0x40 ? true : false;
        return result;
    }

    public boolean getFlagLcdEna() {
        boolean result = (byte)((byte)((byte)mData[0] & 0x20)) == 0x20 ? true : false;
        return result;
    }

    public boolean getFlagProgDeny() {
        boolean result = (byte)((byte)((byte)mData[0] & 0x10)) == 0x10 ? true : false;
        return result;
    }

    public boolean getFlagReincludeIn() {
        boolean result = (byte)((byte)((byte)mData[0] & 0x08)) == 0x08 ? true : false;
        return result;
    }

    public boolean getFlagPowOffConfirmation() {
        boolean result = (byte)((byte)((byte)mData[0] & 0x02)) == 0x02 ? true : false;
        return result;
    }

    public boolean getFlagLegal() {
        boolean result = (byte)((byte)((byte)mData[0] & 0x01)) == 0x01 ? true : false;
        return result;
    }

    public boolean getFlagPstnCallBack() {
        // The constant needs the byte cast. The masked value is -128, so comparing it with int
        // 0x80 (128) would always be false.
        boolean result = (byte)((byte)((byte)mData[0] & 0x80)) == (byte)0x80 ? true : false;
        return result;
    }

    private static final long serialVersionUID = 1924759584440810785L;

    public static final byte PduId = (byte)0x81;
    public static final int PduDataSize = 1;
}
