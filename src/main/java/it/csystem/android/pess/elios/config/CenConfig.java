package it.csystem.android.pess.elios.config;

import java.io.Serializable;

/**
 * Inputs and outputs each share one flat index space. Each offset getter places its group right
 * after the previous one, so changing one count shifts every later offset.
 */
public abstract class CenConfig implements Serializable {
	private static final long serialVersionUID = 3378030269256977131L;
	private int IN_WIRE_FACT_N;				/* ingressi wired a bordo 												*/
	private int IN_WIRE_EXP_N;				/* ingressi wired dagli espansori 										*/
	private int IN_KEYB_LCD_N;				/* ingressi from card KEYB_LCD()										*/
	private int IN_RF_N;					/* ingressi rf 															*/
	private int OUT_FACT_N;					/* uscite a bordo 														*/
	private int OUT_EXP_N;					/* uscite espansori 													*/
	private int OUT_KEYB_LCD_N;				/* uscite from card KEYB_LCD()											*/
	private int OUT_RF_N;					/* uscite rf 															*/
	private int EXP_N;						/* numero espansori 													*/
	private int KEYB_LCD_N;					/* numero di tastiere tipo LCD 											*/
	private int ACCESS_CODE_N;				/* numero di codici di accesso posseduti dalla centrale					*/
	private int AREA_N;						/* numero di aree gestite dalla centrale 								*/
	private int ALARM24_N;					/* numero di ingressi perennemente attivi 								*/
	private int FUNC_N;						/* numero di funzioni gestite dalla centrale 							*/
	private int PROGRAM_N;					/* numero di programmi orari gestiti dalla centrale 					*/
	private int LOG_N;						/* numero di messaggi gestiti dalla centrale 							*/
	/**
	 * This constructor takes no RF output count, so RF outputs always start at zero until
	 * EnableOUTRf is called.
	 */
	public CenConfig(int IN_WIRE_FACT_N, int IN_WIRE_EXP_N, int IN_KEYB_LCD_N, int IN_RF_N, int OUT_FACT_N, int OUT_EXP_N,	int OUT_KEYB_LCD_N,	int EXP_N, int KEYB_LCD_N, int ACCESS_CODE_N, int AREA_N, int ALARM24_N, int FUNC_N, int PROGRAM_N, int LOG_N)
	{
		this.IN_WIRE_FACT_N = IN_WIRE_FACT_N;
		this.IN_WIRE_EXP_N	= IN_WIRE_EXP_N;
		this.IN_KEYB_LCD_N	= IN_KEYB_LCD_N;
		this.IN_RF_N	 	= IN_RF_N;
		this.OUT_FACT_N		= OUT_FACT_N;
		this.OUT_EXP_N      = OUT_EXP_N;
		this.OUT_KEYB_LCD_N	= OUT_KEYB_LCD_N;
		this.OUT_RF_N		= 0;				/* inizialmente diasabilitate le uscite RF 								*/
		this.EXP_N		= EXP_N;
		this.KEYB_LCD_N 	= KEYB_LCD_N;
		this.ACCESS_CODE_N 	= ACCESS_CODE_N;
		this.AREA_N			= AREA_N;
		this.ALARM24_N		= ALARM24_N;
		this.FUNC_N			= FUNC_N;
		this.PROGRAM_N		= PROGRAM_N;
		this.LOG_N 			= LOG_N;
	}

	public int getIN_WIRE_FACT_N() 	{ return IN_WIRE_FACT_N; 	}
	public int getIN_WIRE_EXP_N() 	{ return IN_WIRE_EXP_N; 	}
	public int getIN_KEYB_LCD_N() 	{ return IN_KEYB_LCD_N; 	}
	public int getIN_RF_N()			{ return IN_RF_N;			}
	/**
	 * With the values every subclass passes, 8+152+32+64 gives 256 inputs, with groups starting at
	 * offsets 0, 8, 160 and 192.
	 */
	public int getIN_N() 			{ return IN_WIRE_FACT_N + IN_WIRE_EXP_N + IN_KEYB_LCD_N + IN_RF_N; 	}
	public int getIN_WIRE_FACT_OFF(){ return 0; }
	public int getIN_WIRE_EXP_OFF() { return getIN_WIRE_FACT_OFF() + IN_WIRE_FACT_N; }
	public int getIN_KEYB_LCD_OFF() { return getIN_WIRE_EXP_OFF()  + IN_WIRE_EXP_N;	}
	public int getIN_RF_OFF() 		{ return getIN_KEYB_LCD_OFF()  + IN_KEYB_LCD_N;	} 	
	
	public int getOUT_FACT_N() 		{ return OUT_FACT_N; 		}
	public int getOUT_EXP_N() 		{ return OUT_EXP_N; 		}
	public int getOUT_KEYB_LCD_N()  { return OUT_KEYB_LCD_N;	}
	public int getOUT_FACT_OFF() 	{ return 0;	}
	public int getOUT_EXP_OFF()  	{ return getOUT_FACT_OFF() + OUT_FACT_N;	}
	public int getOUT_KEYB_LCD_OFF(){ return getOUT_EXP_OFF()  + OUT_EXP_N;	}
	/**
	 * RF outputs come last, so with 8+76+16 this is 100 before EnableOUTRf and 164 after it.
	 */
	public int getOUT_N()			{ return getOUT_KEYB_LCD_OFF() + OUT_KEYB_LCD_N + OUT_RF_N; }
	
	public int getEXPANDER_N() 		{ return EXP_N; 			}
	public int getKEYBOARD_N() 		{ return KEYB_LCD_N; 		}
	public int getACCESS_CODE_N()	{ return ACCESS_CODE_N; 	}
	public int getAREA_N() 			{ return AREA_N; 			}
	public int getALARM_N() 		{ return ALARM24_N; 		}
	public int getFUNC_N() 			{ return FUNC_N; 			}
	public int getPROGRAM_N() 		{ return PROGRAM_N; 		}
	public int getLOG_N() 			{ return LOG_N; 			}
	
	public void EnableOUTRf()
	{
		// The size is fixed here and not taken from the subclass, so a second call changes
		// nothing. The object is serializable, so the enabled state is stored with it.
		this.OUT_RF_N 	= 64;
	}
	public int getOUT_RF_OFF(){ return getOUT_KEYB_LCD_OFF() + OUT_KEYB_LCD_N;	}
	public int getOUT_RF_N(){ return OUT_RF_N; }
}
