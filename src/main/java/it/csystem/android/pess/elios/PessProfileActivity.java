/*
 * Lists the saved connection profiles held in the static VarStorage store and logs in to the one
 * the user picks. A tap makes that profile current and either reuses its stored password (quick
 * access with a non-empty password) or asks for one; startAccesTask then runs a push-registration
 * task and a connection task. The connection task connects the shared TcpWorker, polls until it is
 * authenticated, and on success opens PessMenuActivity; cloud profiles first build a GV commands
 * manager and a ConnectionManager. The progress dialog mDialog and VarStorage's current profile
 * and volatilePassword are shared between the activity and both tasks. onResume tears down any
 * open TCP and GV connection, and onPause saves VarStorage and cancels the tasks.
 */
package it.csystem.android.pess.elios;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import it.csystem.android.pess.elios.config.PushConfig;
import it.csystem.android.pess.elios.push.PessFcmListenerService;
import it.csystem.android.pess.elios.push.PessRegistrationIntentService;
import it.csystem.android.pess.elios.push.PessSendTokenRegistrationTask;
import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;

public class PessProfileActivity extends AppCompatActivity {
    private static final String TAG = PessProfileActivity.class.getName();
    /**
     * Request code handed to the Play services error dialog when the missing-services error is one
     * the user can resolve.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Built in onCreate; it reads the token-sent flag and token from the default shared
     * preferences.
     */
    BroadcastReceiver m_RegistrationBroadcastReceiver;
    private ListView listView = null;
    private PessProfileAdapter adapter = null;
    /**
     * Progress dialog shared with both AsyncTasks through their weak references; the dialog
     * methods replace it, startAccesTask creates it only if absent, and onPause dismisses it.
     */
    private ProgressDialog mDialog;
    /**
     * Both task handles are kept so onPause can cancel them; the registration task clears its own
     * field when it finishes.
     */
    private TaskCentralConnection m_taskCentralConnection;
    private TaskPessRegistrationIntentService m_taskPessRegistrationIntentService;
    //region GV
    private ConnectionManager connectionManager;
    //endregion

