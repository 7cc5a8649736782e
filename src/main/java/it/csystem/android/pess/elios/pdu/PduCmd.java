/*
 * Base for command messages sent as an id byte followed by a payload. A subclass passes the id,
 * the payload size, its own class token and the class token of its expected answer, then fills
 * mData. getRaw frames the id plus payload for sending.
 */
package it.csystem.android.pess.elios.pdu;

import java.io.Serializable;

public abstract class PduCmd implements Serializable {

	private static final long serialVersionUID = -9154662127203115435L;

	protected Class<?>		mPduAnswClass   = null;
	protected Class<?>		mPduCmdClass   = null;
	protected byte			mPduId      = 0x00;
	protected byte[]		mData	    = null;
	
	
	public PduCmd(byte pduId, int dataLen, Class<?> pduCmdClass, Class<?> pduAnswClass)
	{
		this.mPduId		= pduId;
		this.mPduCmdClass = pduCmdClass;
		this.mPduAnswClass = pduAnswClass;
	
		// A payload size of zero or less leaves mData null, so getRaw then emits only the id byte;
		// otherwise the array starts zero-filled. Example: dataLen 2 gives a 3-byte getRaw result.
		if (dataLen > 0)
			mData = new byte[dataLen];
	}
	

	public Class<?> getPduClass()
	{
		return this.mPduCmdClass;
	}
	
	public Class<?> getPduAnswClass()
	{
		return this.mPduAnswClass;
	}
	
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
