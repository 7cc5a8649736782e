package it.csystem.android.pess.elios.pdu.alarm;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduAnsw;

/**
 * Class defining a PDU Alarm_Status_Read Answer
 */
public class PduAlarmStRdAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 2;
	// PDU ID
	public static final byte PduId = -99;	//0x9D
	
	// Serial version generation
	private static final long serialVersionUID = -3511985822546906557L;


	/**
	 * Base constructor
	 */
	public PduAlarmStRdAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduAlarmStRdAnsw.class);		
	}

	//--------------------------------------------------
	// Data Readings
	//--------------------------------------------------	
	public boolean getEnaSt(int areaId){
		// Bytes 0 and 1 hold 16 bits, so only areaId 0 to 15 can match a stored bit.
		return Util.bit_tst(Util.word_big_endian_eva(
				mData[0], mData[1]), areaId);
		
	}
}
