/*
 * Keeps the app's copy of an alarm central's structure and live state, filled over the TcpWorker
 * link by sending command PDUs and polling for the answer PDU of the class it expects.
 * structureRefresh must run first. It clears everything, picks a CenConfig from the model answer
 * and reads the user's code rights. It then builds the lists of inputs, outputs, areas, alarms and
 * programs that later calls look up by cfgId. doAction builds a read or write command from those
 * lists on an AsyncTask, waits for the answer and hands it to putPdu, which copies live flags back
 * into the same entries. UI code queues one-shot changes by setting uiExe or requestExecute on
 * entries, and getPdu consumes them.
 */
package it.csystem.android.pess.elios;

import android.os.AsyncTask;
import android.util.Log;

import it.csystem.android.pess.elios.config.CenConfig;
import it.csystem.android.pess.elios.config.CenConfigSophie;
import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.language.IPessTranscodeTable;
import it.csystem.android.pess.elios.language.PessLanguage;
import it.csystem.android.pess.elios.pdu.PduAnsw;
import it.csystem.android.pess.elios.pdu.PduCmd;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmCfgRdCmd;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStRdAnsw;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStRdCmd;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStWrCmd;
import it.csystem.android.pess.elios.pdu.area.PduAreaCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.area.PduAreaCfgRdCmd;
import it.csystem.android.pess.elios.pdu.code.PduCodeCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.code.PduCodeCfgRdCmd;
import it.csystem.android.pess.elios.pdu.common.PduCenLockWrCmd;
import it.csystem.android.pess.elios.pdu.common.PduCenStRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduCenStRdCmd;
import it.csystem.android.pess.elios.pdu.common.PduCenStWrCmd;
import it.csystem.android.pess.elios.pdu.common.PduDevListRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduDevListRdCmd;
import it.csystem.android.pess.elios.pdu.common.PduModelRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduModelRdCmd;
import it.csystem.android.pess.elios.pdu.common.PduSystemParamRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduSystemParamRdCmd;
import it.csystem.android.pess.elios.pdu.in.PduInRfCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.in.PduInRfCfgRdCmd;
import it.csystem.android.pess.elios.pdu.in.PduInStRdAnsw;
import it.csystem.android.pess.elios.pdu.in.PduInStRdCmd;
import it.csystem.android.pess.elios.pdu.in.PduInStWrCmd;
import it.csystem.android.pess.elios.pdu.in.PduInWireCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.in.PduInWireCfgRdCmd;
import it.csystem.android.pess.elios.pdu.out.PduOutRfCfRdAnsw;
import it.csystem.android.pess.elios.pdu.out.PduOutRfCfRdCmd;
import it.csystem.android.pess.elios.pdu.out.PduOutStRdAnsw;
import it.csystem.android.pess.elios.pdu.out.PduOutStRdCmd;
import it.csystem.android.pess.elios.pdu.out.PduOutStWrCmd;
import it.csystem.android.pess.elios.pdu.out.PduOutStWrCmdV2;
import it.csystem.android.pess.elios.pdu.out.PduOutWireCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.out.PduOutWireCfgRdCmd;
import it.csystem.android.pess.elios.pdu.program.PduProgramCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.program.PduProgramCfgRdCmd;
import it.csystem.android.pess.elios.pdu.program.PduProgramExeWrAnsw;
import it.csystem.android.pess.elios.pdu.program.PduProgramExeWrCmd;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Most accessors and putPdu are synchronized on this instance, but structureRefresh and the
 * permission checks are not, so they take no lock while they read or rebuild the lists.
 */
public class CenState implements Serializable {

	// Private Info
	private static final long serialVersionUID = -8435319119833691026L;
	/**
	 * Language id from the system-parameter answer; 0 after a reset until that answer arrives.
	 */
	private int m_nCentralLanguage;
	private String m_sCentralName = "";
	/**
	 * Created only when the central's language is not an ASCII one, so it stays null for ASCII
	 * languages and after every reset.
	 */
	private IPessTranscodeTable m_transcodeTable;

	/**
	 * Stays null unless the model answer names a model this code knows; only the Sophie model
	 * creates one, and every later phase of structureRefresh relies on it being set.
	 */
	private CenConfig mCenConfig = null;

	/**
	 * Raw state byte from the last PduCenStRdAnsw; getPdu echoes it unchanged into PduCenStWrCmd.
	 */
	private byte mCenState = 0;
	private boolean mSurvEna = false;

	/**
	 * These lists are filled by structureRefresh and then updated in place by putPdu, which
	 * matches answer data to entries by cfgId, not by list position.
	 */
	private ArrayList<CenStateArea> mArea = new ArrayList<CenState.CenStateArea>();
	private ArrayList<CenStateAnom> mAnom = new ArrayList<CenState.CenStateAnom>();
	private ArrayList<CenStateOut> mOut = new ArrayList<CenState.CenStateOut>();
	/**
	 * Never given an initial list here, so every accessor checks it for null.
	 */
	private ArrayList<CenStateFunc> mFunc;
	private ArrayList<CenStateIn> mIn = new ArrayList<CenState.CenStateIn>();
	private ArrayList<CenStateAlarm> mAlarm = new ArrayList<CenState.CenStateAlarm>();
	private ArrayList<CenStateProgram> mProgram = new ArrayList<CenState.CenStateProgram>();
	/**
	 * True while the last central-state answer named a running program that matches one of
	 * mProgram's entries.
	 */
	private boolean m_bExecutingProgram;
	/**
	 * Result code of the last program-execute answer; getPdu sets it back to 0 each time it builds
	 * a new execute command.
	 */
	private int m_nLastProgramExeResult;

	/**
	 * Zero means no successful refresh since the last reset; set to wall-clock milliseconds only
	 * when every phase succeeds.
	 */
	private long mLastStructureRefresh;
	/**
	 * -1 until a refresh finishes; structureRefresh also puts it back to -1 at the start.
	 */
	private int mLastUserId = -1;
	/**
	 * Rights of the user whose code was read last. structureRefresh does not clear it, so values
	 * from an earlier refresh stay in use until the code-config phase replaces them.
	 */
	private PduCodeCfgRdAnsw m_UserCodeData;
	private String mFwVersion;
	/**
	 * Read from the model answer but then set to false in the same step, so the RF-output checks
	 * below see it disabled after every refresh.
	 */
	private boolean mOutRfEnabled;

	public long getLastStructureRefresh() {
		return mLastStructureRefresh;
	}

	public void setLastStructureRefresh(long lastStructureRefresh) {
		mLastStructureRefresh = lastStructureRefresh;
	}

	public int getLastUserId() {
		return mLastUserId;
	}

	public int getCentralLanguage(){return m_nCentralLanguage;}
	public IPessTranscodeTable getTranscodeTable(){return m_transcodeTable;}
	/**
	 * With no code data loaded, this check and the ones below all return true, so every action is
	 * allowed; once data is loaded the answer comes from the user's code record.
	 */
	public boolean CanManageArea(int theIndex)
	{
		if(null != m_UserCodeData)
			return m_UserCodeData.areaStTst(theIndex);
		else
			return true;
	}

