package it.csystem.android.pess.elios.config;

/**
 * This model has nine expanders and sixteen keyboards, with sixteen areas, alarms, functions and
 * programs as in CenConfig160. Range sizes are unchanged, giving 256 inputs and 100 outputs, or
 * 164 after EnableOUTRf.
 */
public class CenConfig80 extends CenConfig {
	private static final long serialVersionUID = 9112798854017541709L;
	private static final int IN_WIRE_FACT_N = 8;				/* ingressi wired a bordo 											*/
	private static final int IN_WIRE_EXP_N = 152;				/* ingressi wired dagli espansori									*/
	private static final int IN_KEYB_LCD_N = 32;										/* ingressi from keyboard LCD 					*/
	private static final int IN_RF_N = 64;
	private static final int OUT_FACT_N = 8;					/* uscite a bordo 													*/
	private static final int OUT_EXP_N = 76;					/* uscite espansori 												*/
	private static final int OUT_KEYB_LCD_N = 16;
	/**
	 * This count is only returned by getEXPANDER_N; the expander input and output ranges stay
	 * fixed.
	 */
	private static final int EXPANDER_N = 9;					/* numero espansori 												*/
	private static final int KEYB_LCD_N = 16;					/* keyb LCD 														*/
	private static final int ACCESS_CODE_N = 100;				/* numero di codici di accesso posseduti dalla centrale				*/
	private static final int AREA_N	= 16;							/* numero di aree gestite dalla centrale 							*/
	private static final int ALARM_24_N = 16;					/* numero di ingressi perennemente attivi 							*/
	private static final int FUNC_N	= 16;							/* numero di funzioni gestite dalla centrale 						*/
	private static final int PROGRAM_N = 16;					/* numero di programmi orari gestiti dalla centrale 				*/
	private static final int LOG_N 	= 4000;						/* numero di messaggi gestiti dalla centrale 						*/
	
	public CenConfig80() {
		super(IN_WIRE_FACT_N, IN_WIRE_EXP_N, IN_KEYB_LCD_N, IN_RF_N, OUT_FACT_N, OUT_EXP_N, OUT_KEYB_LCD_N, EXPANDER_N, KEYB_LCD_N, ACCESS_CODE_N, AREA_N, ALARM_24_N, FUNC_N, PROGRAM_N, LOG_N);
	}
}
