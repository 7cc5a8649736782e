/*
 * Groups language ids and supplies the transcoding used to turn device bytes into text.
 * IsASCIILanguage classifies an id. CreateTranscodeTable builds a table object for an id.
 * TranscodeBytes applies whatever table the current profile's central state holds, and uses
 * default decoding when none is set.
 */
package it.csystem.android.pess.elios.language;

import android.util.Log;

import it.csystem.android.pess.elios.VarStorage;

public class PessLanguage
{
	// ----------------------------------
	// Const values
	// ----------------------------------
	private static final int ITALIAN = 0x00;
	private static final int ENGLISH = 0x01;
	private static final int FRENCH = 0x02;
	private static final int SPANISH = 0x03;
	private static final int GREEK = 0x04;


	// ---------------------------------------
	// Check if ascii/latin language or not
	// ---------------------------------------
	public static Boolean IsASCIILanguage(int iLangId)
	{
		Boolean bResult = false;
		
		if (iLangId == ITALIAN || iLangId == ENGLISH ||	iLangId == FRENCH || iLangId == SPANISH)		
			bResult = true;
						
		return bResult;
	}

	
	// ----------------------------------
	// Create a transcode table for special languages
	// ----------------------------------
	public static IPessTranscodeTable CreateTranscodeTable(int iLangId)
	{
		IPessTranscodeTable mTranscodeTable = null;
		
		switch (iLangId)
		{
			case GREEK:
				mTranscodeTable = new PessGreekTranscode();
				break;
				
			default:
				Log.i("PessLanguage", "Transcode table not implemented for language id: " + iLangId + ". Use Greek table as default");
				mTranscodeTable = new PessGreekTranscode();
				break;
		}
		
		return mTranscodeTable;
	}

	// -------------------------------------------------------------
	// Transcode with the defined language (from current central state)
	// -------------------------------------------------------------
	public static String TranscodeBytes(byte[] rawBytes)
	{
		String sTranscodedString = null;
		
		// Each link of this chain is dereferenced without a check, so the profile list, a current
		// profile and its central state must exist before this call; only the table itself may be
		// null.
		IPessTranscodeTable mTranscodeTable = VarStorage.profileList.getCurrentProfile().getCenState().getTranscodeTable();
		if(mTranscodeTable != null)
		{
			sTranscodedString = mTranscodeTable.TranscodeBytes(rawBytes);
		}
		else
		{
			// With no table set, the bytes go through the platform default charset.
			sTranscodedString = new String(rawBytes);
		}
		
		return sTranscodedString;	
	}

}
