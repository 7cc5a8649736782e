/*
 * Declares one operation that turns a raw byte array into display text.
 */
package it.csystem.android.pess.elios.language;

public interface IPessTranscodeTable
{
	// ---------------------------
	// Transcode bytes
	// ---------------------------		
	public String TranscodeBytes(byte[] rawBytes);	
}
