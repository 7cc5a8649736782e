package it.csystem.android.pess.elios.config;

/**
 * This model has one expander and four keyboards, yet the input layout keeps all 152 expander
 * slots. Indices therefore match the larger models: 256 inputs, and 100 outputs before RF outputs
 * are enabled.
 */
public class CenConfig16 extends CenConfig {
	private static final long serialVersionUID = -5049354388690972638L;
	private static final int IN_WIRE_FACT_N = 8;				/* ingressi wired a bordo 											*/
	private static final int IN_WIRE_EXP_N = 152;				/* ingressi wired dagli espansori									*/
	/**
	 * 4 * 8 = 32 here and 2 * 8 = 16 below equal the literal values used in the other models.
	 */
	private static final int IN_KEYB_LCD_N = 4 * 8;												/* ingressi from keyboard LCD 					*/
	private static final int IN_RF_N 	 = 64;
	private static final int OUT_FACT_N = 8;					/* uscite a bordo 													*/
	private static final int OUT_EXP_N = 76;					/* uscite espansori 												*/
	private static final int OUT_KEYB_LCD_N = 2 * 8;
	private static final int EXPANDER_N = 1;					/* numero espansori 												*/
	private static final int KEYB_LCD_N = 4;					/* keyb LCD 														*/
	private static final int ACCESS_CODE_N = 100;				/* numero di codici di accesso posseduti dalla centrale				*/
	private static final int AREA_N	= 4;							/* numero di aree gestite dalla centrale 							*/
	private static final int ALARM_24_N = 4;					/* numero di ingressi perennemente attivi 							*/
	private static final int FUNC_N	= 4;							/* numero di funzioni gestite dalla centrale 						*/
	private static final int PROGRAM_N = 4;						/* numero di programmi orari gestiti dalla centrale 				*/
	private static final int LOG_N 	= 4000;						/* numero di messaggi gestiti dalla centrale 						*/
	
	public CenConfig16() {
		super(IN_WIRE_FACT_N, IN_WIRE_EXP_N, IN_KEYB_LCD_N, IN_RF_N, OUT_FACT_N, OUT_EXP_N, OUT_KEYB_LCD_N, EXPANDER_N, KEYB_LCD_N, ACCESS_CODE_N, AREA_N, ALARM_24_N, FUNC_N, PROGRAM_N, LOG_N);
	}
}
