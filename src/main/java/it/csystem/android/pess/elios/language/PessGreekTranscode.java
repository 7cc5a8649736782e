/*
 * Converts raw bytes into a string using a fixed map from single byte values to offsets, which are
 * added to a base character. The constructor fills the map once. TranscodeBytes then walks the
 * input byte by byte: a mapped byte becomes base plus offset, and any other byte becomes a char
 * with the byte's own value. The map and base are instance state kept across serialization, and
 * nothing here changes them after construction.
 */
package it.csystem.android.pess.elios.language;

import java.io.Serializable;
import java.util.HashMap;

public class PessGreekTranscode implements IPessTranscodeTable, Serializable
{
	private static final long serialVersionUID = 5536197673923110101L;
	
	// ---------------------------
	// Fields
	// ---------------------------		
	private HashMap<Character, Character> m_hashTranscodeTable;	
	/**
	 * Every stored offset is below 0x100, so each mapped byte comes out as a char between 0x300
	 * and 0x3FF.
	 */
	private char m_startIntervalChar;
	

	// ---------------------------
	// Constructor
	// ---------------------------
	public PessGreekTranscode()
	{
		m_startIntervalChar = (char) 0x300;
        m_hashTranscodeTable = new HashMap<Character, Character>();
        
        // Example: byte 0x41 maps to 0x91, so TranscodeBytes emits char 0x300 + 0x91 = 0x391. A
        // byte such as 0x43 has no entry and comes out as char 0x43.
        m_hashTranscodeTable.put((char) 0x41, (char) 0x91);
        m_hashTranscodeTable.put((char) 0x42, (char) 0x92);
        // Keys above 0x7F, like 0xD4, arrive as negative Java bytes (-44 here). They match only
        // because TranscodeBytes masks them with 0xFF first.
        m_hashTranscodeTable.put((char) 0xD4, (char) 0x93);
       	m_hashTranscodeTable.put((char) 0xD5, (char) 0x94);
       	m_hashTranscodeTable.put((char) 0x45, (char) 0x95);        	
       	m_hashTranscodeTable.put((char) 0x5A, (char) 0x96);
       	m_hashTranscodeTable.put((char) 0x48, (char) 0x97);
       	m_hashTranscodeTable.put((char) 0xD6, (char) 0x98);
       	m_hashTranscodeTable.put((char) 0x49, (char) 0x99);        	
       	m_hashTranscodeTable.put((char) 0x4B, (char) 0x9A);
       	m_hashTranscodeTable.put((char) 0xD7, (char) 0x9B);
       	m_hashTranscodeTable.put((char) 0x4D, (char) 0x9C);      	
       	m_hashTranscodeTable.put((char) 0x4E, (char) 0x9D);
       	m_hashTranscodeTable.put((char) 0xD8, (char) 0x9E);
       	m_hashTranscodeTable.put((char) 0x4F, (char) 0x9F);
       	
       	m_hashTranscodeTable.put((char) 0xD9, (char) 0xA0);
       	m_hashTranscodeTable.put((char) 0x50, (char) 0xA1);
       	m_hashTranscodeTable.put((char) 0xDA, (char) 0xA3);
       	m_hashTranscodeTable.put((char) 0x54, (char) 0xA4);
       	m_hashTranscodeTable.put((char) 0x59, (char) 0xA5);
       	m_hashTranscodeTable.put((char) 0xDC, (char) 0xA6);
       	m_hashTranscodeTable.put((char) 0x58, (char) 0xA7);        	
       	m_hashTranscodeTable.put((char) 0xDD, (char) 0xA8);
       	m_hashTranscodeTable.put((char) 0xDE, (char) 0xA9);
       	m_hashTranscodeTable.put((char) 0xDF, (char) 0xB1);
       	m_hashTranscodeTable.put((char) 0xE0, (char) 0xB2);
       	m_hashTranscodeTable.put((char) 0xE1, (char) 0xB3);
       	m_hashTranscodeTable.put((char) 0xE2, (char) 0xB4);
       	m_hashTranscodeTable.put((char) 0xE3, (char) 0xB5);        	
       	m_hashTranscodeTable.put((char) 0xE4, (char) 0xB6);
       	m_hashTranscodeTable.put((char) 0xE5, (char) 0xB7);
       	m_hashTranscodeTable.put((char) 0xE6, (char) 0xB8);        	
       	
       	m_hashTranscodeTable.put((char) 0xE7, (char) 0xB9);
       	m_hashTranscodeTable.put((char) 0xE8, (char) 0xBA);
       	m_hashTranscodeTable.put((char) 0xE9, (char) 0xBB); 
       	m_hashTranscodeTable.put((char) 0xEA, (char) 0xBC);
       	m_hashTranscodeTable.put((char) 0xEB, (char) 0xBD);
       	m_hashTranscodeTable.put((char) 0xEC, (char) 0xBE);
       	m_hashTranscodeTable.put((char) 0x6F, (char) 0xBF);
       	m_hashTranscodeTable.put((char) 0xED, (char) 0xC0);         		
       	m_hashTranscodeTable.put((char) 0xEE, (char) 0xC1);
       	m_hashTranscodeTable.put((char) 0x73, (char) 0xC2);
       	m_hashTranscodeTable.put((char) 0xEF, (char) 0xC3); 
       	m_hashTranscodeTable.put((char) 0xF0, (char) 0xC4);
       	m_hashTranscodeTable.put((char) 0xF1, (char) 0xC5);        	
       	m_hashTranscodeTable.put((char) 0xAF, (char) 0xC6);
       	m_hashTranscodeTable.put((char) 0x78, (char) 0xC7);
       	m_hashTranscodeTable.put((char) 0xF3, (char) 0xC8); 
       	m_hashTranscodeTable.put((char) 0xF4, (char) 0xC9);       	
    }	

	

	// ---------------------------
	// Transcode bytes
	// ---------------------------	
	@Override
	public String TranscodeBytes(byte[] rawBytes)
	{
		// rawBytes must be non-null, because its length is read directly; an empty array gives an
		// empty string.
		String sTranscodedString = null;
		Character iCByte = 0;
		Character iToStoreChar = 0;
				
		if(m_hashTranscodeTable != null)
		{					
			sTranscodedString = "";
			for(int i = 0; i < rawBytes.length; i++)
			{				
				// Widening a negative byte straight to char would sign-extend it, so -44 would
				// become 0xFFD4 and match no key; masking keeps it at 0xD4.
				if (rawBytes[i] < 0)
					iCByte = (char) (rawBytes[i] & 0xFF);
				else
					iCByte = (char) rawBytes[i];
				
				// The lookup autoboxes to Character, whose equals compares the char value, so a
				// fresh box still finds the stored key.
				iToStoreChar = m_hashTranscodeTable.get(iCByte);				
				if (iToStoreChar != null)
					sTranscodedString += (char) (iToStoreChar + m_startIntervalChar);
				else
					sTranscodedString += iCByte;				
			}
		}
		else
		{
			// Without a map, the bytes are decoded with the platform default charset instead of
			// the per-byte rule above.
			sTranscodedString = new String(rawBytes);
		}
		
		
		return sTranscodedString;
	}

}