	public boolean CanManageFunction(int theIndex)
	{
		if(null != m_UserCodeData)
			return m_UserCodeData.funcStTst(theIndex);
		else
			return true;
	}
	/**
	 * Same rule as CanManageArea: no code data means allowed, otherwise the code record decides.
	 */
	public boolean CanManageInputs(){
		if(null != m_UserCodeData)
			return m_UserCodeData.CanManageInputs();
		else
			return true;
	}
	public boolean CanManageOutputs(){
		if(null != m_UserCodeData)
			return m_UserCodeData.CanManageOutputs();
		else
			return true;
	}
	public boolean CanManageOnlyON(){
		if(null != m_UserCodeData)
			return m_UserCodeData.CanManageOnlyON();
		else
			return true;
	}
	public boolean IgnoreLocks(){
		if(null != m_UserCodeData)
			return m_UserCodeData.IgnoreLocks();
		else
			return true;
	}
	public boolean ManageAccess(){
		if(null != m_UserCodeData)
			return m_UserCodeData.ManageAccess();
		else
			return true;
	}
	/**
	 * Used both while listing programs and when each program entry's manageFlg is set.
	 */
	public boolean CanManageProgram(int theIndex)
	{
		if(null != m_UserCodeData)
			return m_UserCodeData.programEnabled(theIndex);
		else
			return true;
	}

	/**
	 * Return codes of structureRefresh; MODEL_UNSUPPORTED is returned straight from the model
	 * phase, ERROR when any later phase fails.
	 */
	public static final int CEN_STATUS_OK = 0;
	public static final int CEN_STATUS_ERROR = 1;
	public static final int CEN_STATUS_MODEL_UNSUPPORTED = 2;

