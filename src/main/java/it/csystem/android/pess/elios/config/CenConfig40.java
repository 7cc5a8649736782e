package it.csystem.android.pess.elios.config;

/**
 * This model has four expanders, eight keyboards and eight areas, alarms, functions and programs.
 * The index layout does not depend on these counts: inputs still total 256, and outputs 100, or
 * 164 once RF outputs are enabled.
 */
public class CenConfig40 extends CenConfig {
	private static final long serialVersionUID = -9114835963799187564L;
	private static final int IN_WIRE_FACT_N = 8;				/* ingressi wired a bordo 											*/
	private static final int IN_WIRE_EXP_N = 152;				/* ingressi wired dagli espansori									*/
	/**
	 * 4 * 8 gives the same 32 as the literal in the other models.
	 */
	private static final int IN_KEYB_LCD_N = 4 * 8;												/* ingressi from keyboard LCD 					*/
	private static final int IN_RF_N 	 = 64;
	private static final int OUT_FACT_N = 8;					/* uscite a bordo 													*/
	private static final int OUT_EXP_N = 76;					/* uscite espansori 												*/
	private static final int OUT_KEYB_LCD_N = 2 * 8;
	private static final int EXPANDER_N = 4;					/* numero espansori 												*/
	private static final int KEYB_LCD_N = 8;					/* keyb LCD 														*/
	private static final int ACCESS_CODE_N = 100;				/* numero di codici di accesso posseduti dalla centrale				*/
	private static final int AREA_N	= 8;							/* numero di aree gestite dalla centrale 							*/
	private static final int ALARM_24_N = 8;					/* numero di ingressi perennemente attivi 							*/
	private static final int FUNC_N	= 8;							/* numero di funzioni gestite dalla centrale 						*/
	private static final int PROGRAM_N = 8;					/* numero di programmi orari gestiti dalla centrale 				*/
	private static final int LOG_N 	= 4000;						/* numero di messaggi gestiti dalla centrale 						*/
	
	public CenConfig40() {
		super(IN_WIRE_FACT_N, IN_WIRE_EXP_N, IN_KEYB_LCD_N, IN_RF_N, OUT_FACT_N, OUT_EXP_N, OUT_KEYB_LCD_N, EXPANDER_N, KEYB_LCD_N, ACCESS_CODE_N, AREA_N, ALARM_24_N, FUNC_N, PROGRAM_N, LOG_N);
	}
}
