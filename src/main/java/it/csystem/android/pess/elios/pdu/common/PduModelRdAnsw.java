/*
 * Reads model and firmware data from the 22-byte answer. getModel maps byte 19 to a model value,
 * getFirmware turns bytes 16-17 from BCD into a dotted string, and isOutRFEnabled compares that
 * string with 5.0 using Maven version ordering.
 */
package it.csystem.android.pess.elios.pdu.common;

import android.util.Log;

import it.csystem.android.pess.elios.pdu.PduAnsw;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class PduModelRdAnsw extends PduAnsw {
	// Size of PDU Data
	public static final int PduDataSize = 22;
	// PDU ID
	public static final byte PduId = -28;	//0xE4
	
	// Serial version generation
	private static final long serialVersionUID = 6194946156942672429L;


	/**
	 * Base constructor
	 */
	public PduModelRdAnsw(byte[] data) {
		super(data, PduId, PduDataSize, PduModelRdAnsw.class);		
	}


	//--------------------------------------------------
	// Constants definitions
	//--------------------------------------------------
	public static final int PESS_MODEL_BYTE = 20;
	public static final int PESS_FIRMWARE_BYTE = 16;
	public static final int PESS_CENTRALE_TYPE_BYTE = 19;

	private static final DefaultArtifactVersion minRfOutVersion = new DefaultArtifactVersion("5.0");

	//--------------------------------------------------
	// Data Field
	//--------------------------------------------------

	public E_ELIOS_MODEL getModel(){

		E_ELIOS_MODEL ret = E_ELIOS_MODEL.MODEL_UNKNOWN;

		long central = (mData[PESS_CENTRALE_TYPE_BYTE] & 0xFF);
		byte model = mData[PESS_MODEL_BYTE];

		// Only the SOPHIE code yields a known model; every other code is logged as an error and
		// returns MODEL_UNKNOWN.
		if( central == E_PESS_CENTRAL_TYPE.SOPHIE.getValue() ) { // SOPHIE
			ret = E_ELIOS_MODEL.MODEL_SOPHIE;
		}
		else {
			Log.e("PduModelRdAnsw", String.format("CENTRAL TYPE not valid: %d", central));
		}

		return ret;
	}

	public String getFirmware()
	{
		// Each byte gives two digits, so 0x05 and 0x12 produce "05.12", which compares at or above
		// 5.0.
		return
			bcdToString(mData[PESS_FIRMWARE_BYTE]) +
			"." +
			bcdToString(mData[PESS_FIRMWARE_BYTE + 1]);
	}

	public Boolean isOutRFEnabled() {
		return isOutRFEnabled(this.getFirmware());
	}

	public Boolean isOutRFEnabled(String fwmVersion) {
		Boolean ret = false;

		try {
			// If parsing or comparison throws, the exception is swallowed and the result stays
			// false.
			DefaultArtifactVersion checkVers = new DefaultArtifactVersion(fwmVersion);
			ret = (checkVers.compareTo(minRfOutVersion) >= 0);
		} catch(Exception ex) {}

		return ret;
	}

	private static String bcdToString(byte bcd) {
		// A nibble above 9 prints as two digits, so 0xA5 becomes "105".
		return  ""+
				((bcd & 0xF0) >>> 4)+
				(bcd & 0x0F);
	}

	public enum E_ELIOS_MODEL{
		MODEL_UNKNOWN,
		MODEL_ELIOS_8,
		MODEL_ELIOS_16,
		MODEL_ELIOS_40,
		MODEL_ELIOS_80,
		MODEL_ELIOS_160,
		MODEL_SOPHIE
	}
}
