package it.csystem.android.pess.elios.pdu.poll;

import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduPasswordCmd extends PduCmd {

    public PduPasswordCmd() {
        super(PduId, PduDataSize, PduPasswordCmd.class, PduPasswordAnsw.class);
        setDefaults();
    }

	private static final long serialVersionUID = 2630410573208009292L;
	
    public static final byte PduId = (byte)0x50;
    public static final int PduDataSize = 5;

    public static final int USER_ID_LENGTH = 2;
    public static final int USER_CODE_MIN_LENGTH = USER_ID_LENGTH;
    public static final int PASSWORD_LENGTH = 8;
    public static final int PASSWORD_BYTE = 0;
    /**
     * Eight digits pack two per byte, so the session id sits at byte 4, right after bytes 0 to 3.
     */
    public static final int SESSION_BYTE = PASSWORD_BYTE+(PASSWORD_LENGTH/2);

	private void setDefaults() {
		// The first two digits are the user id, so this default logs in as user 0.
		setPassword("00123456"); // Per default ad User #0
		setSessionId((byte)0);
	}

    public boolean setPassword(String pwd) {
        boolean result = false;
        // Accepts 4 to 8 characters. A null pwd throws on length().
        if (pwd.length() >= 4 && pwd.length() <= PASSWORD_LENGTH) {
            result = true;
            // Padding/Filling con tanti F quanti necessari
            if (pwd.length() < PASSWORD_LENGTH) {
                // Pads after the two-digit user id: "001234" becomes "00FF1234".
                String prepend = pwd.substring(0, USER_ID_LENGTH);
                int nbr = PASSWORD_LENGTH - pwd.length();
                for (int i=0;i<nbr;i++) {
                    prepend += "F";
                }
                pwd = prepend + pwd.substring(USER_ID_LENGTH);
            }
            byte tempByte = 0;
            // Stops at the first invalid character. Bytes packed before it stay written in mData.
            for (int i = 0; result && i<pwd.length(); i++) {
                char ch = pwd.charAt(i);
                // Qualsiasi carattere che non sia una cifra decimale o F non e' valida
                if (!(ch >= '0' && ch <= '9')) {
                    if (ch != 'F') {
                        result = false;
                    }
                }
                if (result) {
                    char result_char = 0x0;
                    if (ch == 'F') {
                        result_char = 0xf;
                    } else {
                        result_char = (char)(ch - '0'); // Conversion to 0x0 - 0x9 value
                    }
                    // High nibble first: "00123456" packs into bytes 0x00, 0x12, 0x34, 0x56.
                    if (i%2 == 0) {
                        // pwd char number even means MS part (high nibble) of the current byte
                        tempByte = (byte)(tempByte + (result_char * 16));
                    } else {
                        // pwd char number odd means LS part (low nibble) of the current byte
                        mData[i/2] = (byte)(tempByte + ((byte)result_char));
                        tempByte = 0; // to prepare for next byte
                    }
                }
            }
        }
        return result;
    }

	public void setSessionId(byte sessionId) {
		mData[SESSION_BYTE] = sessionId;
	}

}
