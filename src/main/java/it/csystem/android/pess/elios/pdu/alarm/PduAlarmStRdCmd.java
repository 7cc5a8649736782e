package it.csystem.android.pess.elios.pdu.alarm;

import it.csystem.android.pess.elios.pdu.PduCmd;

/**
 * Class defining a PDU Alarm_Status_Read Command
 */
public class PduAlarmStRdCmd extends PduCmd {
	// Size of PDU Data
	public static final int PduDataSize = 0;	
	// PDU ID
	public static final byte PduId = 29;	//0x1D
	
	// Serial version generation
	private static final long serialVersionUID = 2576063134459681625L;


	/**
	 * Base constructor
	 */
	public PduAlarmStRdCmd() {
		// Size 0 means the request carries no data. It is paired with PduAlarmStRdAnsw as its
		// answer type.
		super(PduId, PduDataSize, PduAlarmStRdCmd.class, PduAlarmStRdAnsw.class);		
		setDefaults();
	}
	
	
	//--------------------------------------------------
	// Set data repository default
	//--------------------------------------------------
	private void setDefaults(){
	}

}
