/*
 * Base for answer messages parsed from a byte array whose first byte is a message id and whose
 * remaining bytes are the payload. createNewFromRaw returns null for an empty array or an unknown
 * id. Otherwise it compares the first byte with each known subclass id in a fixed order and builds
 * the first match, so two subclasses sharing an id would resolve to the earlier one. Every
 * subclass must go through the single constructor here, which checks id and length, and the
 * factory discards any answer that constructor marks invalid. getRaw rebuilds the id-plus-payload
 * bytes from the stored payload.
 */
package it.csystem.android.pess.elios.pdu;

import it.csystem.android.pess.elios.pdu.alarm.PduAlarmCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStRdAnsw;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStWrAnsw;
import it.csystem.android.pess.elios.pdu.area.PduAreaCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.code.PduCodeCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduCenLockWrAnsw;
import it.csystem.android.pess.elios.pdu.common.PduCenStRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduCenStWrAnsw;
import it.csystem.android.pess.elios.pdu.common.PduDevListRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduModelRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduRequestCloudConnectAnsw;
import it.csystem.android.pess.elios.pdu.common.PduSystemParamRdAnsw;
import it.csystem.android.pess.elios.pdu.func.PduFuncCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.in.PduInRfCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.in.PduInStRdAnsw;
import it.csystem.android.pess.elios.pdu.in.PduInStWrAnsw;
import it.csystem.android.pess.elios.pdu.in.PduInWireCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.log.PduLogPush;
import it.csystem.android.pess.elios.pdu.log.PduLogRdAnsw;
import it.csystem.android.pess.elios.pdu.out.PduOutRfCfRdAnsw;
import it.csystem.android.pess.elios.pdu.out.PduOutStRdAnsw;
import it.csystem.android.pess.elios.pdu.out.PduOutStWrAnsw;
import it.csystem.android.pess.elios.pdu.out.PduOutWireCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.poll.PduInitAnsw;
import it.csystem.android.pess.elios.pdu.poll.PduPasswordAnsw;
import it.csystem.android.pess.elios.pdu.program.PduProgramCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.program.PduProgramExeWrAnsw;

import java.io.Serializable;

public abstract class PduAnsw implements Serializable 
{		

	private static final long serialVersionUID = -2377078839886579419L;

