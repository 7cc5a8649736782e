package it.csystem.android.pess.elios.config;

/**
 * Unlike the other models, expander and keyboard outputs are zero, so getOUT_EXP_OFF,
 * getOUT_KEYB_LCD_OFF and getOUT_RF_OFF all return 8. getOUT_N is 8, or 72 after EnableOUTRf, and
 * inputs still total 256.
 */
public class CenConfigSophie  extends CenConfig {
	private static final int IN_WIRE_FACT_N = 8;				/* ingressi wired a bordo 											*/
	private static final int IN_WIRE_EXP_N = 152;				/* ingressi wired dagli espansori									*/
	private static final int IN_KEYB_LCD_N = 32;										/* ingressi from keyboard LCD 					*/
	private static final int IN_RF_N = 64;
	private static final int OUT_FACT_N = 8;					/* uscite a bordo 													*/
	private static final int OUT_EXP_N = 0;						/* uscite espansori 												*/
	private static final int OUT_KEYB_LCD_N = 0;
	private static final int EXPANDER_N = 0;					/* numero espansori 												*/
	private static final int KEYB_LCD_N = 0;					/* keyb LCD 														*/
	private static final int ACCESS_CODE_N = 100;				/* numero di codici di accesso posseduti dalla centrale				*/
	private static final int AREA_N	= 4;							/* numero di aree gestite dalla centrale 							*/
	private static final int ALARM_24_N = 4;					/* numero di ingressi perennemente attivi 							*/
	private static final int FUNC_N	= 0;							/* numero di funzioni gestite dalla centrale 						*/
	private static final int PROGRAM_N = 16;					/* numero di programmi orari gestiti dalla centrale 				*/
	private static final int LOG_N 	= 4000;						/* numero di messaggi gestiti dalla centrale 						*/

	public CenConfigSophie()
	{
		super(IN_WIRE_FACT_N, IN_WIRE_EXP_N, IN_KEYB_LCD_N, IN_RF_N, OUT_FACT_N, OUT_EXP_N, OUT_KEYB_LCD_N, EXPANDER_N, KEYB_LCD_N, ACCESS_CODE_N, AREA_N, ALARM_24_N, FUNC_N, PROGRAM_N, LOG_N);
	}
}
