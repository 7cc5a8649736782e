/*
 * Builds the central lock write command: four data bytes hold an area lock word in bytes 0-1 and a
 * function lock word in bytes 2-3. Each setter changes one bit and leaves the others as they are,
 * so several calls can be chained before the command is sent. Both setters return true in every
 * case.
 */
package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.Util;
import it.csystem.android.pess.elios.pdu.PduCmd;

public class PduCenLockWrCmd extends PduCmd {
	// Size of PDU Data
	public static final int PduDataSize = 4;
	// PDU ID
	public static final byte PduId = 75;	//0x4B
	
	// Serial version generation
	private static final long serialVersionUID = 1289367544719772710L;


	/**
	 * Base constructor
	 */
	public PduCenLockWrCmd() {
		super(PduId, PduDataSize, PduCenLockWrCmd.class, PduCenLockWrAnsw.class);		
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
	//Areas Lock Status
	public boolean setAreaLockSt(int areaId, boolean enable){
		boolean ret = true;

		// The current bytes are read first so that bits set by earlier calls survive.
		long areaLock = Util.word_big_endian_eva(mData[0], mData[1]);
		
		if(enable){
			areaLock = Util.bit_set(areaLock, areaId);
		}
		else{
			areaLock = Util.bit_res(areaLock, areaId);
		}

		// Dividing by 256 puts the high byte first: areaLock 261 (0x0105) stores 1 in mData[0] and
		// 5 in mData[1].
		mData[0] = (byte)(areaLock / 256);
		mData[1] = (byte)(areaLock);
		
		return ret;
	}

	//Functions Lock Status
	public boolean setFuncLockSt(int funcId, boolean enable){
		boolean ret = true;

		long funcLock = Util.word_big_endian_eva(mData[2], mData[3]);
		
		if(enable){
			funcLock = Util.bit_set(funcLock, funcId);
		}
		else{
			funcLock = Util.bit_res(funcLock, funcId);
		}

		// The layout is the same as the area word, applied to bytes 2 and 3.
		mData[2] = (byte)(funcLock / 256);
		mData[3] = (byte)(funcLock);
		
		return ret;
	}
}