    public static boolean defaultOnKeyDown(int keyCode, KeyEvent event) {
        // Returns true to consume the key: the menu key only on a long press, the search key
        // always; every other key gives false so onKeyDown falls back to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return event.isLongPress();
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Loaded before CheckDBVersion and the layout choice, because both read VarStorage fields.
        VarStorage.load(this);
        CheckDBVersion();
        // A configLayoudId of 1 selects the black theme; any other value gives the white one.
        setContentView(VarStorage.configLayoudId == 1 ? R.layout.black_profile_activity : R.layout.white_profile_activity);
        Util.loadActionBar(this, true, true, false, R.string.activity_profile_name, R.drawable.ic_icona_app_scaled);
        listView = findViewById(R.id.profile_list);
        adapter = new PessProfileAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The list position indexes profileList directly, matching how the adapter maps rows.
            VarStorage.profileList.setCurrentProfile(VarStorage.profileList.getItem(position));
            // Example: a quick-access profile with a saved password connects at once; the same
            // profile with an empty password, or any profile without the flag, goes through the
            // password dialog.
            if (VarStorage.profileList.getCurrentProfile().getAccessoRapidoFlg() && !VarStorage.profileList.getCurrentProfile().getPassword().equals(""))
                startAccesTask(VarStorage.profileList.getCurrentProfile().getPassword());
            else
                showPasswordDialog(VarStorage.profileList.getCurrentProfile());
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                VarStorage.profileList.setCurrentProfile(VarStorage.profileList.getItem(position));
                // The menu is registered, opened and unregistered at once, so it appears only on a
                // long press, after the current profile is set for onCreateContextMenu's header.
                registerForContextMenu(listView);
                openContextMenu(listView);
                unregisterForContextMenu(listView);
                return true;
            }
        });
        m_RegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean(PushConfig.SENT_TOKEN_TO_SERVER, false);
                if (sentToken) {
                    sharedPreferences.getString(PushConfig.TOKEN_VALUE, "");
                }
            }
        };
        // The channel is created before the registration service starts; when services are
        // missing, checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            createNotificationChannels();
            Intent intent = new Intent(getApplicationContext(), PessRegistrationIntentService.class);
            startService(intent);
        } else {
            Log.i(TAG, "checkPlayServices KO");
        }
        // A saved version below 9 triggers the news dialog.
        if(VarStorage.verSave < 9)
            showNewsDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent is ignored so getIntent keeps the previous one, whose action
        // TaskCentralConnection later compares with "goto".
        if (intent != null) {
            setIntent(intent);
        }
    }

    private void startActivityWithAnimation(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.effect_next_enter, R.anim.effect_next_exit);
        // Clears the keep-screen-on flag that TaskCentralConnection.onPreExecute set while
        // connecting.
        runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    private void createNotificationChannels() {
        try {
            // Create channel to show notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // The channel is created only on API 26 and later and only when no channel with
                // that id exists yet; any exception is printed and swallowed so onCreate goes on
                // to start the registration service.
                if (notificationManager != null && notificationManager.getNotificationChannel(PessFcmListenerService.CHANNEL_ID) == null) {
                    String channelName = getString(R.string.push_notification_channel_name);
                    Log.i(TAG, "createNotificationChannels - " + channelName);
                    notificationManager.createNotificationChannel(new NotificationChannel(PessFcmListenerService.CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // VarStorage is reloaded on every resume, then the TCP link and any GV manager are closed,
        // so returning to this list always leaves no connection open.
        VarStorage.load(this);
        Log.d(TAG, "onResume");
        TcpWorker.getInstance().disconnect();
        //region GV
        GVCommandsManager gvCommandsManager = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
        if (gvCommandsManager != null) {
            gvCommandsManager.closeConnection();
            // The closed manager is also dropped from the factory under its configured name.
            CommandsManagerFactory.removeInstance(getString(R.string.gv_commands_manager_name));
        }
        if (connectionManager != null)
            connectionManager.removeListener();
        //endregion
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (connectionManager != null)
            connectionManager.removeListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Persists VarStorage, including a password copied into a quick-access profile after
        // login.
        VarStorage.save(this);

        if(m_taskCentralConnection != null)
            m_taskCentralConnection.cancel(true);

        if(m_taskPessRegistrationIntentService != null)
            m_taskPessRegistrationIntentService.cancel(true);

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_profile, menu);
        MenuItem itemWhiteLayout = menu.findItem(R.id.action_layout_white);
        MenuItem itemBlackLayout = menu.findItem(R.id.action_layout_black);
        // Checks the item matching the current theme; any other value leaves both unchecked.
        if (VarStorage.configLayoudId == 0) {
            itemWhiteLayout.setChecked(true);
        } else if (VarStorage.configLayoudId == 1) {
            itemBlackLayout.setChecked(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add:
                // A new Profile is an inner-class instance tied to profileList; the dialog gets
                // true here and false when editing an existing profile.
                ProfileList.Profile profile = VarStorage.profileList.new Profile();
                new PessSelectProfileTypeDialog(this, profile, true).show();
                break;
            case R.id.action_layout_white:
                VarStorage.configLayoudId = 0;
                // The theme is saved before the restart so onCreate and the adapter read the new
                // value when inflating.
                VarStorage.save(this);
                restartActivity();
                break;
            case R.id.action_layout_black:
                VarStorage.configLayoudId = 1;
                VarStorage.save(this);
                restartActivity();
                break;
            case R.id.action_about:
                startActivity(new Intent(getApplicationContext(), PessAboutActivity.class));
                overridePendingTransition(R.anim.effect_next_enter, R.anim.effect_next_exit);
                break;
            default:
                break;
        }
        // Runs after every item, including unknown ones, so the list reflects any profile the
        // dialogs added.
        guiRefresh();
        return true;
    }

    public void restartActivity() {
        finish();
        // Finishing and starting the same intent recreates the activity with the newly chosen
        // layout.
        startActivity(getIntent());
    }

    //Create context menu on long click over list item
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(VarStorage.profileList.getCurrentProfile().getName());
        // Item ids 1 and 2 are the values onContextItemSelected matches.
        menu.add(1, 1, 1, R.string.context_menu_profile_edit);
        menu.add(1, 2, 2, R.string.context_menu_profile_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == 1) {
            new PessSelectProfileTypeDialog(this, VarStorage.profileList.getCurrentProfile(), false).show();
        } else if (item.getItemId() == 2) {
            ProfileList.Profile profile = VarStorage.profileList.getCurrentProfile();
            // Cloud profiles are also removed from the database by name, their server host is
            // recorded in removedServerList, and a background task sends a token removal for the
            // profile before it leaves the list; direct profiles are only removed from the list.
            if (profile.getProfileType() == ProfileList.Profile.PROFILE_TYPE_CLOUD) {
                SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(getApplicationContext());
                db.deleteFromProfile(VarStorage.profileList.getCurrentProfile().getName());
                VarStorage.removedServerList.addItem(profile.getCloudServerHost());
                PessSendTokenRegistrationTask pessSendTokenRegistrationTask = new PessSendTokenRegistrationTask();
                pessSendTokenRegistrationTask.RemoveToken(true);
                pessSendTokenRegistrationTask.execute(profile);
            }
            VarStorage.profileList.removeItem(VarStorage.profileList.getCurrentProfile());
            // Saved immediately so the deletion survives even if onPause is never reached.
            VarStorage.save(this);
            Toast.makeText(this, R.string.toast_msg_profile_delete, Toast.LENGTH_SHORT).show();
        } else {
            // Other ids return false so the system keeps dispatching the selection.
            return false;
        }
        guiRefresh();
        return true;
    }

    public void guiRefresh() {
        // Makes the ListView call getView again, which reads the current VarStorage profile list.
        adapter.notifyDataSetChanged();
        listView.invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (defaultOnKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
            // Any result other than SUCCESS returns false, after either a resolution dialog or
            // finishing the activity; an exception also yields false, so no channel or
            // registration service is started.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                            .show();
                } else {
                    Log.i(TAG, "This device is not supported.");
                    finish();
                }
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void CheckDBVersion() {
        // Runs a one-time migration whenever the saved DB version differs from the current one,
        // then stores and saves the current version so it does not repeat. Example: saved "" and
        // current "1" resets every profile's last structure refresh to 0; saved "1" and current
        // "1" does nothing.
        String CurrDBVersion = VarStorage.getCurrentDBVersion();

        if (!CurrDBVersion.equals(VarStorage.DBVersion)) {
            Log.i(TAG, "CheckDBVersion - current: " + CurrDBVersion + " - saved: " + VarStorage.DBVersion);

            if (VarStorage.DBVersion.isEmpty() && CurrDBVersion.equals("1")) {
                // Up to DB v.1: reset the last structure refresh of every profile
                for (int i = 0; i < VarStorage.profileList.getCnt(); i++) {
                    VarStorage.profileList.getItem(i).getCenState().setLastStructureRefresh(0);
                }
            }

            VarStorage.DBVersion = CurrDBVersion;
            VarStorage.save(this);
        }
    }

    private void showNewsDialog() {
        // mDialog is replaced here, so startAccesTask reuses this instance instead of creating
        // one.
        mDialog = new ProgressDialog(this);
        try {
            PessNewsDialog ndd = new PessNewsDialog(this);
            ndd.show();
        } catch (RuntimeException ex) {
            Log.v(TAG, "RuntimeException: " + ex.getMessage());
            if (mDialog != null && mDialog.isShowing()) {
                runOnUiThread(mDialog::dismiss);
            }
        }
    }

    private void showPasswordDialog(ProfileList.Profile currentProfile) {
        // The password typed in the dialog goes straight to startAccesTask.
        mDialog = new ProgressDialog(this);
        try {
            PessPasswordDialog passwordDialog = new PessPasswordDialog(PessProfileActivity.this, currentProfile.getName(), new PessPasswordDialog.PasswordDialogListener() {
                @Override
                public void onOkClick(String password) {
                    startAccesTask(password);
                }
            });
            passwordDialog.show();

        } catch (RuntimeException ex) {
            Log.v(TAG, "RuntimeException: " + ex.getMessage());
            if (mDialog != null && mDialog.isShowing()) {
                runOnUiThread(mDialog::dismiss);
            }
        }
    }

    private void startAccesTask(String password) {
        // Kept in static storage so onPostExecute can copy it into a quick-access profile after a
        // successful login.
        VarStorage.volatilePassword = password;

        try {
            if (mDialog == null) {
                mDialog = new ProgressDialog(this);
            }
            // AsyncTask.execute uses the default serial executor, so the connection task's
            // background work starts only after push registration for the current profile
            // finishes.
            m_taskPessRegistrationIntentService = new TaskPessRegistrationIntentService(this);
            m_taskPessRegistrationIntentService.execute();
            m_taskCentralConnection = new TaskCentralConnection(PessProfileActivity.this);
            m_taskCentralConnection.execute();

        } catch (RuntimeException ex) {
            Log.v(TAG, "RuntimeException: " + ex.getMessage());
            if (mDialog != null && mDialog.isShowing()) {
                runOnUiThread(mDialog::dismiss);
            }
        } catch (Exception ex) {
            Log.v(TAG, "Exception: " + ex.getMessage());
            if (mDialog != null && mDialog.isShowing()) {
                runOnUiThread(mDialog::dismiss);
            }
        }
    }

    /**
     * Opens the TCP link for the current profile and, when it authenticates, moves on to the menu;
     * it holds the activity only through a weak reference.
     */
    private static class TaskCentralConnection extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<PessProfileActivity> activityReference;

        TaskCentralConnection(PessProfileActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PessProfileActivity activity = activityReference.get();
            // A spinner that cannot be cancelled, plus keep-screen-on, for the whole connection
            // attempt.
            activity.mDialog.setCancelable(false);
            activity.mDialog.setMessage(activity.getResources().getString(R.string.connecting_load_dialog_title));
            activity.mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.mDialog.setProgress(0);
            activity.mDialog.show();
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            PessProfileActivity activity = activityReference.get();
            Boolean isConnected = false;
            // The status picks the path: connected over Wi-Fi calls connect(true), otherwise
            // connected calls connect(false), and any other status returns false without
            // connecting.
            int tcpConnectionStatus = Util.get_tcp_connection_status(activity);
            TcpWorker tcpWorker = TcpWorker.getInstance();
            // TCP CONNECTION
            if (tcpConnectionStatus == Util.TCP_IP_CONNECTION_STATUS_CONNECTED_WIFI) {
                // On failure the dialog is dismissed and the cloud error toast is shown on the UI
                // thread, only if the dialog is still showing.
                tcpWorker.addOnTcpWorkerListener(new OnTcpWorkerListener() {
                    @Override
                    public void OnFailure() {
                        activity.runOnUiThread(() -> {
                            if (activity.mDialog.isShowing()) {
                                activity.mDialog.dismiss();
                                Toast.makeText(activity, activity.getString(R.string.toast_msg_cloud_central_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void OnSuccess() {
                    }
                });
                tcpWorker.connect(true);
            } else if (tcpConnectionStatus == Util.TCP_IP_CONNECTION_STATUS_CONNECTED) {
                tcpWorker.addOnTcpWorkerListener(new OnTcpWorkerListener() {
                    @Override
                    public void OnFailure() {
                        activity.runOnUiThread(() -> {
                            if (activity.mDialog.isShowing()) {
                                activity.mDialog.dismiss();
                                Toast.makeText(activity, activity.getString(R.string.toast_msg_cloud_central_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void OnSuccess() {
                    }
                });
                tcpWorker.connect(false);
            } else {
                return isConnected;
            }

            // WAIT TCP CONNECTION
            while (!TcpWorker.getInstance().isAuth()) {
                if (TcpWorker.getInstance().connectErr()) {
                    return isConnected;
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        return isConnected;
                    }
                }
            }
            // RETURN CONNECTED
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            PessProfileActivity activity = activityReference.get();
            Log.d(TAG, "onPostExecute central connection");
            // Both a null and a false result take the error branch.
            if (isConnected != null && isConnected) {
                if (VarStorage.profileList.getCurrentProfile().getProfileType() == ProfileList.Profile.PROFILE_TYPE_CLOUD) {
                    //region GV Connection

                    try {
                        ProfileList.Profile profile = VarStorage.profileList.getCurrentProfile();
                        // The GV password text is "0x" followed by buf_to_str's rendering of the
                        // cloud password hash, with all spaces removed.
                        String hexGroupVpnPassword = "0x";
                        hexGroupVpnPassword += Util.buf_to_str(profile.getCloudPasswordHash(), profile.getCloudPasswordHash().length);
                        hexGroupVpnPassword = hexGroupVpnPassword.replace(" ", "");
                        // The same keystore resource and password serve both keystore arguments,
                        // the host is the cloud server host prefixed with "isee.", and the manager
                        // is registered under the name onResume uses to close it.
                        GVCommandsManager gvCommandsManager = (GVCommandsManager) CommandsManagerFactory.getInstance(activity.getString(R.string.server_keystore_type), R.raw.pessgv, activity.getString(R.string.server_keystore_password), activity.getString(R.string.server_keystore_type), R.raw.pessgv, activity.getString(R.string.server_keystore_password), String.format("isee.%s", profile.getCloudServerHost()), activity.getResources().getInteger(R.integer.gv_port), activity.getString(R.string.gv_commands_manager_name), GVCommandsManager.class);
                        activity.connectionManager = new ConnectionManager(activity, activity.getIntent());
                        activity.connectionManager.createGVHandler(gvCommandsManager, profile, hexGroupVpnPassword);
                        activity.connectionManager.tryGetGV();
                        // With the "goto" action this method neither dismisses the dialog nor
                        // navigates; otherwise it opens the menu with the GV-failure action set.
                        if (!"goto".equals(activity.getIntent().getAction())) {
                            if (activity.mDialog.isShowing()) {
                                activity.mDialog.dismiss();
                            }
                            // The password is written to the profile only in memory here; the next
                            // VarStorage.save, for example in onPause, persists it.
                            if (VarStorage.profileList.getCurrentProfile().getAccessoRapidoFlg())
                                VarStorage.profileList.getCurrentProfile().setPassword(VarStorage.volatilePassword);
                            Intent intent = new Intent(activity, PessMenuActivity.class);
                            intent.setAction(activity.getString(R.string.get_gv_ko_action_name));
                            activity.startActivityWithAnimation(intent);
                        }
                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                        // Any keystore, TLS, I/O or wait failure dismisses the dialog, clears
                        // keep-screen-on, drops the TCP link and reports that the connection
                        // failed.
                        e.printStackTrace();
                        if (activity.mDialog.isShowing()) {
                            activity.mDialog.dismiss();
                        }
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        TcpWorker.getInstance().disconnect();
                        Toast.makeText(activity, R.string.toast_msg_unable_connect, Toast.LENGTH_LONG).show();
                    }
                    //endregion GV Connection
                } else {
                    // Direct profiles need no GV setup and go straight to the menu once TCP is
                    // authenticated.
                    if (activity.mDialog.isShowing()) {
                        activity.mDialog.dismiss();
                    }
                    if (VarStorage.profileList.getCurrentProfile().getAccessoRapidoFlg())
                        VarStorage.profileList.getCurrentProfile().setPassword(VarStorage.volatilePassword);
                    activity.startActivityWithAnimation(new Intent(activity, PessMenuActivity.class));
                }
            } else {
                if (activity.mDialog.isShowing()) {
                    activity.mDialog.dismiss();
                }
                // TcpWorker's own error message is preferred when it reports a connection error;
                // otherwise the generic message is shown.
                int errRes = R.string.toast_msg_unable_connect;
                if (TcpWorker.getInstance().connectErr()) {
                    errRes = TcpWorker.getInstance().getConnectionErrorStringId();
                }
                // Disconnecting leaves no half-open link before the next attempt.
                TcpWorker.getInstance().disconnect();
                Toast.makeText(activity, errRes, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registers push for the current profile in the background; the boolean result is not used,
     * and completion only clears the activity's handle.
     */
    private static class TaskPessRegistrationIntentService extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<PessProfileActivity> activityReference;

        TaskPessRegistrationIntentService(PessProfileActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return PessRegistrationIntentService.RegisterPush(VarStorage.profileList.getCurrentProfile(), VarStorage.profileList.getCurrentProfile(), false);
        }

        @Override
        protected void onPostExecute(Boolean registered) {
            PessProfileActivity activity = activityReference.get();
            activity.m_taskPessRegistrationIntentService = null;
        }
    }
}
