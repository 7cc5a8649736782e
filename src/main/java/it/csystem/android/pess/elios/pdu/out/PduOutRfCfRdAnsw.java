/*
 * Decodes the 48-byte answer PDU with id 0xef that PduOutRfCfRdCmd requests, reading two channels,
 * A and B, from fixed offsets in mData. Byte 0 is the id and byte 1 the data status; the labels
 * sit at bytes 2–17 and 18–33 and the group ids at 43 and 44. Each used flag combines byte 45 with
 * byte 46 or byte 47.
 */
package it.csystem.android.pess.elios.pdu.out;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduOutRfCfRdAnsw extends PduAnsw {
	
	public PduOutRfCfRdAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduOutRfCfRdAnsw.class);
	}
	
	public byte getDataStatus() {
		// The signed byte is shifted right by 6, so only a top-two-bit pattern of 01 yields 1:
		// 0x40 gives valid, while 0xC0 shifts to -1 and gives void.
		return ((byte)((mData[1] >> 6)) == 1) ? Config.DATA_STATUS_PRESENT_VALID : Config.DATA_STATUS_VOID;
	}
	
	public boolean getUsed_A() {
		// Needs bit 7 set in both byte 45 and byte 46; bit 7 of byte 45 is shared with getUsed_B.
		return (((byte)(mData[45] >> 7) & 1) == 1) && ((byte)(mData[46] >> 7) & 1) == 1;
	}

	public boolean getUsed_B() {
		return (((byte)(mData[45] >> 7) & 1) == 1) && ((byte)(mData[47] >> 7) & 1) == 1;
	}

	public int getId() {
		return mData[0] & 0xff;
	}
	
	public String getLabel_A() {
		return Util.parseLabel(mData, 2, 16);
	}

    public String getLabel_B() {
        return Util.parseLabel(mData, 18, 16);
    }

    public int getGroupID_A() {
        // Not masked, so a byte above 0x7f comes back negative.
        return mData[43];
    }

    public int getGroupID_B() {
        return mData[44];
    }

    private static final long serialVersionUID = 7180657179699511613L;

    public static final byte PduId = (byte)0xef;
    public static final int PduDataSize = 48;
	
}
