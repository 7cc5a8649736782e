/*
 * Builds the 12-byte central status write command. Byte 0 carries the status flags, bytes 1-2 the
 * area enable word and bytes 3-4 the function enable word; both words are stored low byte first.
 * The setters change these bytes in place, so their effects accumulate until the command is sent.
 */
package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduCenStWrCmd extends PduCmd {
	// Size of PDU Data
	public static final int PduDataSize = 12;
	// PDU ID
	public static final byte PduId = 17;	//0x11
	
	// Serial version generation
	private static final long serialVersionUID = 1289367544719772710L;


	/**
	 * Base constructor
	 */
	public PduCenStWrCmd() {
		super(PduId, PduDataSize, PduCenStWrCmd.class, PduCenStWrAnsw.class);		
		setDefaults();
	}
	
	
	//--------------------------------------------------
	// Set data repository default
	//--------------------------------------------------
	private void setDefaults(){
	}

	//--------------------------------------------------
	// Set data fields
	//--------------------------------------------------
	//General Status
	public boolean setStatus(byte status){
		boolean ret = true;
		
		// This replaces all of byte 0, including the surveillance bit 0x40, so calling it after
		// setSurvEna discards that setting; the status has to be set first.
		mData[0] = status;
		
		return ret;
	}

	//Areas Enabling Status
	public boolean setAreaEnaSt(int areaId, boolean enable){
		boolean ret = true;

		long areaEna = Util.word_little_endian_eva(mData[1], mData[2]);
		
		if(enable){
			areaEna = Util.bit_set(areaEna, areaId);
		}
		else{
			areaEna = Util.bit_res(areaEna, areaId);
		}

		// The low byte goes to mData[1] and the high byte to mData[2]: areaEna 0x0203 stores 3
		// then 2.
		mData[1] = (byte)(areaEna % 256);
		mData[2] = (byte)(areaEna / 256);
		
		return ret;
	}

	//Functions Enabling Status
	public boolean setFuncEnaSt(int funcId, boolean enable){
		boolean ret = true;

		long funcEna = Util.word_little_endian_eva(mData[3], mData[4]);
		
		if(enable){
			funcEna = Util.bit_set(funcEna, funcId);
		}
		else{
			funcEna = Util.bit_res(funcEna, funcId);
		}

		mData[3] = (byte)(funcEna % 256);
		mData[4] = (byte)(funcEna / 256);
		
		return ret;
	}

	//Survelliance Enabling
	public boolean setSurvEna(boolean enable){
		boolean ret = true;

		if(enable){
			mData[0] |= 0x40;
		}
		else{
			// 0xBF clears only bit 0x40, and the compound assignment narrows back to byte; for
			// example, 0xC1 becomes 0x81.
			mData[0] &= 0xBF;
		}
		
		return ret;
	}
}
