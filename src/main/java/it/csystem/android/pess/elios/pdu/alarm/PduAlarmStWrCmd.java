/*
 * Builds the alarm status write command, whose two data bytes hold one bit per area; callers set
 * bits through setEnaSt and the expected reply is PduAlarmStWrAnsw.
 */
package it.csystem.android.pess.elios.pdu.alarm;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduAlarmStWrCmd extends PduCmd {
	// Size of PDU Data
	public static final int PduDataSize = 2;	
	// PDU ID
	public static final byte PduId = 30;	//0x1E
	
	// Serial version generation
	private static final long serialVersionUID = 2576063134459681625L;


	/**
	 * Base constructor
	 */
	public PduAlarmStWrCmd() {
		super(PduId, PduDataSize, PduAlarmStWrCmd.class, PduAlarmStWrAnsw.class);		
	}
	
	
	//--------------------------------------------------
	// Set data fields
	//--------------------------------------------------
	public boolean setEnaSt(int areaId, boolean set){
		boolean ret = true;
		// The current bytes are read back first so bits set by earlier calls for other areas are
		// kept.
		long val = Util.word_big_endian_eva(
				mData[0], mData[1]);
		if(set)
			val = Util.bit_set(val, areaId);
		else
			val = Util.bit_res(val, areaId);
		// The high byte goes to mData[0] and the low byte to mData[1], so val 0x0104 stores 0x01
		// then 0x04.
		mData[0] = (byte)(val >> 8);
		mData[1] = (byte)(val);
		return ret;
	}
	
}
