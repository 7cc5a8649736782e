/*
 * Runs the main menu of an alarm-panel client: its buttons open the input, output, area, 24-hour
 * alarm, anomaly, log and program screens, and their icons show the current panel state. On resume
 * it either starts a polling loop right away or first runs TaskCentralStructureRefresh in the
 * background, and that task starts the loop when it finishes. Each poll checks TcpWorker
 * authentication, then queues read commands through the current profile's CenState and recomputes
 * the icons when the panel status read succeeds. The static m_lockUpdate keeps the icon update and
 * the background structure refresh from running at the same time. The footer video button's click
 * behaviour depends on the intent action, and it can be switched later by a GVCommandsManager
 * login callback.
 */
package it.csystem.android.pess.elios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStRdCmd;
import it.csystem.android.pess.elios.pdu.common.PduCenStRdCmd;
import it.csystem.android.pess.elios.pdu.common.PduCenStWrCmd;
import it.csystem.android.pess.elios.pdu.in.PduInStRdCmd;
import it.csystem.android.pess.elios.pdu.out.PduOutStRdCmd;
import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.KillableRunnable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class PessMenuActivity extends AppCompatActivity {

    private static final String TAG = PessMenuActivity.class.getName();
    /**
     * Delay between two polls; the runnable reposts itself with this delay after every run.
     */
    private static final long CENTRAL_CONNECTION_CHECK_INTERVAL_MILLIS = 2000;
    /**
     * Static, so the poll on the main thread and the static nested task's doInBackground share one
     * lock whichever instance created them.
     */
    private static final Object m_lockUpdate = new Object();

    private ConnectionManager m_connectionManager;
    private ProgressDialog m_dialog;
    private ImageView mButtonCmdLog, mButtonCmdIn, mButtonCmdOut, mButtonCmdArea, mButtonCmdFunc, mButtonCmdAlarm, mButtonCmdAnom, mButtonCmdProgram;
    private TextView mTextNumAnom;
    /**
     * Read inside click listeners at click time, so a later login result changes what an already
     * installed video listener does.
     */
    private AtomicBoolean m_isLogged = new AtomicBoolean();
    private AtomicBoolean m_isFailure = new AtomicBoolean();
    private ImageView buttonVideo;
    /**
     * Bound to the main looper; showBar uses it to install the not-available listener.
     */
    private Handler m_Handler = new Handler(Looper.getMainLooper());

    private TaskCentralStructureRefresh m_taskCentralStructureRefresh;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the poll and its UI updates run there.
     */
    private Handler m_centralConnectionHandler = new Handler();
    /**
     * Poll body, wrapped in KillableRunnable; onResume and onPostExecute activate it, onPause
     * kills it.
     */
    private KillableRunnable m_centralConnectionRunnable = new KillableRunnable(new Runnable() {

        @Override
        public void run() {
            // When the TCP session is no longer authenticated, the profile screen is brought up;
            // CLEAR_TOP finishes the activities above an existing profile instance, this menu
            // included.
            if (!TcpWorker.getInstance().isAuth()) {
                Intent intent = new Intent(getApplicationContext(), PessProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                overridePendingTransition(R.anim.effect_prev_enter, R.anim.effect_prev_exit);

            } else {
                Log.i("PessMenuAct", "Runnable - UpdateState");
                updateState();
            }
            // Reposted in both branches, so the loop keeps going every 2000 ms until onPause
            // removes it.
            m_centralConnectionHandler.postDelayed(m_centralConnectionRunnable, CENTRAL_CONNECTION_CHECK_INTERVAL_MILLIS);
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // The theme must be set before setContentView so the layout and the R.attr icons resolved
        // later use it; 1 selects the black theme, any other value the white one.
        if (VarStorage.configLayoudId == 1) {
            setTheme(R.style.AppBlackTheme);
        } else {
            setTheme(R.style.AppWhiteTheme);
        }

        setContentView(R.layout.activity_pess_menu);

        // The action bar title is the current profile's name, so profileList and its current
        // profile must already exist here.
        Util.loadActionBar(this, VarStorage.profileList.getCurrentProfile().getName());

        mButtonCmdIn = findViewById(R.id.button_in);
        mButtonCmdOut = findViewById(R.id.button_out);
        mButtonCmdArea = findViewById(R.id.button_area);
        mButtonCmdAlarm = findViewById(R.id.button_alarm24);
        mButtonCmdAnom = findViewById(R.id.button_anom);
        mButtonCmdLog = findViewById(R.id.button_log);
        mTextNumAnom = findViewById(R.id.text_anom2);

        // Labels are upper-cased at runtime from the layout text, so the string resources can stay
        // mixed case.
        TextView textViewIn = findViewById(R.id.text_in);
        textViewIn.setText(textViewIn.getText().toString().toUpperCase());
        TextView textViewOut = findViewById(R.id.text_out);
        textViewOut.setText(textViewOut.getText().toString().toUpperCase());
        TextView textViewArea = findViewById(R.id.text_area);
        textViewArea.setText(textViewArea.getText().toString().toUpperCase());
        TextView textViewAlarm24 = findViewById(R.id.text_alarm24);
        textViewAlarm24.setText(textViewAlarm24.getText().toString().toUpperCase());
        TextView textViewAnom = findViewById(R.id.text_anom);
        textViewAnom.setText(textViewAnom.getText().toString().toUpperCase());
        TextView textViewProgram = findViewById(R.id.text_program);
        textViewProgram.setText(textViewProgram.getText().toString().toUpperCase());
        TextView textViewLog = findViewById(R.id.text_log);
        textViewLog.setText(textViewLog.getText().toString().toUpperCase());


        mButtonCmdProgram = findViewById(R.id.button_program);

        // A normal click opens the matching screen; the area button's long click arms or disarms
        // all areas at once.
        mButtonCmdIn.setOnClickListener(view -> goToActivity(PessInActivity.class));
        mButtonCmdOut.setOnClickListener(view -> goToActivity(PessOutActivity.class));
        mButtonCmdArea.setOnClickListener(view -> goToActivity(PessAreaActivity.class));
        mButtonCmdAlarm.setOnClickListener(view -> goToActivity(PessAlarmActivity.class));
        mButtonCmdAnom.setOnClickListener(view -> goToActivity(PessAnomActivity.class));
        mButtonCmdLog.setOnClickListener(view -> goToActivity(PessLogActivity.class));
        mButtonCmdArea.setOnLongClickListener(view -> btnAreeLongClick());
        mButtonCmdProgram.setOnClickListener(view -> goToActivity(PessProgramActivity.class));

        // The footer video button is set up from the starting intent; onNewIntent repeats this for
        // later intents.
        showBar(getIntent());
    }

    private void onFuncButtonClick(View view) {
        goToActivity(PessFuncActivity.class);
    }

    /**
     * Counts managed areas that are armed; with none it arms every managed area, otherwise it
     * disarms them. Locked areas are skipped unless IgnoreLocks. Example: A armed, B disarmed, C
     * locked and disarmed gives a count of 1, so A and B are set OFF, C is untouched and one write
     * is sent. Returning true consumes the long click, so no normal click follows.
     */
    public boolean btnAreeLongClick() {

        int i, nAreeInserite = 0, nOperazioni = 0;

        final CenState cenState = VarStorage.profileList.getCurrentProfile().getCenState();

        for (i = 0; i < cenState.getAreaCnt(); i++) {
            if (cenState.getArea(i).manageFlg) {
                if (cenState.getArea(i).enaFlg) {
                    nAreeInserite++;
                }
            }
        }

        // Only manageFlg areas count, so areas this user cannot manage never block the arm-all
        // branch.
        if (nAreeInserite == 0) // ************************  INSERISCI TUTTO ***************************
        {

            for (i = 0; i < cenState.getAreaCnt(); i++) {
                CenState.CenStateArea area = cenState.getArea(i);
                if (area != null) {
                    if (area.manageFlg) {
                        // A locked area is left as it is unless the panel state says locks are
                        // ignored.
                        if (cenState.IgnoreLocks() || (cenState.getArea(i).lockFlg == false)) {
                            cenState.getArea(i).enaFlg = true;
                            cenState.getArea(i).uiExe = CenState.eUiExe.ON;
                            nOperazioni++;
                        }
                    }
                }
            }
            // When no area could be changed (none managed, or all locked), no command is sent and
            // no toast shown.
            if (nOperazioni != 0) {
                // The local area flags are changed first, then one PduCenStWrCmd sends them with
                // no listener, so no result is reported here.
                cenState.doAction(PduCenStWrCmd.class, null);
                Toast.makeText(getApplicationContext(), getString(R.string.inserimento), Toast.LENGTH_LONG).show();
            }

        } else // *****************************  DISINSERISCI TUTTO ******************************
        {
            // When the panel allows only arming, disarm-all changes no area and shows only an
            // error toast.
            if (!cenState.CanManageOnlyON()) {

                for (i = 0; i < cenState.getAreaCnt(); i++) {
                    CenState.CenStateArea area = cenState.getArea(i);
                    if (area != null) {
                        if (area.manageFlg) {
                            if (cenState.IgnoreLocks() || (cenState.getArea(i).lockFlg == false)) {
                                cenState.getArea(i).enaFlg = false;
                                cenState.getArea(i).uiExe = CenState.eUiExe.OFF;
                                nOperazioni++;
                            }
                        }
                    }
                }
                if (nOperazioni != 0)
                {
                    cenState.doAction(PduCenStWrCmd.class, null);
                    Toast.makeText(getApplicationContext(), getString(R.string.disinserimento), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.errOperazione), Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
            showBar(intent);
        }
    }

    /**
     * Compares the action with four string resources; a null or unknown action installs a listener
     * that only shows an unknown-error toast.
     */
    private void showBar(Intent intent) {
        String action = intent.getAction();
        findViewById(R.id.included_footbar).setVisibility(View.VISIBLE);

        buttonVideo = findViewById(R.id.btnVideo);

        // Gateway login already succeeded: the button opens the video screen directly.
        if (action != null && action.equals(getString(R.string.get_gv_ok_action_name))) {
            m_isLogged.set(true);
            buttonVideo.setOnClickListener(view -> {
                goToActivity(PessVideoActivity.class);
            });
        } else if (action != null && action.equals(getString(R.string.get_gv_ko_action_name))) {
            m_isLogged.set(false);
            // Gateway login failed: the listener checks m_isLogged on each click, so once the
            // login wait sets it true the same listener opens the video screen.
            runOnUiThread(() ->
                    buttonVideo.setOnClickListener(view -> {
                        if (!m_isLogged.get()) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.warning_gateway_still_unavailable_msg,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            goToActivity(PessVideoActivity.class);
                        }
                    })

            );
            addWaitForLoginListener();
        } else if (action != null && action.equals(getString(R.string.get_gv_no_available_action_name))) {
            m_isLogged.set(false);
            // Gateway not available: the listener only warns, but the login wait installed next
            // can replace it with one that opens video.
            m_Handler.post(() -> {
                buttonVideo.setOnClickListener(view -> {
                    Toast.makeText(getApplicationContext(),
                            R.string.warning_gateway_not_supported,
                            Toast.LENGTH_LONG).show();

                });
                addWaitForLoginListener();
            });
        } else if (action != null && action.equals(getString(R.string.warning_cannot_go_to_recordings))) {
            // This branch leaves m_isLogged unchanged, so its listener acts on the earlier login
            // result; the warning toast is shown once, straight away.
            runOnUiThread(() -> {
                buttonVideo.setOnClickListener(view -> {
                    if (!m_isLogged.get()) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.warning_gateway_still_unavailable_msg,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        goToActivity(PessVideoActivity.class);
                    }
                });

                Toast.makeText(getApplicationContext(), R.string.warning_cannot_go_to_recordings, Toast.LENGTH_LONG).show();

            });
            addWaitForLoginListener();
        } else {
            m_isLogged.set(false);
            buttonVideo.setOnClickListener(view -> {
                Toast.makeText(getApplicationContext(),
                        R.string.warning_gateway_error_unknown,
                        Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Looks the manager up by name; if none is registered, no callback is set and the button keeps
     * its current listener. On a successful login the flags are updated and the listener is
     * replaced on the UI thread.
     */
    private void addWaitForLoginListener() {
        GVCommandsManager gvCommandsManager = (GVCommandsManager)
                CommandsManagerFactory.getInstance(
                        getString(
                                R.string.gv_commands_manager_name
                        )
                );
        if (gvCommandsManager != null) {
            gvCommandsManager.waitForLogin(isAuth -> {
                if (!isAuth) {
                    m_isLogged.set(false);
                } else {
                    m_isLogged.set(true);
                    m_isFailure.set(false);
                    runOnUiThread(() -> buttonVideo.setOnClickListener(view -> {
                        goToActivity(PessVideoActivity.class);
                    }));
                }
            });
        }
    }

    /**
     * For the profile screen this menu finishes instead of starting a new instance; any other
     * class is started with the forward transition.
     */
    private void goToActivity(Class activityClass) {
        if (activityClass.equals(PessProfileActivity.class)) {
            finish();
        } else {
            startActivity(new Intent(getApplicationContext(), activityClass));
            overridePendingTransition(R.anim.effect_next_enter, R.anim.effect_next_exit);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Parses the first two characters of the stored password as a decimal id, e.g. "0512" gives 5.
     * A null password or one shorter than two characters gives 0; a non-digit prefix makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int userIdFromPasswordGet() {
        int userId = 0;
        if (VarStorage.volatilePassword != null && VarStorage.volatilePassword.length() >= 2) {
            String s = VarStorage.volatilePassword.substring(0, 2);
            userId = Integer.parseInt(s);
        }
        return userId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the menu; the refresh item reloads the panel structure for the current user.
        // True is returned for every item, handled or not.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_structure_refresh:
                int userId = userIdFromPasswordGet();
                m_taskCentralStructureRefresh = new TaskCentralStructureRefresh(PessMenuActivity.this);
                m_taskCentralStructureRefresh.execute(userId);
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The cached structure is reused only if a refresh has happened (nonzero timestamp) for
        // this same user id. Example: lastUserId 5 and a password starting "07" give 7, so a full
        // refresh runs. In that case the task's onPostExecute starts the poll.
        int userId = userIdFromPasswordGet();
        if (VarStorage.profileList != null) {
            ProfileList.Profile profile = VarStorage.profileList.getCurrentProfile();
            if (profile != null && profile.getCenState() != null) {
                if (profile.getCenState().getLastStructureRefresh() != 0
                        && profile.getCenState().getLastUserId() == userId) {
                    // Pending UI execution marks are cleared, then polling starts after 1 ms.
                    VarStorage.profileList.getCurrentProfile().getCenState().resetUiExeFlag();
                    // Needed because onPause killed the runnable.
                    m_centralConnectionRunnable.activate();
                    m_centralConnectionHandler.postDelayed(m_centralConnectionRunnable, 1);
                } else {
                    m_taskCentralStructureRefresh = new TaskCentralStructureRefresh(this);
                    m_taskCentralStructureRefresh.execute(userId);
                }
            }
        } else {
            // Without a profile list nothing starts, neither polling nor refresh.
            Log.e(TAG, "VarProfile.profileList is null in onResume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // State is saved before the poll is stopped and the refresh cancelled.
        VarStorage.save(this);
        m_centralConnectionRunnable.kill();
        // Removes a run already queued on the handler, so none fires after pause.
        m_centralConnectionHandler.removeCallbacks(m_centralConnectionRunnable);

        // cancel(true) also interrupts doInBackground. A cancelled task does not run
        // onPostExecute, so the dialog is dismissed and the keep-screen-on flag cleared here
        // instead.
        if (m_taskCentralStructureRefresh != null) {
            m_taskCentralStructureRefresh.cancel(true);
        }
        if (m_dialog != null && m_dialog.isShowing()) {
            m_dialog.dismiss();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (m_connectionManager != null) {
            m_connectionManager.removeListener();
        }
    }

    /**
     * Enables or disables the seven menu buttons together; the video button is not affected. The
     * refresh result decides the value.
     */
    private void guiEnableButton(boolean enabled) {

        mButtonCmdLog.setEnabled(enabled);
        mButtonCmdIn.setEnabled(enabled);
        mButtonCmdOut.setEnabled(enabled);
        mButtonCmdArea.setEnabled(enabled);
        mButtonCmdAlarm.setEnabled(enabled);
        mButtonCmdAnom.setEnabled(enabled);
        mButtonCmdProgram.setEnabled(enabled);
    }

    /**
     * The 24-hour alarm icon is lit when any alarm is disabled or triggered; the loop stops at the
     * first match.
     */
    private void alarmStatusEna() {
        TypedValue typedValue = new TypedValue();
        int i;
        boolean daVisualizzare = false;
        CenState stato = VarStorage.profileList.getCurrentProfile().getCenState();

        for (i = 0; i < stato.getAlarmCnt(); i++) {
            if (!stato.getAlarm(i).enaFlg || stato.getAlarm(i).alarmFlg) {
                daVisualizzare = true;
                break;
            }
        }

        if (daVisualizzare) {
            getTheme().resolveAttribute(R.attr.allarmi24_on, typedValue, true);
        } else {
            getTheme().resolveAttribute(R.attr.allarmi24_off, typedValue, true);
        }
        mButtonCmdAlarm.setImageResource(typedValue.resourceId);
    }

    /**
     * Has no break: every input's alarmFiredFlg is cleared as a side effect, and the icon is lit
     * when any input has memFlg set.
     */
    private void alarmStatus() {
        TypedValue typedValue = new TypedValue();
        int i;
        boolean daVisualizzare = false;

        CenState stato = VarStorage.profileList.getCurrentProfile().getCenState();

        for (i = 0; i < stato.getInCnt(); i++) {
            if (stato.getIn(i).alarmFiredFlg) {
                stato.getIn(i).alarmFiredFlg = false;
            }
            if (stato.getIn(i).memFlg) {
                daVisualizzare = true;
            }
        }

        if (daVisualizzare) {
            getTheme().resolveAttribute(R.attr.ingressi_on, typedValue, true);
        } else {
            getTheme().resolveAttribute(R.attr.ingressi_off, typedValue, true);
        }
        mButtonCmdIn.setImageResource(typedValue.resourceId);
    }

    /**
     * The output icon is lit when at least one output is enabled.
     */
    private void outStatus() {
        TypedValue typedValue = new TypedValue();
        int i;
        boolean daVisualizzare = false;

        CenState stato = VarStorage.profileList.getCurrentProfile().getCenState();

        for (i = 0; i < stato.getOutCnt(); i++) {
            if (stato.getOut(i).enaFlg) {
                daVisualizzare = true;
                break;
            }
        }
        if (daVisualizzare) {
            getTheme().resolveAttribute(R.attr.uscite_on, typedValue, true);
        } else {
            getTheme().resolveAttribute(R.attr.uscite_off, typedValue, true);
        }
        mButtonCmdOut.setImageResource(typedValue.resourceId);
    }

    /**
     * Surveillance mode overrides the count. Otherwise 0 armed gives off, all managed armed gives
     * on and anything between gives partial; e.g. 2 of 4 gives partial. With no managed areas both
     * counts are 0, and the zero test comes first, so the icon is off.
     */
    private void areeStatus() {
        TypedValue typedValue = new TypedValue();
        int i;
        int nAree, nAreeInserite;

        CenState stato = VarStorage.profileList.getCurrentProfile().getCenState();

        nAree = 0;
        nAreeInserite = 0;

        for (i = 0; i < stato.getAreaCnt(); i++) {
            if (stato.getArea(i).manageFlg) {
                nAree++;
                if (stato.getArea(i).enaFlg) {
                    nAreeInserite++;
                }
            }
        }
        if (stato.getSurvEna()) {
            getTheme().resolveAttribute(R.attr.aree_srv, typedValue, true);
        } else {
            if (nAreeInserite == 0) {
                getTheme().resolveAttribute(R.attr.aree_off, typedValue, true);
            } else if (nAreeInserite == nAree) {
                getTheme().resolveAttribute(R.attr.aree_on, typedValue, true);
            } else {
                getTheme().resolveAttribute(R.attr.aree_on_parziale_1, typedValue, true);
            }
        }
        mButtonCmdArea.setImageResource(typedValue.resourceId);
    }

    /**
     * Counts functions that are both enabled and managed; one such function lights the icon.
     */
    private void funcStatus() {
        TypedValue typedValue = new TypedValue();
        int i;
        int funcsEna;

        CenState stato = VarStorage.profileList.getCurrentProfile().getCenState();

        funcsEna = 0;

        for (i = 0; i < stato.getFuncCnt(); i++) {
            if (stato.getFunc(i).enaFlg && stato.getFunc(i).manageFlg) {
                funcsEna++;
            }
        }

        if (funcsEna > 0) {
            getTheme().resolveAttribute(R.attr.funzioni_on, typedValue, true);
        } else {
            getTheme().resolveAttribute(R.attr.funzioni_off, typedValue, true);
        }
        mButtonCmdFunc.setImageResource(typedValue.resourceId);
    }

    /**
     * The loop leaves num_anomalie equal to getAnomCnt(); a positive count lights the icon and
     * shows the number in the badge.
     */
    private void anomStatus() {
        TypedValue typedValue = new TypedValue();
        int i;
        int num_anomalie = 0;
        CenState stato = VarStorage.profileList.getCurrentProfile().getCenState();
        for (i = 0; i < stato.getAnomCnt(); i++) {
            num_anomalie++;
        }

        if (num_anomalie > 0) {
            getTheme().resolveAttribute(R.attr.anomalie_on, typedValue, true);
            mTextNumAnom.setVisibility(View.VISIBLE);
            mTextNumAnom.setText(String.valueOf(num_anomalie));
        } else {
            getTheme().resolveAttribute(R.attr.anomalie_off, typedValue, true);
            // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift
            // when anomalies appear.
            mTextNumAnom.setVisibility(View.INVISIBLE);
        }
        mButtonCmdAnom.setImageResource(typedValue.resourceId);


    }

    /**
     * The first program with exeFlg set lights the icon; which program it is does not matter.
     */
    private void programStatus() {
        TypedValue typedValue = new TypedValue();
        int i;
        CenState.CenStateProgram runningProgram = null;

        CenState stato = VarStorage.profileList.getCurrentProfile().getCenState();
        for (i = 0; i < stato.getProgramCnt(); i++) {
            if (stato.getProgram(i).exeFlg) {
                runningProgram = stato.getProgram(i);
                break;
            }
        }

        if (runningProgram != null) {
            getTheme().resolveAttribute(R.attr.programmi_on, typedValue, true);
        } else {
            getTheme().resolveAttribute(R.attr.programmi_off, typedValue, true);
        }
        mButtonCmdProgram.setImageResource(typedValue.resourceId);
    }

    /**
     * Queues four reads; only the last, the panel status read, has a listener. After it succeeds,
     * all icons are recomputed from whatever input, output and alarm data CenState holds by then.
     * A failed read leaves the icons as they were.
     */
    public void updateState() {
        CenState.putPduListener onRes = success -> {

            if (success) {

                // Holding the shared lock keeps the icons from being computed while
                // structureRefresh rewrites the panel structure in the background.
                synchronized (m_lockUpdate) {
                    Log.i("PessMenuAct", "updateState - onRes");

                    alarmStatusEna();
                    alarmStatus();
                    outStatus();
                    areeStatus();
                    anomStatus();
                    programStatus();
                }
            }
        };

        VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduInStRdCmd.class, null);
        VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduOutStRdCmd.class, null);
        VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduAlarmStRdCmd.class, null);
        VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduCenStRdCmd.class, onRes);
    }

    /**
     * Static and holding only a WeakReference, so the task keeps no strong reference to the
     * activity. onPreExecute stops polling and shows a spinner; doInBackground refreshes under the
     * shared lock; onPostExecute either closes the menu or restarts polling.
     */
    private static class TaskCentralStructureRefresh extends AsyncTask<Integer, Void, Integer> {

        private WeakReference<PessMenuActivity> activityReference;

        TaskCentralStructureRefresh(PessMenuActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PessMenuActivity pa = activityReference.get();

            // Stops the queued poll so updateState does not send commands while the structure is
            // reloaded.
            pa.m_centralConnectionHandler.removeCallbacks(pa.m_centralConnectionRunnable);

            pa.m_dialog = new ProgressDialog(pa, R.style.ProgresstDialog);
            // Not cancelable, so the user cannot dismiss it while the refresh is running.
            pa.m_dialog.setCancelable(false);
            pa.m_dialog.setMessage(
                    pa
                            .getResources()
                            .getString(
                                    R.string.structure_refresh_load_dialog_title
                            )
            );

            pa.m_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pa.m_dialog.setProgress(0);
            pa.m_dialog.show();
            // The keep-screen-on flag is cleared again in onPostExecute, or in onPause when the task
            // is cancelled.
            pa.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Integer doInBackground(Integer... userIds) {

            // Only the first argument is used; both callers pass exactly one user id.
            int userId = userIds[0].intValue();
            int result;

            synchronized (m_lockUpdate) {
                Log.i("PessMenuAct", "structureRefresh");
                result = VarStorage.profileList.getCurrentProfile().getCenState().structureRefresh(userId);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // The dialog and window flag set in onPreExecute are undone first, whatever the
            // result.
            PessMenuActivity pa = activityReference.get();

            pa.m_dialog.dismiss();
            pa.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // 2: central model not supported
            if (result.intValue() == CenState.CEN_STATUS_MODEL_UNSUPPORTED) {

                pa.runOnUiThread(() -> Toast.makeText(
                        pa,
                        R.string.warning_central_model_not_supported,
                        Toast.LENGTH_LONG).show());

                // An unsupported panel model closes the menu after the toast.
                pa.finish();

            } else {
                // Buttons stay usable only after a successful refresh, result 0. The poll may have
                // been killed by an earlier onPause, so it is activated again before it is posted.
                pa.guiEnableButton(result.intValue() == CenState.CEN_STATUS_OK);
                pa.m_centralConnectionRunnable.activate();
                pa.m_centralConnectionHandler.postDelayed(
                        pa.m_centralConnectionRunnable,
                        1
                );
                // Saves the refreshed structure so a later onResume can skip the refresh for the
                // same user.
                VarStorage.save(pa);
            }
        }
    }
}
