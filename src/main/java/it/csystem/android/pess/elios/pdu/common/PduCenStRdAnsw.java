/*
 * Decodes the 19-byte central status answer. Bytes 0 and 11 each carry eight single-bit flags,
 * read by mask. Pairs of bytes form 16-bit per-area or per-function words that are tested one bit
 * at a time, and byte 18 holds the running program. getPduRawData returns a copy of the whole
 * block.
 */
package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduCenStRdAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 19;
	// PDU ID
	public static final byte PduId = -112;	//0x90
	
	// Serial version generation
	private static final long serialVersionUID = 8165063338713167672L;


	/**
	 * Base constructor
	 */
	public PduCenStRdAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduCenStRdAnsw.class);		
	}

	
	//--------------------------------------------------
	// Constant definitions
	//--------------------------------------------------
	private static final int STATUS = 0;
	/**
	 * A two-byte word occupies its offset and the next one, so ALARM_24_STATUS spans 9-10, STS_EXT
	 * is the single byte 11 and ALARM_24_ENABLE_STATUS starts at 12.
	 */
	private static final int AREE = 1;
	private static final int FUNZ = 3;	
	private static final int MEM_ALARM = 5;	
	private static final int INS_READY = 7;
	private static final int STS_EXT = 11;
	private static final int ALARM_24_STATUS = 9;
	private static final int ALARM_24_ENABLE_STATUS = 12;
	private static final int LOCK_AREE = 14;
	private static final int LOCK_FUNZ = 16;
	private static final int PROGRAM = 18;

	//--------------------------------------------------
	// Data Readings
	//--------------------------------------------------
	public byte[] getPduRawData(){
		byte[] res = new byte[PduCenStRdAnsw.PduDataSize];
		// The data is copied into a fresh array so callers can change the result without altering
		// this answer's mData.
		System.arraycopy(this.mData, 0, res, 0, PduCenStRdAnsw.PduDataSize);
		return res;
	}
	
	public byte getState(){
		return mData[STATUS];
	}
	
	public boolean getAnomPow(){
		// This is bit 0x01 of the status byte; the getters below test 0x02 through 0x80 in turn,
		// and 0x40 is the surveillance bit that PduCenStWrCmd.setSurvEna writes.
		return ((mData[STATUS] & 0xFF) & 0x01 ) > 0;
	}
	
	public boolean getAnomBat(){
		return ((mData[STATUS] & 0xFF) & 0x02 ) > 0;
	}
	
	public boolean getAnomTamper(){
		return ((mData[STATUS] & 0xFF) & 0x04 ) > 0;
	}

	public boolean getAnomWireDis(){
		return ((mData[STATUS] & 0xFF) & 0x08 ) > 0;
	}

	public boolean getAnomGsm(){
		return ((mData[STATUS] & 0xFF) & 0x10 ) > 0;
	}

	public boolean getAnomPstn(){
		return ((mData[STATUS] & 0xFF) & 0x20 ) > 0;
	}

	public boolean getSurvEna(){
		return ((mData[STATUS] & 0xFF) & 0x40 ) > 0;
	}
	
	public boolean getAnomMaint(){
		return ((mData[STATUS] & 0xFF) & 0x80 ) > 0;
	}

	public boolean getAreaEnaSt(int areaId){
		// The enable, ready and 24-hour alarm words are read little-endian, matching how
		// PduCenStWrCmd writes them, while both lock words are read big-endian, matching
		// PduCenLockWrCmd; keep each pairing when moving fields.
		return Util.bit_tst(Util.word_little_endian_eva(
				mData[AREE], mData[AREE+1]), areaId);
		
	}
	
	public boolean getAreaLockSt(int areaId){
		return Util.bit_tst(Util.word_big_endian_eva(
				mData[LOCK_AREE], mData[LOCK_AREE+1]), areaId);
	}
	
	public boolean getAreaInsReadySt(int areaId){
		// The test is inverted: a set bit in this word means the area is not ready, so the method
		// returns false for it.
		return !Util.bit_tst(Util.word_little_endian_eva(
				mData[INS_READY], mData[INS_READY+1]), areaId);
	}
	
	public boolean getFuncEnaSt(int funcId){
		return Util.bit_tst(Util.word_little_endian_eva(
				mData[FUNZ], mData[FUNZ+1]), funcId);
	}
	
	public boolean getFuncLockSt(int funcId){
		return Util.bit_tst(Util.word_big_endian_eva(
				mData[LOCK_FUNZ], mData[LOCK_FUNZ+1]), funcId);
	}
	
	public boolean getAlarmAlarmSt(int areaId){
		return Util.bit_tst(Util.word_little_endian_eva(
				mData[ALARM_24_STATUS], mData[ALARM_24_STATUS+1]), areaId);
	}
	
	public boolean getAlarmAlarm24Enable(int areaId){
		return Util.bit_tst(Util.word_little_endian_eva(
				mData[ALARM_24_ENABLE_STATUS], mData[ALARM_24_ENABLE_STATUS+1]), areaId);
	}
	
	public int getRunningProgram(){
		// The raw byte is sign-extended to int, so values of 0x80 and above come back negative.
		return mData[PROGRAM];
	}

	public byte getAnomData11(){
		return mData[STS_EXT];
	}
	
	public boolean getAnomSirFuse(){
		return ((mData[STS_EXT] & 0xFF) & 0x01 ) > 0;
	}

	public boolean getAnomBatInefficient(){
		return ((mData[STS_EXT] & 0xFF) & 0x02 ) > 0;
	}
	
	public boolean getAnomRf(){
		return ((mData[STS_EXT] & 0xFF) & 0x04 ) > 0;
	}
	
	public boolean getAnomRs485(){
		return ((mData[STS_EXT] & 0xFF) & 0x08 ) > 0;
	}
	
	public boolean getAnomTelegest(){
		return ((mData[STS_EXT] & 0xFF) & 0x10 ) > 0;
	}

	public boolean getAnomDateTime(){
		return ((mData[STS_EXT] & 0xFF) & 0x20 ) > 0;	
	}

	public boolean getAnomSen(){
		return ((mData[STS_EXT] & 0xFF) & 0x40 ) > 0;	
	}

	public boolean getAnomOverload(){
		return ((mData[STS_EXT] & 0xFF) & 0x80 ) > 0;
	}
}
