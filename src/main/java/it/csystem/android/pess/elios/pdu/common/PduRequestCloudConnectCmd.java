/*
 * Builds the 96-byte cloud connect request (id 0x0A), answered by PduRequestCloudConnectAnsw. The
 * payload is three 32-byte fields laid end to end: central id at byte 0, username at byte 32 and
 * password hash at byte 64. The constructor zero-fills the id field through setDefaults; callers
 * then fill the fields through the three setters, in any order.
 */
package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduRequestCloudConnectCmd extends PduCmd
{
    private static final long serialVersionUID = 3321093723953162909L;

    public static final byte PduId = (byte) 0x0A;
    public static final int PduDataSize = 96; //ID + username + password

    public static final int MAX_CENTRAL_ID_LEN = 32;
    public static final int MAX_USERNAME_LEN   = 32;
    public static final int MAX_PASSWORD_LEN   = 32;

    public static final int USERNAME_OFFSET    = MAX_CENTRAL_ID_LEN;
    /**
     * These offsets work out to 32 and 64, so the three 32-byte fields end exactly at PduDataSize
     * 96.
     */
    public static final int PASSWORD_OFFSET    = MAX_CENTRAL_ID_LEN + MAX_USERNAME_LEN;

    public PduRequestCloudConnectCmd()
    {
        super(PduId, PduDataSize, PduRequestCloudConnectCmd.class, PduRequestCloudConnectAnsw.class);

        setDefaults();
    }

    private void setDefaults() {
        setIDCentral("");
    }

    public boolean setIDCentral(String newValue)
    {
        // Only each char's low byte is stored. Input longer than 32 chars is cut off, and shorter
        // input is padded with 0x00; for example, "AB" gives 'A', 'B' and then 30 zero bytes.
        for(int i = 0; i < MAX_CENTRAL_ID_LEN; i++) {
            if(i < newValue.length())
                mData[i] = (byte)newValue.charAt(i);
            else
                mData[i] = (byte) 0x00;
        }
        return true;
    }

    public boolean setUserName(String newValue)
    {
        // Uses the same truncation and padding as setIDCentral, shifted by USERNAME_OFFSET into
        // bytes 32..63.
        for(int i = 0; i < MAX_USERNAME_LEN; i++) {
            if(i < newValue.length())
                mData[i + USERNAME_OFFSET] = (byte)newValue.charAt(i);
            else
                mData[i + USERNAME_OFFSET] = (byte) 0x00;
        }
        return true;
    }

    public boolean setPasswordHash(byte[] newValue)
    {
        boolean ret = false;
        if (newValue != null)
        {
            // Accepts at most 32 bytes. Null or longer input returns false and leaves the buffer
            // as it was.
            if (newValue.length <= MAX_PASSWORD_LEN)
            {
                // Copies only newValue.length bytes, so a hash shorter than 32 bytes leaves the
                // rest of the password field as it was, not zeroed.
                System.arraycopy(newValue, 0, mData, PASSWORD_OFFSET, newValue.length);
                ret = true;
            }
        }
        return ret;
    }
}