	/**
	 * Decided once in the constructor; createNewFromRaw turns an answer with this false into null.
	 */
	protected boolean 		mValidFlg   = false;
	protected Class<?>		mPduClass   = null;
	protected byte			mPduId      = 0x00;
	/**
	 * Payload after the id byte; stays null when the input is invalid or holds only the id.
	 */
	protected byte[]		mData	    = null;
	
	
	/**
	 * dataLen gives the expected payload length: a positive value demands exactly that many bytes
	 * after the id, zero skips the length check, and a negative value asks only for the id byte.
	 * Example: dataLen 3 with a 4-byte array whose first byte equals pduId is valid and keeps a
	 * 3-byte copy in mData, while a 5-byte array is invalid. A null array is invalid. With dataLen
	 * 0 the array must still hold at least one byte, because rawData[0] is read next.
	 */
	public PduAnsw(byte[] rawData, byte pduId, int dataLen, Class<?> pduClass)
	{
		this.mPduId		= pduId;
		this.mPduClass 	= pduClass;
		this.mValidFlg	= (rawData != null);
		
		// If data is not NULL
		if(mValidFlg)	
		{
			// Data length check (0 = ignored)
			if(dataLen > 0)
				mValidFlg 	= (rawData.length == dataLen + 1);		
			else if (dataLen < 0)
				mValidFlg 	= (rawData.length >= 1);		
		
			// Pdu Id check
			if(mValidFlg)
				mValidFlg 	= (rawData[0] == pduId);
		
			// Set data if present
			if ((mValidFlg)  && (rawData.length > 1))
			{
				// Create data array
				mData = new byte[rawData.length-1];
				// Copy data
				System.arraycopy(rawData, 1, mData, 0, rawData.length-1);
			}
		}
	}
	
	
	// ----------------------
	// Auto create from raw array data 
	// ----------------------		
	// Return null for empty data, unknown pdu id
	// or invalid pdu (e.g. invalid length for specific pdu)
	public static PduAnsw createNewFromRaw(byte[] rawData)
	{		
		// rawData must be non-null, because its length is read without a check. Each subclass
		// checks the id and length again in its own constructor.
		PduAnsw mNewPdu = null;
		
		// Raw data lenght at least 1 byte
		if (rawData.length > 0)
		{		
			// It has valid pdu id?
			if(rawData[0] == PduAlarmCfgRdAnsw.PduId)
				mNewPdu = new PduAlarmCfgRdAnsw(rawData);
			else if(rawData[0] == PduAlarmStRdAnsw.PduId)
				mNewPdu = new PduAlarmStRdAnsw(rawData);
			else if(rawData[0] == PduAlarmStWrAnsw.PduId)
				mNewPdu = new PduAlarmStWrAnsw(rawData);
			else if(rawData[0] == PduAreaCfgRdAnsw.PduId)
				mNewPdu = new PduAreaCfgRdAnsw(rawData);
			else if(rawData[0] == PduCodeCfgRdAnsw.PduId)
				mNewPdu = new PduCodeCfgRdAnsw(rawData);
			else if(rawData[0] == PduCenStRdAnsw.PduId)
				mNewPdu = new PduCenStRdAnsw(rawData);
			else if(rawData[0] == PduCenStWrAnsw.PduId)
				mNewPdu = new PduCenStWrAnsw(rawData);
			else if(rawData[0] == PduDevListRdAnsw.PduId)
				mNewPdu = new PduDevListRdAnsw(rawData);
			else if(rawData[0] == PduCenLockWrAnsw.PduId)
				mNewPdu = new PduCenLockWrAnsw(rawData);
			else if(rawData[0] == PduModelRdAnsw.PduId)
				mNewPdu = new PduModelRdAnsw(rawData);
			else if(rawData[0] == PduSystemParamRdAnsw.PduId)
				mNewPdu = new PduSystemParamRdAnsw(rawData);
			else if(rawData[0] == PduFuncCfgRdAnsw.PduId)
				mNewPdu = new PduFuncCfgRdAnsw(rawData);
			else if(rawData[0] == PduInRfCfgRdAnsw.PduId)
				mNewPdu = new PduInRfCfgRdAnsw(rawData);
			else if(rawData[0] == PduInStRdAnsw.PduId)
				mNewPdu = new PduInStRdAnsw(rawData);
			else if(rawData[0] == PduInStWrAnsw.PduId)
				mNewPdu = new PduInStWrAnsw(rawData);
			else if(rawData[0] == PduInWireCfgRdAnsw.PduId)
				mNewPdu = new PduInWireCfgRdAnsw(rawData);	
			else if(rawData[0] == PduLogRdAnsw.PduId)
				mNewPdu = new PduLogRdAnsw(rawData);	
			else if(rawData[0] == PduOutStRdAnsw.PduId)
				mNewPdu = new PduOutStRdAnsw(rawData);
			else if(rawData[0] == PduOutStWrAnsw.PduId)
				mNewPdu = new PduOutStWrAnsw(rawData);
			else if(rawData[0] == PduOutWireCfgRdAnsw.PduId)
				mNewPdu = new PduOutWireCfgRdAnsw(rawData);
			else if(rawData[0] == PduOutRfCfRdAnsw.PduId)
				mNewPdu = new PduOutRfCfRdAnsw(rawData);
			else if(rawData[0] == PduInitAnsw.PduId)
				mNewPdu = new PduInitAnsw(rawData);
			else if(rawData[0] == PduPasswordAnsw.PduId)
				mNewPdu = new PduPasswordAnsw(rawData);
			else if(rawData[0] == PduRequestCloudConnectAnsw.PduId)
				mNewPdu = new PduRequestCloudConnectAnsw(rawData);
			else if(rawData[0] == PduProgramCfgRdAnsw.PduId)
				mNewPdu = new PduProgramCfgRdAnsw(rawData);
			else if(rawData[0] == PduProgramExeWrAnsw.PduId)
				mNewPdu = new PduProgramExeWrAnsw(rawData);
			else if(rawData[0] == PduLogPush.PduId)
				mNewPdu = new PduLogPush(rawData);				
		
			// If invalid pdu then set to null
			if(mNewPdu != null)
				if(!mNewPdu.mValidFlg)
					mNewPdu = null;
		}
		
		// Return the new Pdu
		return mNewPdu;
	}

	
	/**
	 * Returns the class token the subclass passed to the constructor.
	 */
	public Class<?> getPduClass()
	{
		return mPduClass;
	}
	
	/**
	 * The output is always 1 plus the payload length in bytes. Example: input {id, 0x10, 0x20}
	 * leaves mData {0x10, 0x20}, and this returns {id, 0x10, 0x20} again, as a new array on each
	 * call.
	 */
	public byte[] getRaw()
	{
		byte[] buffer;
		int dataLen;
		int k = 0;
		
		// Calc len
		dataLen = (mData == null) ? 0 : mData.length;
		
		// New buffer
		buffer = new byte[1 + dataLen];
		
		// Add tag id
		buffer[k++] = mPduId;		
				
		// Add item data if not null
		if (dataLen > 0)		
			System.arraycopy(mData, 0, buffer, k, mData.length);
		
		// Return data
		return buffer;		
	}
	
	
	@Override
	public String toString()
	{
		// %X on a byte prints its unsigned form, so an id of -96 appears as A0; data bytes are
		// masked with 0xFF for the same effect. Example: id 0x05 with data {0xFF} gives "PDU => 05
		// DATA => FF ".
		String sValue = "PDU => " + String.format("%02X ", mPduId);		

		// Data
		if(mData != null)
		{
			sValue += " DATA => ";
			for(int i = 0; i < mData.length; i ++)
				sValue += String.format("%02X ", mData[i] & 0xFF);
		}

		return sValue;	
	}
}