	/**
	 * Runs the whole acquisition on the calling thread, phase by phase: model, system parameters,
	 * device list, user code, then inputs, outputs, areas, alarms and programs. Each phase sends
	 * one command per item and busy-polls for its answer while the link is authenticated.
	 * bResStatus carries success forward, so one failed phase makes every later phase skip its
	 * work. There is no timeout here: each wait ends only on an answer or on loss of
	 * authentication.
	 */
	public int structureRefresh(int userId) {

		// Everything is cleared first, so a failed refresh leaves partial lists and zeroed markers
		// rather than data from the previous run.
		mCenConfig = null;

		mCenState = 0;
		mSurvEna = false;

		mArea.clear();
		mAnom.clear();
		mOut.clear();
		mIn.clear();
		mAlarm.clear();
		mProgram.clear();
		m_bExecutingProgram = false;
		m_nLastProgramExeResult = 0;
		mLastStructureRefresh = 0;
		mLastUserId = -1;
		m_nCentralLanguage = 0;
		m_sCentralName = "";
		m_transcodeTable = null;

		boolean bResStatus = false;

		// ---- Model Info:
		{
			// One model read; the answer decides which CenConfig, and so which ranges and counts,
			// the rest of the refresh uses.
			if (true) {
				Log.i("PessActivity", String.format("cen_acquire: Sending CMD: %02X", PduModelRdCmd.PduId));
				TcpWorker.getInstance().putPduCmd(new PduModelRdCmd());
			}

			if (true) {
				// Spins until an answer of this class arrives or authentication drops; a null from
				// getPduAnsw is treated as not yet arrived.
				while (TcpWorker.getInstance().isAuth() == true) {
					PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduModelRdAnsw.class);
					if (null != answ) {
						mFwVersion = ((PduModelRdAnsw) answ).getFirmware();
						mOutRfEnabled = ((PduModelRdAnsw) answ).isOutRFEnabled();
						// Any other model leaves mCenConfig null, which ends the refresh below.
						if(((PduModelRdAnsw) answ).getModel() == PduModelRdAnsw.E_ELIOS_MODEL.MODEL_SOPHIE ){
							Log.i("PessActivity", "Cen Model Sophie");
							mCenConfig = new CenConfigSophie();
						}
						// Overrides the value read two lines above, so EnableOUTRf is skipped and
						// RF outputs are marked invalid in the output scan.
						mOutRfEnabled =  false;

						break;
					}
				}
			}

			// If authentication drops before the model answer, mCenConfig is still null and the
			// result is MODEL_UNSUPPORTED rather than ERROR.
			if (null != mCenConfig) {
				bResStatus = true;
				if(mOutRfEnabled)
				{
					mCenConfig.EnableOUTRf();
				}
			} else {
				bResStatus = false;
				return CEN_STATUS_MODEL_UNSUPPORTED;
			}
		}
		// ---- System Param
		{
			boolean bRunStatus = false;

			if (bResStatus) {

				if (true) {
					Log.i("PessActivity", String.format("cen_acquire: Sending CMD: %02X", PduSystemParamRdCmd.PduId));
					TcpWorker.getInstance().putPduCmd(new PduSystemParamRdCmd());
				}

				if (true) {
					while (TcpWorker.getInstance().isAuth() == true) {
						PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduSystemParamRdAnsw.class);
						if (null != answ) {
							PduSystemParamRdAnsw casted = (PduSystemParamRdAnsw) answ;
							m_nCentralLanguage = casted.getCentralLanguage();
							// Non-ASCII languages need a transcode table; the same language id is
							// kept either way.
							if(!PessLanguage.IsASCIILanguage(m_nCentralLanguage))
								m_transcodeTable = PessLanguage.CreateTranscodeTable(m_nCentralLanguage);

							m_sCentralName = casted.getCentralName();
							Log.i("PessActivity", String.format("System Param - CentralName: %s - LanguageID: %d", m_sCentralName, m_nCentralLanguage ));

							bRunStatus = true;
							break;
						}
					}
				}

				// A lost link before the answer leaves bRunStatus false, which makes every later
				// phase skip its work.
				if (bRunStatus) {
					bResStatus = true;
				} else {
					bResStatus = false;
				}
			}
		}

		// -- Dev List
		long validSetMaskEO = 0;
		// Presence bitmaps for expansion I/O boards, LCD keyboards and RF inputs; the input and
		// output scans test the first two, one bit per device.
		long validSetMaskKO = 0;
		long validSetMaskIR = 0;
		{
			boolean bRunStatus = false;

			if (bResStatus) {
				if (true) {
					Log.i("PessActivity", String.format("cen_acquire: Sending CMD: %02X", PduDevListRdCmd.PduId));
					TcpWorker.getInstance().putPduCmd(new PduDevListRdCmd());
				}

				if (true) {
					while (TcpWorker.getInstance().isAuth() == true) {
						PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduDevListRdAnsw.class);
						if (null != answ) {
							PduDevListRdAnsw casted = (PduDevListRdAnsw) answ;
							// An answer whose data is not present and valid still ends the wait,
							// but the phase counts as failed.
							if (Config.DATA_STATUS_PRESENT_VALID == casted.getDataStatus()) {
								validSetMaskEO = casted.getExpIOValidMsk();
								validSetMaskKO = casted.getKeybLcdValidMsk();
								validSetMaskIR = casted.getInRfValidMsk();
								Log.i("PessActivity", String.format("cen_acquire: getExpIOValidMsk: %04X", validSetMaskEO));
								Log.i("PessActivity", String.format("cen_acquire: getKeybLcdValidMsk: %04X", validSetMaskKO));
								Log.i("PessActivity", String.format("cen_acquire: getInRfValidMsk: %04X", validSetMaskIR));
								bRunStatus = true;
							}
							break;
						}
					}
				}

				if (bRunStatus) {
					bResStatus = true;
				} else {
					bResStatus = false;
				}
			}
		}

		// ---- Code Config
		{
			boolean bRunStatus = false;

			if (bResStatus) {
				if (true) {
					Log.i("PessActivity", String.format("cen_acquire: Sending CMD: %02X", PduCodeCfgRdCmd.PduId));
					// The code record requested is the one for the userId passed in, and its
					// rights then filter inputs, areas and programs.
					TcpWorker.getInstance().putPduCmd(new PduCodeCfgRdCmd(userId));
				}

				if (true) {
					while (TcpWorker.getInstance().isAuth() == true) {
						PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduCodeCfgRdAnsw.class);
						if (null != answ) {
							PduCodeCfgRdAnsw casted = (PduCodeCfgRdAnsw) answ;
							Log.i("PessActivity", String.format("cen_acquire: code(%02d)", userId));
							// Kept as-is; the Can* checks read it from now on.
							m_UserCodeData = casted;
							bRunStatus = true;
							break;
						}
					}
				}


				if (bRunStatus) {
					bResStatus = true;
				} else {
					bResStatus = false;
				}
			}
		}

		// ---- Inputs
		if (true) {
			// Starts from the earlier result so a failed phase makes the loop run zero times.
			// mCenConfig cannot be null here because the model phase returns early in that case.
			boolean bRunStatus = bResStatus;
			for (int N = 0; ((bRunStatus) && (N < mCenConfig.getIN_N())); N += 1) {
				final int IN_ID = N;
				boolean isInValid = true;
				boolean isWire = true;
				// Sorts each input id into a range. Factory wired inputs are always valid.
				// Expansion and keyboard inputs are valid only if their device's bit is set. RF
				// inputs are valid and not wired. Ids outside every range are invalid.
				if( !(IN_ID >= mCenConfig.getIN_WIRE_FACT_OFF() && IN_ID < mCenConfig.getIN_WIRE_FACT_OFF() + mCenConfig.getIN_WIRE_FACT_N())){
					if(IN_ID >= mCenConfig.getIN_WIRE_EXP_OFF() && IN_ID < mCenConfig.getIN_WIRE_EXP_OFF() + mCenConfig.getIN_WIRE_EXP_N())
					{
						// Eight inputs per expansion board: if the expansion range started at 8,
						// input 21 gives (21 - 8) / 8 = 1 and tests bit 1 of the expansion mask.
						final int VALID_MASK_SHIFT_OFF = (IN_ID - mCenConfig.getIN_WIRE_EXP_OFF()) / 8;						// Shift Offset -> Note: Every 8 Input there is a new Expansor
						if ((validSetMaskEO & (1L << VALID_MASK_SHIFT_OFF)) <= 0)
							isInValid = false;
					}
					else
					{
						if(IN_ID >= mCenConfig.getIN_KEYB_LCD_OFF() && IN_ID < mCenConfig.getIN_KEYB_LCD_OFF() + mCenConfig.getIN_KEYB_LCD_N()){
							// Two inputs per keyboard: offsets 0 and 1 test bit 0, and offsets 2
							// and 3 test bit 1.
							final int VALID_MASK_SHIFT_OFF = (IN_ID - mCenConfig.getIN_KEYB_LCD_OFF()) / 2;						// Shift Offset -> Note: Every 2 Input there is a new Keyboard
							if ((validSetMaskKO & (1L << VALID_MASK_SHIFT_OFF)) <= 0)
								isInValid = false;
						}
						else
						{
							if(IN_ID >= mCenConfig.getIN_RF_OFF() && IN_ID < mCenConfig.getIN_RF_OFF() + mCenConfig.getIN_RF_N())
								isWire = false;
							else
								isInValid = false;
						}
					}
				}

				// Every id gets an entry, valid or not, so after a full scan mIn holds IN_N
				// entries and the entry at position i has cfgId i.
				CenStateIn currIn = new CenStateIn();
				currIn.cfgId = IN_ID;
				currIn.manageFlg = false;

				if (isInValid) {
					if (isWire) {
						if (true) {
							Log.i("PessActivity", String.format("cen_acquire: Sending CMD: %02X", PduInWireCfgRdCmd.PduId));
							// The wired-config command takes the id relative to the factory
							// offset, which also covers the expansion and keyboard ranges.
							TcpWorker.getInstance().putPduCmd(new PduInWireCfgRdCmd(IN_ID - mCenConfig.getIN_WIRE_FACT_OFF()));
						}

						// Cleared before the wait so that losing authentication without an answer
						// ends the scan as a failure.
						bRunStatus = false;

						if (true) {
							while (TcpWorker.getInstance().isAuth() == true) {
								PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduInWireCfgRdAnsw.class);
								if (null != answ) {
									PduInWireCfgRdAnsw casted = (PduInWireCfgRdAnsw) answ;
									if (Config.DATA_STATUS_PRESENT_VALID == casted.getDataStatus()) {
										if (casted.getUsed()) {
											// An input becomes manageable only if it is used and
											// either its area is allowed to this user or it is a
											// 24-hour alarm input; otherwise its entry stays
											// without a label and with manageFlg false.
											if (CanManageArea(casted.getAreaInd()) || casted.isAlarm24()) {
												currIn.cfgLabel = casted.getLabel();
												currIn.manageFlg = true;
												Log.i("PessActivity", String.format("cen_acquire: adding in(%02d)", IN_ID));
											}
										}
									}
									// Any answer, even one with invalid data, lets the scan
									// continue; only a lost link stops it.
									bRunStatus = true;
									break;
								}
							}
						}
					} else {
						if (true) {
							Log.i("PessActivity", String.format("cen_acquire: IN RF Sending CMD: %02X", PduInRfCfgRdCmd.PduId));
							// RF inputs are addressed relative to the start of the RF range.
							TcpWorker.getInstance().putPduCmd(new PduInRfCfgRdCmd(IN_ID - mCenConfig.getIN_RF_OFF()));
						}

						bRunStatus = false;

						if (true) {
							while (TcpWorker.getInstance().isAuth() == true) {
								PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduInRfCfgRdAnsw.class);
								if (null != answ) {
									PduInRfCfgRdAnsw casted = (PduInRfCfgRdAnsw) answ;
									if (Config.DATA_STATUS_PRESENT_VALID == casted.getDataStatus()) {
										if (casted.getUsed()) {
											if (CanManageArea(casted.getAreaInd()) || casted.isAlarm24()) {
												currIn.cfgLabel = casted.getLabel();
												currIn.manageFlg = true;
												Log.i("PessActivity", String.format("cen_acquire: adding in RF(%02d)", IN_ID));
											}
										}
									}
									bRunStatus = true;
									break;
								}
							}
						}
					}
				}

				// Added after the wait even when the wait failed, so on failure the last entry may
				// be incomplete.
				mIn.add(currIn);
			}

			// An invalid id never touches bRunStatus, so a scan with no valid inputs still
			// succeeds.
			if (bRunStatus) {
				bResStatus = true;
			} else {
				bResStatus = false;
			}
		}

		// ---- Outputs
		if (true) {
			boolean bRunStatus = bResStatus;
			// Same gating as the input scan, but only used outputs get an entry, so mOut's
			// positions do not match cfgIds.
			for (int N = 0; ((bRunStatus) && (N < mCenConfig.getOUT_N())); N += 1) {
				final int OUT_ID = N;
				boolean isOutValid = true;
				boolean isWire = true;
				// Factory outputs are always valid. Expansion and keyboard outputs depend on their
				// presence bits. RF outputs depend on mOutRfEnabled, and anything else is invalid.
				if( !(OUT_ID >= mCenConfig.getOUT_FACT_OFF() && OUT_ID < mCenConfig.getOUT_FACT_OFF() + mCenConfig.getOUT_FACT_N()))
				{
					if(OUT_ID >= mCenConfig.getOUT_EXP_OFF() && OUT_ID < mCenConfig.getOUT_EXP_OFF() + mCenConfig.getOUT_EXP_N())
					{
						// Four outputs per expansion board: offset 9 gives 9 / 4 = 2 and tests bit
						// 2 of the same expansion mask the inputs use.
						final int VALID_MASK_SHIFT_OFF = (OUT_ID - mCenConfig.getOUT_EXP_OFF()) / 4;						// Shift Offset -> Note: Every 4 Outputs there is a new Expansor
						if ((validSetMaskEO & (1L << VALID_MASK_SHIFT_OFF)) <= 0)
							isOutValid = false;
					}
					else
					{
						if(OUT_ID >= mCenConfig.getOUT_KEYB_LCD_OFF() && OUT_ID < mCenConfig.getOUT_KEYB_LCD_OFF() + mCenConfig.getOUT_KEYB_LCD_N()){
							// One output per keyboard, so the offset is the bit number itself.
							final int VALID_MASK_SHIFT_OFF = (OUT_ID - mCenConfig.getOUT_KEYB_LCD_OFF()) / 1;						// Shift Offset -> Note: Every Output there is a new Keyboard
							if ((validSetMaskKO & (1L << VALID_MASK_SHIFT_OFF)) <= 0)
								isOutValid = false;
						}
						else
						{
							// Because mOutRfEnabled is forced false above, this branch currently
							// marks every RF output invalid.
							if (OUT_ID >= mCenConfig.getOUT_RF_OFF() && OUT_ID < mCenConfig.getOUT_RF_OFF() + mCenConfig.getOUT_RF_N()) {
								isWire = false;
								isOutValid = mOutRfEnabled;
							}
							else
								isOutValid = false;
						}
					}
				}

				// Invalid outputs send no command and add no entry.
				if (isOutValid) {
					if (isWire) {
						if (true) {
							Log.i("PessActivity", String.format("cen_acquire: Sending CMD: %02X", PduOutWireCfgRdCmd.PduId));
							// Unlike inputs, wired outputs are requested by their absolute id.
							PduOutWireCfgRdCmd cmd = new PduOutWireCfgRdCmd(OUT_ID);
							TcpWorker.getInstance().putPduCmd(cmd);
						}

						bRunStatus = false;

						if (true) {
							while (TcpWorker.getInstance().isAuth() == true) {
								PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduOutWireCfgRdAnsw.class);
								if (null != answ) {
									PduOutWireCfgRdAnsw casted = (PduOutWireCfgRdAnsw) answ;
									if (Config.DATA_STATUS_PRESENT_VALID == casted.getDataStatus()) {
										// Unused outputs are skipped, which is why mOut can be
										// shorter than OUT_N.
										if (casted.getUsed()) {
											CenStateOut currOut = new CenStateOut();
											currOut.cfgId = OUT_ID;
											currOut.cfgLabel = casted.getLabel();
											mOut.add(currOut);
											Log.i("PessActivity", String.format("cen_acquire: adding out(%02d)", OUT_ID));
										}
									}
									bRunStatus = true;
									break;
								}
							}
						}
					} else {
						// RF outputs are numbered from 100 and come in A/B pairs per module: id
						// 104 gives OUTRF_ID 4 and module 2, whose answer yields entries 104 and
						// 105; id 105 gives 5, which is odd and is skipped.
						final int OUTRF_ID = OUT_ID - 100;
						final int OUTRF_MODEL_ID = OUTRF_ID / 2;

						boolean skipLab = false;
						if ((OUTRF_ID % 2) != 0) {
							// Both outputs (A and B) of the module are read with the even one
							skipLab = true;
						}

						// An odd id sends nothing and leaves bRunStatus as it was, so its module's
						// earlier answer decides success.
						if (skipLab == false) {
							if (true) {
								Log.i("PessActivity", String.format("cen_acquire: Sending CMD: %02X", PduOutRfCfRdCmd.PduId));
								PduOutRfCfRdCmd Cmd = new PduOutRfCfRdCmd(OUTRF_MODEL_ID);
								TcpWorker.getInstance().putPduCmd(Cmd);
							}

							bRunStatus = false;

							if (true) {
								while (TcpWorker.getInstance().isAuth() == true) {
									PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduOutRfCfRdAnsw.class);
									if (null != answ) {
										PduOutRfCfRdAnsw casted = (PduOutRfCfRdAnsw) answ;
										if (Config.DATA_STATUS_PRESENT_VALID == casted.getDataStatus()) {
											// Each half of the pair is added only if used, with
											// cfgId rebuilt from the module number so that A is
											// even and B is odd.
											if (casted.getUsed_A()) {
												CenStateOut currOut = new CenStateOut();
												currOut.cfgId = 100 + (OUTRF_MODEL_ID * 2) + 0;
												currOut.cfgLabel = casted.getLabel_A();
												mOut.add(currOut);
												Log.i("PessActivity", String.format("cen_acquire: adding out(%02d)", 100 + (OUTRF_MODEL_ID * 2) + 0));
											}

											if (casted.getUsed_B()) {
												CenStateOut currOut = new CenStateOut();
												currOut.cfgId = 100 + (OUTRF_MODEL_ID * 2) + 1;
												currOut.cfgLabel = casted.getLabel_B();
												mOut.add(currOut);
												Log.i("PessActivity", String.format("cen_acquire: adding out(%02d)", 100 + (OUTRF_MODEL_ID * 2) + 1));
											}
										}
										bRunStatus = true;
										break;
									}
								}
							}
						}
					}
				}
			}

			// The status after the last processed output becomes the phase result.
			if (bRunStatus) {
				bResStatus = true;
			} else {
				bResStatus = false;
			}
		}

		// ---- Area
		if (true) {
			boolean bRunStatus = bResStatus;
			// One command per area index from 0 to AREA_N - 1; an area is listed whenever its data
			// is valid, even if unused.
			for (int N = 0; ((bRunStatus) && (N < mCenConfig.getAREA_N())); N += 1) {
				if (true) {
					Log.i("PessActivity", String.format("cen_acquire: Sending CMD: %02X", PduAreaCfgRdCmd.PduId));
					PduAreaCfgRdCmd cmd = new PduAreaCfgRdCmd(N);
					TcpWorker.getInstance().putPduCmd(cmd);
				}

				bRunStatus = false;

				if (true) {
					while (TcpWorker.getInstance().isAuth() == true) {
						PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduAreaCfgRdAnsw.class);
						if (null != answ) {
							PduAreaCfgRdAnsw casted = (PduAreaCfgRdAnsw) answ;
							if (Config.DATA_STATUS_PRESENT_VALID == casted.getDataStatus()) {
								CenStateArea currArea = new CenStateArea();
								currArea.cfgId = N;
								currArea.cfgLabel = casted.getLabel();
								// Unused areas and areas the user may not manage stay listed with
								// manageFlg false.
								currArea.manageFlg = (casted.getUsed() && CanManageArea(N));

								mArea.add(currArea);
								Log.i("PessActivity", String.format("cen_acquire: adding area(%02d)", N));
							}
							bRunStatus = true;
							break;
						}
					}
				}
			}

			if (bRunStatus) {
				bResStatus = true;
			} else {
				bResStatus = false;
			}
		}

		// ---- Alarms
		if (true) {
			boolean bRunStatus = bResStatus;
			// Alarms are listed whenever their data is valid; no user right filters them.
			for (int N = 0; ((bRunStatus) && (N < mCenConfig.getALARM_N())); N += 1) {
				if (true) {
					Log.i("PessActivity", String.format("cen_acquire: Sending CMD: %02X", PduAlarmCfgRdCmd.PduId));
					PduAlarmCfgRdCmd cmd = new PduAlarmCfgRdCmd(N);
					TcpWorker.getInstance().putPduCmd(cmd);
				}

				bRunStatus = false;

				if (true) {
					while (TcpWorker.getInstance().isAuth() == true) {
						PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduAlarmCfgRdAnsw.class);
						if (null != answ) {
							PduAlarmCfgRdAnsw casted = (PduAlarmCfgRdAnsw) answ;
							if (Config.DATA_STATUS_PRESENT_VALID == casted.getDataStatus()) {
								CenStateAlarm currAlarm = new CenStateAlarm();
								currAlarm.cfgId = N;
								currAlarm.cfgLabel = casted.getLabel();

								mAlarm.add(currAlarm);
								Log.i("PessActivity", String.format("cen_acquire: adding alarm(%02d)", N));
							}
							bRunStatus = true;
							break;
						}
					}
				}
			}

			if (bRunStatus) {
				bResStatus = true;
			} else {
				bResStatus = false;
			}
		}

		// ---- Programs
		if (true) {
			boolean bRunStatus = bResStatus;
			// Programs are listed only if used and allowed to this user, so usedFlg and manageFlg
			// are always true on the entries created here.
			for (int N = 0; ((bRunStatus) && (N < mCenConfig.getPROGRAM_N())); N += 1) {
				Log.i("PessActivity", String.format("cen_acquire: PROGRAM - Sending CMD: %02X", PduProgramCfgRdCmd.PduId));
				PduProgramCfgRdCmd cmd = new PduProgramCfgRdCmd(N);
				TcpWorker.getInstance().putPduCmd(cmd);

				bRunStatus = false;

				if (true) {
					while (TcpWorker.getInstance().isAuth() == true) {
						PduAnsw answ = TcpWorker.getInstance().getPduAnsw(PduProgramCfgRdAnsw.class);
						if (null != answ) {
							PduProgramCfgRdAnsw casted = (PduProgramCfgRdAnsw) answ;
							if (Config.DATA_STATUS_PRESENT_VALID == casted.getDataStatus()) {
								// The permission check runs again on the next line; both calls
								// read the same code data, so they give the same result.
								if (casted.getUsed() && CanManageProgram(N))
								{
									CenStateProgram currProgram = new CenStateProgram();
									currProgram.cfgId = N;
									currProgram.cfgLabel = casted.getLabel();
									currProgram.usedFlg = casted.getUsed();
									currProgram.exeFlg = false;
									currProgram.manageFlg = CanManageProgram(N);
									currProgram.canAbortFlg = casted.getCanAbort();

									mProgram.add(currProgram);
									Log.i("PessActivity", String.format("cen_acquire: adding program(%02d)", N));
								}
							}
							bRunStatus = true;
							break;
						}
					}
				}
			}

			if (bRunStatus) {
				bResStatus = true;
			} else {
				bResStatus = false;
			}
		}

		// Only a fully successful refresh records the time and user, so callers can treat a zero
		// time or a -1 user as not loaded.
		if (bResStatus) {
			mLastStructureRefresh = System.currentTimeMillis();
			mLastUserId = userId;
		}

		// ERROR covers a lost link and any answer with invalid data in the header phases.
		return bResStatus ? CEN_STATUS_OK : CEN_STATUS_ERROR;
	}

	/**
	 * Only starting the task is under this object's lock; building the command, waiting and
	 * storing the answer happen on the AsyncTask's background thread afterwards. _cb may be null.
	 */
	public synchronized void doAction(final Class<?> type, final putPduListener _cb) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				boolean ret = false;
				// getPdu runs here, on the background thread and outside this object's lock, and
				// it consumes pending uiExe and requestExecute marks even if no answer ever comes
				// back.
				PduCmd cmd = getPdu(type);
				PduAnsw pduAnsw = null;

				if(null != cmd) {
					TcpWorker.getInstance().putPduCmd(cmd);

					// Waits for the answer class the command names, stopping on cancellation or
					// loss of authentication.
					while (!isCancelled() && (TcpWorker.getInstance().isAuth() == true)) {
						pduAnsw = TcpWorker.getInstance().getPduAnsw(cmd.getPduAnswClass());
						if (null != pduAnsw) {
							break;
						}
					}

					// An unknown type gives a null command, so the result is false and nothing is
					// sent.
					ret = (null != pduAnsw);
				}

				// The answer is stored; its handling does not change the result
				if(ret)
					VarStorage.profileList.getCurrentProfile().getCenState().putPdu(pduAnsw);
				// The answer is stored in the CenState of the current profile in VarStorage rather
				// than through this reference, and putPdu's own result is ignored.
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean ret) {
				// AsyncTask runs this on the main thread and skips it for a cancelled task, so a
				// cancelled action never calls back.
				if (null != ret) {
					if (ret) {
						if (null != _cb)
							_cb.onRes(true);
					} else {
						if (null != _cb)
							_cb.onRes(false);
					}
				}
			}
		}.execute();
	}

	/**
	 * Told on the main thread whether an answer came back for the action.
	 */
	public interface putPduListener
	{
		void onRes(boolean ret);
	}


	/**
	 * Routes an answer by its PDU class and updates the existing entries whose cfgId it covers; it
	 * never adds or removes entries apart from the anomaly list. Returns false for null or for a
	 * class it does not handle.
	 */
	private synchronized boolean putPdu(PduAnsw data) {
		boolean ret = false;

		if (null != data) {
			ret = true;

			if (data.getPduClass() == PduCenStRdAnsw.class) {
				PduCenStRdAnsw casted = (PduCenStRdAnsw) data;

				mCenState = casted.getState();
				mSurvEna = casted.getSurvEna();

				// Area enable, lock and ready-to-arm flags all come from one central-state answer,
				// looked up by each entry's cfgId.
				for (int N = 0; N < mArea.size(); N += 1) {
					mArea.get(N).enaFlg = casted.getAreaEnaSt(mArea.get(N).cfgId);
					mArea.get(N).lockFlg = casted.getAreaLockSt(mArea.get(N).cfgId);
					mArea.get(N).insRdyFlg = casted.getAreaInsReadySt(mArea.get(N).cfgId);
				}

				for (int N = 0; N < mAlarm.size(); N += 1) {
					mAlarm.get(N).alarmFlg = casted.getAlarmAlarmSt(mAlarm.get(N).cfgId);
				}

				// At most one program is marked as executing; if the running id matches no listed
				// program, all are cleared and m_bExecutingProgram stays false.
				int runningProgram = casted.getRunningProgram();
				m_bExecutingProgram = false;
				for (int N = 0; N < mProgram.size(); N += 1) {
					if (mProgram.get(N).cfgId == runningProgram) {
						mProgram.get(N).exeFlg = true;
						m_bExecutingProgram = true;
					} else {
						mProgram.get(N).exeFlg = false;
					}
				}

				// Anomalies are rebuilt from scratch on every state answer, one entry per active
				// flag, in this fixed order.
				mAnom.clear();

				if (casted.getAnomPow() == true) {
					// Labels come from the app's string resources through VarStorage's stored
					// context, so a context must be available when state answers arrive.
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_pow)));
				}
				if (casted.getAnomBat() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_bat)));
				}
				if (casted.getAnomPstn() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_pstn)));
				}
				if (casted.getAnomGsm() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_gsm)));
				}
				if (casted.getAnomTamper() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_tamper)));
				}
				if (casted.getAnomWireDis() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_wire_dis)));
				}
				if (casted.getAnomMaint() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_maint)));
				}
				if (casted.getAnomSirFuse() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_sir_fuse)));
				}
				if (casted.getAnomBatInefficient() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_bat_ineff)));
				}
				if (casted.getAnomRf() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_rf)));
				}
				if (casted.getAnomRs485() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_rs485)));
				}
				if (casted.getAnomDateTime() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_datetime)));
				}
				if (casted.getAnomSen() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_sen)));
				}
				if (casted.getAnomOverload() == true) {
					mAnom.add(new CenStateAnom(VarStorage.volatileCurrentContext.getString(R.string.anom_overload)));
				}
			} else if (data.getPduClass() == PduOutStRdAnsw.class) {
				PduOutStRdAnsw casted = (PduOutStRdAnsw) data;

				// Only listed, used outputs are updated; ids without an entry are ignored.
				for (int N = 0; N < mOut.size(); N += 1) {
					mOut.get(N).enaFlg = casted.getOutSt(mOut.get(N).cfgId);
				}
			} else if (data.getPduClass() == PduInStRdAnsw.class) {
				PduInStRdAnsw casted = (PduInStRdAnsw) data;

				for (int N = 0; N < mIn.size(); N += 1) {
					CenStateIn currIn = mIn.get(N);

					// alarmFiredFlg latches on the change from any other state into alarm, for
					// managed inputs only; nothing in this class ever clears it.
					if (currIn.st != CenStateIn.IN_ST_ALLARME_ID) {
						if (casted.getInSt(currIn.cfgId) == CenStateIn.IN_ST_ALLARME_ID && currIn.manageFlg) {
							mIn.get(N).alarmFiredFlg = true;
						}
					}

					// The state is read after the transition check, so the check compares the
					// previous st with the new one.
					mIn.get(N).st = casted.getInSt(currIn.cfgId);
					mIn.get(N).enaFlg = casted.getInEnaSt(currIn.cfgId);
					mIn.get(N).memFlg = casted.getInMemorySt(currIn.cfgId);
					mIn.get(N).esclFlg = casted.getInEsclusionSt(currIn.cfgId);
				}
			} else if (data.getPduClass() == PduAlarmStRdAnsw.class) {
				PduAlarmStRdAnsw casted = (PduAlarmStRdAnsw) data;

				for (int N = 0; N < mAlarm.size(); N += 1) {
					mAlarm.get(N).enaFlg = casted.getEnaSt(mAlarm.get(N).cfgId);
				}
			} else if (data.getPduClass() == PduProgramExeWrAnsw.class) {
				PduProgramExeWrAnsw casted = (PduProgramExeWrAnsw) data;
				m_nLastProgramExeResult = casted.getResponseStatus();
			} else {
				// A non-null answer of an unhandled class is reported as not stored.
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Builds the command for the requested class from the current lists, or returns null for a
	 * class it does not know. For write commands each entry sends its pending uiExe choice if it
	 * has one, and otherwise its last known enaFlg. The pending choice is then cleared to VOID, so
	 * it is sent once only.
	 */
	private PduCmd getPdu(Class<?> type) {
		PduCmd ret = null;

		if (type == PduCenStWrCmd.class) {
			PduCenStWrCmd cmd = new PduCenStWrCmd();
			// State and surveillance flag are echoed from the last state answer or from
			// setSurvEna.
			cmd.setStatus(mCenState);
			cmd.setSurvEna(mSurvEna);

			for (int N = 0; N < mArea.size(); N += 1) {
				// VOID means no UI request, so the entry's current enable flag is repeated and the
				// central keeps its value.
				if (mArea.get(N).uiExe == eUiExe.VOID) {
					cmd.setAreaEnaSt(mArea.get(N).cfgId, mArea.get(N).enaFlg);
				} else {
					if (mArea.get(N).uiExe == eUiExe.ON) {
						cmd.setAreaEnaSt(mArea.get(N).cfgId, true);
					} else if (mArea.get(N).uiExe == eUiExe.OFF) {
						cmd.setAreaEnaSt(mArea.get(N).cfgId, false);
					}

					// Cleared when the command is built, before the answer; a lost answer drops
					// the request.
					mArea.get(N).uiExe = eUiExe.VOID;
				}
			}

			ret = cmd;
		} else if (type == PduOutStWrCmd.class) {
			PduOutStWrCmd cmd = new PduOutStWrCmd();

			for (int N = 0; N < mOut.size(); N += 1) {
				if (mOut.get(N).uiExe == eUiExe.VOID) {
					cmd.setOutSt(mOut.get(N).cfgId, mOut.get(N).enaFlg);
				} else {
					if (mOut.get(N).uiExe == eUiExe.ON) {
						cmd.setOutSt(mOut.get(N).cfgId, true);
					} else if (mOut.get(N).uiExe == eUiExe.OFF) {
						cmd.setOutSt(mOut.get(N).cfgId, false);
					}

					mOut.get(N).uiExe = eUiExe.VOID;
				}
			}

			ret = cmd;
		} else if (type == PduOutStWrCmdV2.class) {
			// Same one-shot rule as PduOutStWrCmd, only for the V2 command class.
			PduOutStWrCmdV2 cmd = new PduOutStWrCmdV2();

			for (int N = 0; N < mOut.size(); N += 1) {
				if (mOut.get(N).uiExe == eUiExe.VOID) {
					cmd.setOutSt(mOut.get(N).cfgId, mOut.get(N).enaFlg);
				} else {
					if (mOut.get(N).uiExe == eUiExe.ON) {
						cmd.setOutSt(mOut.get(N).cfgId, true);
					} else if (mOut.get(N).uiExe == eUiExe.OFF) {
						cmd.setOutSt(mOut.get(N).cfgId, false);
					}

					mOut.get(N).uiExe = eUiExe.VOID;
				}
			}

			ret = cmd;
		} else if (type == PduInStWrCmd.class) {
			// Inputs use the same rule, applied to their enable (bypass) state.
			PduInStWrCmd cmd = new PduInStWrCmd();

			for (int N = 0; N < mIn.size(); N += 1) {
				if (mIn.get(N).uiExe == eUiExe.VOID) {
					cmd.setInEnaSt(mIn.get(N).cfgId, mIn.get(N).enaFlg);
				} else {
					if (mIn.get(N).uiExe == eUiExe.ON) {
						cmd.setInEnaSt(mIn.get(N).cfgId, true);
					} else if (mIn.get(N).uiExe == eUiExe.OFF) {
						cmd.setInEnaSt(mIn.get(N).cfgId, false);
					}

					mIn.get(N).uiExe = eUiExe.VOID;
				}
			}

			ret = cmd;
		} else if (type == PduAlarmStWrCmd.class) {
			// Alarms follow the same one-shot rule.
			PduAlarmStWrCmd cmd = new PduAlarmStWrCmd();

			for (int N = 0; N < mAlarm.size(); N += 1) {
				if (mAlarm.get(N).uiExe == eUiExe.VOID) {
					cmd.setEnaSt(mAlarm.get(N).cfgId, mAlarm.get(N).enaFlg);
				} else {
					if (mAlarm.get(N).uiExe == eUiExe.ON) {
						cmd.setEnaSt(mAlarm.get(N).cfgId, true);
					} else if (mAlarm.get(N).uiExe == eUiExe.OFF) {
						cmd.setEnaSt(mAlarm.get(N).cfgId, false);
					}

					mAlarm.get(N).uiExe = eUiExe.VOID;
				}
			}

			ret = cmd;
		} else if (type == PduCenLockWrCmd.class) {
			// Lock state has no pending request: every area's current lockFlg is sent as it
			// stands.
			PduCenLockWrCmd cmd = new PduCenLockWrCmd();

			for (int N = 0; N < mArea.size(); N += 1) {
				cmd.setAreaLockSt(mArea.get(N).cfgId, mArea.get(N).lockFlg);
			}

			ret = cmd;
		} else if (type == PduProgramExeWrCmd.class) {
			// Cleared first so that a later read shows only the result of this command's answer.
			m_nLastProgramExeResult = 0;
			PduProgramExeWrCmd cmd = new PduProgramExeWrCmd();
			boolean bResetExecuting = true;
			int n;
			// Only the first program in list order with requestExecute is sent; its flag is
			// cleared and any other requests stay queued.
			for (n = 0; n < mProgram.size(); n += 1) {
				if (mProgram.get(n).requestExecute) {
					cmd.SetProgramToExecute(mProgram.get(n).cfgId);
					mProgram.get(n).requestExecute = false;
					bResetExecuting = false;
					break;
				}
			}
			// With no request pending, the same command is used to abort whatever program is
			// running.
			if (bResetExecuting)
				cmd.AbortExecutingProgram();
			ret = cmd;
		} else if (type == PduCenStRdCmd.class) {
			ret = new PduCenStRdCmd();
		} else if (type == PduInStRdCmd.class) {
			ret = new PduInStRdCmd();
		} else if (type == PduOutStRdCmd.class) {
			ret = new PduOutStRdCmd();
		} else if (type == PduAlarmStRdCmd.class) {
			ret = new PduAlarmStRdCmd();
		}

		return ret;
	}

	/**
	 * VOID means no pending UI change; ON and OFF force the next write command's value for that
	 * entry.
	 */
	public enum eUiExe {VOID, ON, OFF}

	/**
	 * These are inner classes, so serializing any entry also serializes the CenState that holds
	 * it.
	 */
	public class CenStateArea implements Serializable {
		private static final long serialVersionUID = -4593680462570713597L;

		public CenStateArea() {
			uiExe = eUiExe.VOID;
		}

		public boolean enaFlg;
		public String cfgLabel;
		public int cfgId;
		public boolean lockFlg;
		public boolean insRdyFlg;
		public boolean manageFlg;
		public eUiExe uiExe;
	}

	/**
	 * Holds only the display label of one active anomaly.
	 */
	public class CenStateAnom implements Serializable {
		private static final long serialVersionUID = -4204697602184225377L;

		public CenStateAnom(String label) {
			cfgLabel = label;
		}

		public String cfgLabel;
	}

	public class CenStateOut implements Serializable {
		private static final long serialVersionUID = 2050720071245541482L;

		public CenStateOut() {
			uiExe = eUiExe.VOID;
		}

		public boolean enaFlg;
		public String cfgLabel;
		public int cfgId;
		public eUiExe uiExe;
	}

	/**
	 * Same shape as an area entry without the ready flag; no code shown here fills mFunc.
	 */
	public class CenStateFunc implements Serializable {
		private static final long serialVersionUID = -7743585707574527480L;

		public CenStateFunc() {
			uiExe = eUiExe.VOID;
		}

		public boolean enaFlg;
		public String cfgLabel;
		public int cfgId;
		public boolean lockFlg;
		public boolean manageFlg;
		public eUiExe uiExe;
	}

	/**
	 * st holds the raw input state from PduInStRdAnsw; putPdu compares it with IN_ST_ALLARME_ID to
	 * detect new alarms.
	 */
	public class CenStateIn implements Serializable {
		private static final long serialVersionUID = 8182833036943187147L;
		public static final int IN_ST_RIPOSO_ID = 0;
		public static final int IN_ST_ALLARME_ID = 1;
		public static final int IN_ST_SABOTAGGIO_ID = 2;
		public static final int IN_ST_MASCHERAMENTO_ID = 3;

		public CenStateIn() {
			uiExe = eUiExe.VOID;
		}

		public boolean enaFlg;
		public String cfgLabel;
		public int cfgId;
		public boolean memFlg;
		public boolean alarmFiredFlg;
		public boolean manageFlg;
		public boolean esclFlg;
		public int st;
		public eUiExe uiExe;
	}

	public class CenStateAlarm implements Serializable {
		private static final long serialVersionUID = -8081807653663552742L;

		public CenStateAlarm() {
			uiExe = eUiExe.VOID;
		}

		public boolean enaFlg;
		public String cfgLabel;
		public int cfgId;
		public boolean alarmFlg;
		public eUiExe uiExe;
	}

	/**
	 * requestExecute is the queue mark getPdu reads; exeFlg mirrors the running program from the
	 * state answer.
	 */
	public class CenStateProgram implements Serializable {
		private static final long serialVersionUID = 7355694495894881392L;
		public String cfgLabel;
		public int cfgId;
		public boolean requestExecute;
		public boolean exeFlg;
		public boolean usedFlg;
		public boolean manageFlg;
		public boolean canAbortFlg;
	}

	public synchronized CenConfig getCenConfig() {
		return mCenConfig;
	}

	public synchronized boolean getSurvEna() {
		return mSurvEna;
	}

	public synchronized void setSurvEna(boolean xSurvEna) {
		mSurvEna = xSurvEna;
	}

	public synchronized int getOutCnt() {
		return mOut.size();
	}

	/**
	 * Index is a list position, not a cfgId; an out-of-range index returns null because the
	 * exception is swallowed.
	 */
	public synchronized CenStateOut getOut(int index) {
		CenStateOut ret = null;

		try {
			ret = mOut.get(index);
		} catch (Exception ex) {

		}

		return ret;
	}

	/**
	 * Linear scan that returns the first entry with this cfgId, or null; use it instead of getOut
	 * when holding a cfgId, since outputs are listed sparsely.
	 */
	public synchronized CenStateOut searchOut(int cfgId) {
		CenStateOut ret = null;

		if (null != mOut) {
			for (int N = 0; N < mOut.size(); N += 1) {
				if (mOut.get(N).cfgId == cfgId) {
					ret = mOut.get(N);
					break;
				}
			}
		}

		return ret;
	}

	public synchronized int getInCnt() {
		return mIn.size();
	}

	/**
	 * After a full refresh, position and cfgId agree for inputs because every id is listed.
	 */
	public synchronized CenStateIn getIn(int index) {
		CenStateIn ret = null;

		try {
			ret = mIn.get(index);
		} catch (Exception ex) {

		}

		return ret;
	}

	/**
	 * Returns null when no input has this cfgId, for example after a failed or partial refresh.
	 */
	public synchronized CenStateIn searchIn(int cfgId) {
		CenStateIn ret = null;

		if (null != mIn) {
			for (int N = 0; N < mIn.size(); N += 1) {
				if (mIn.get(N).cfgId == cfgId) {
					ret = mIn.get(N);
					break;
				}
			}
		}

		return ret;
	}

	public synchronized int getAlarmCnt() {
		return mAlarm.size();
	}

	/**
	 * Alarms are listed only with valid data, so positions may skip cfgIds.
	 */
	public synchronized CenStateAlarm getAlarm(int index) {
		CenStateAlarm ret = null;

		try {
			ret = mAlarm.get(index);
		} catch (Exception ex) {

		}

		return ret;
	}

	public synchronized int getAreaCnt() {
		return mArea.size();
	}

	/**
	 * Out-of-range positions give null rather than an exception.
	 */
	public synchronized CenStateArea getArea(int index) {
		CenStateArea ret = null;

		try {
			ret = mArea.get(index);
		} catch (Exception ex) {

		}

		return ret;
	}

	public synchronized CenStateArea searchArea(int cfgId) {
		CenStateArea ret = null;

		if (null != mArea) {
			for (int N = 0; N < mArea.size(); N += 1) {
				if (mArea.get(N).cfgId == cfgId) {
					ret = mArea.get(N);
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * A null mFunc counts as empty.
	 */
	public synchronized int getFuncCnt() {
		return (null != mFunc) ? mFunc.size() : 0;
	}

	/**
	 * With mFunc null the NullPointerException is caught as well, so this returns null.
	 */
	public synchronized CenStateFunc getFunc(int index) {
		CenStateFunc ret = null;

		try {
			ret = mFunc.get(index);
		} catch (Exception ex) {

		}

		return ret;
	}

	public synchronized CenStateFunc searchFunction(int cfgId) {
		CenStateFunc ret = null;

		if (null != mFunc) {
			for (int N = 0; N < mFunc.size(); N += 1) {
				if (mFunc.get(N).cfgId == cfgId) {
					ret = mFunc.get(N);
					break;
				}
			}
		}

		return ret;
	}

	public synchronized int getAnomCnt() {
		return mAnom.size();
	}

	/**
	 * Positions follow the fixed flag order used in putPdu, and the list changes on every state
	 * answer.
	 */
	public synchronized CenStateAnom getAnom(int index) {
		CenStateAnom ret = null;

		try {
			ret = mAnom.get(index);
		} catch (Exception ex) {

		}

		return ret;
	}

	public synchronized int getProgramCnt() {
		return mProgram.size();
	}

	public synchronized CenStateProgram getProgram(int index) {
		CenStateProgram ret = null;

		try {
			ret = mProgram.get(index);
		} catch (Exception ex) {

		}

		return ret;
	}

	/**
	 * Reflects only the last central-state answer, not commands sent since.
	 */
	public synchronized boolean IsExecutingProgram() {
		return m_bExecutingProgram;
	}

	/**
	 * 0 after a new execute command is built, until its answer is stored by putPdu.
	 */
	public synchronized int getLastProgramExeResult() {
		return m_nLastProgramExeResult;
	}

	/**
	 * Drops every pending one-shot change for areas, outputs, inputs and alarms; program
	 * requestExecute marks are left as they are.
	 */
	public synchronized void resetUiExeFlag() {
		if (null != mArea) {
			for (int N = 0; N < mArea.size(); N += 1)
				mArea.get(N).uiExe = eUiExe.VOID;
		}

		if (null != mOut) {
			for (int N = 0; N < mOut.size(); N += 1)
				mOut.get(N).uiExe = eUiExe.VOID;
		}

		if (null != mIn) {
			for (int N = 0; N < mIn.size(); N += 1)
				mIn.get(N).uiExe = eUiExe.VOID;
		}

		if (null != mAlarm) {
			for (int N = 0; N < mAlarm.size(); N += 1)
				mAlarm.get(N).uiExe = eUiExe.VOID;
		}
	}

	/**
	 * Returns the flag as left by the last refresh, which sets it to false.
	 */
	public boolean isRfOutEnabled() {
		return mOutRfEnabled;
	}

}
