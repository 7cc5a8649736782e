/*
 * Connects to a gateway through the cloud as a chain of asynchronous steps: getGV asks for the
 * gateway's cloud URL, port and ID; connect opens the link to it; login signs in; then a
 * keep-alive runs every 15 seconds. Each step has its own PessResultHandler class, and a failure
 * repeats that same step 15 seconds later, either on the main-looper handler through
 * m_gatewayConnectionRunnable or on a new sleeping thread. Before each attempt, every step checks
 * the process lifecycle and stops when it is CREATED, meaning no activity is started, cancelling
 * the pending retry. createGVHandler must be called before tryGetGV or retryGetGV, which use the
 * handler it creates. m_context is static, so the activity of the last constructed instance is the
 * one the static exitFromVideoverifica uses.
 */
package it.csystem.android.pess.elios;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.KillableRunnable;
import it.csystem.android.pess.pessVideoverifica.OnSSLHandshakeListener;
import it.csystem.android.pess.pessVideoverifica.PessConnectionFactory;
import it.csystem.android.pess.pessVideoverifica.PessConnectionNotFoundException;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.models.ConnectGVCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.GetGVCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.LoginCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.Result;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

class ConnectionManager {

    private final static String TAG = ConnectionManager.class.getCanonicalName();

    /**
     * Static and overwritten by each constructor, so every instance and the static exit methods
     * share the most recently passed activity.
     */
    private static AppCompatActivity m_context;
    private Intent intent;
    /**
     * Each constructor replaces this with a new false flag, and a successful login sets it to
     * false again.
     */
    private static AtomicBoolean isExitFromVideoverifica;

    /**
     * The one cancellable pending step (getGV, connect or login retry); each reschedule overwrites
     * it, and lifecycle checks, handshake failures and removeListener remove it from the handler.
     */
    private Runnable m_gatewayConnectionRunnable;
    /**
     * Wraps the keep-alive loop; startKeepAliveTask activates it before posting and
     * stopKeepAliveTask kills it before removing it from the handler.
     */
    private KillableRunnable m_cloudKeepAliveRunnable;

    private static final int RETRY_SWITCH_CONNECTION_GATEWAY_MILLIS = 1000; //retry switch connection every second
    private static final int RETRY_CONNECTION_GATEWAY_MILLIS = 15000; //retry connection, login or get gv every 15 seconds
    /**
     * Waited after each answered keep-alive, so pings go out every 15 s plus the time the reply
     * takes.
     */
    private static final int KEEPALIVE_INTERVAL_MILLIS = 15000;

    private GetGVHandler getGVHandler;

    /**
     * Bound to the main looper, so every keep-alive run happens on the UI thread.
     */
    private Handler m_cloudKeepAliveHandler = new Handler(Looper.getMainLooper());
    private Handler m_gatewayConnectionHandler;

    /**
     * One listener shared by all steps; a handshake failure at any step restarts the whole chain
     * from getGV.
     */
    private SSLHandShakeManager sslHandShakeManager;

    private GVCommandsManager gvCommandsManager;


    /**
     * Only sets up state; nothing runs until createGVHandler and then tryGetGV are called.
     */
    ConnectionManager(AppCompatActivity context, Intent intent) {
        m_cloudKeepAliveRunnable = new KillableRunnable(new KeepAliveRunnable());
        m_context = context;
        this.intent = intent;
        m_gatewayConnectionHandler = new Handler(Looper.getMainLooper());
        sslHandShakeManager = new SSLHandShakeManager();
        isExitFromVideoverifica = new AtomicBoolean();
    }

    /**
     * Replaces any earlier handler; the profile and password are kept so every getGV retry resends
     * the same credentials.
     */
    GetGVHandler createGVHandler(GVCommandsManager gvCommandsManager, ProfileList.Profile profile, String sPwd) {
        this.gvCommandsManager = gvCommandsManager;
        getGVHandler = new GetGVHandler(gvCommandsManager, profile, sPwd);
        return getGVHandler;
    }

    void tryGetGV() {
        getGVHandler.tryGetGV();
    }

    private class SSLHandShakeManager implements OnSSLHandshakeListener {

        @Override
        public void OnSuccess() {
        }

        @Override
        public void OnFailure() {
            Log.e(TAG, "SSLHandShakeManager - onFailure");
            // Drops whatever step was pending so only the new getGV retry, 15 s later, stays
            // queued.
            m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
            retryGetGV();
        }
    }

    private class KeepAliveRunnable implements  Runnable {

        @Override
        public void run() {

            // Ends the loop by not reposting: when the process is only CREATED or TcpWorker
            // reports no connection, it stops here.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED ||
                    !TcpWorker.getInstance().isConnected()) {
                stopKeepAliveTask();
                Log.e(TAG, "KeepAliveTask stopped");
                return;
            }

            // The manager is looked up by name on every run; if none is registered, the loop ends
            // without reposting and without being killed.
            GVCommandsManager mng = (GVCommandsManager)CommandsManagerFactory.getInstance(m_context.getString(R.string.gv_commands_manager_name));
            if (mng == null){
                return;
            }

            // The lookup is made only for its exception, which sends control to the getGV restart
            // below.
            try {
                // throws PessConnectionNotFoundException when the socket is closed
                PessConnectionFactory.getInstance(mng.getConnectionName());
                mng.keepAlive(m_context, new PessResultHandler() {
                    @Override
                    public void handleResult(Result result) {

                        // The only place the loop continues: one run is posted per answered
                        // keep-alive.
                        m_cloudKeepAliveHandler.postDelayed(m_cloudKeepAliveRunnable, KEEPALIVE_INTERVAL_MILLIS);
                    }

                    @Override
                    public void handleIOFailure() {
                        Log.e(TAG, "handleIOFailure - keepAlive");
                        stopKeepAliveTask();
                        // Calls the outer tryGetGV, so getGV is sent again at once rather than
                        // after a delay.
                        tryGetGV();
                    }
                }, sslHandShakeManager);
            } catch (PessConnectionNotFoundException e) {
                Log.d(TAG, "Socket CLOSED - Try new getGV");
                // Both queues are cleared so no stale keep-alive or step runs beside the new
                // getGV.
                m_cloudKeepAliveHandler.removeCallbacks(m_cloudKeepAliveRunnable);
                m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
                tryGetGV();
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                // Same as an I/O failure of the keep-alive.
                stopKeepAliveTask();
                tryGetGV();
            }
        }
    }

    /**
     * First step of the chain; it holds the profile and password used each time getGV is sent.
     */
    class GetGVHandler implements PessResultHandler {

        private ProfileList.Profile pCentralProfile;
        private String sPwd;
        private GVCommandsManager gvCommandsManager;

        GetGVHandler(GVCommandsManager gvCommandsManager,ProfileList.Profile pCentralProfile, String sPwd){
            this.gvCommandsManager = gvCommandsManager;
            this.pCentralProfile = pCentralProfile;
            this.sPwd = sPwd;
        }

        /**
         * Runs on the UI thread. For example, an OK result whose URL and port need a new
         * connection sends getGV again at once on it; an OK result needing no switch starts the
         * connect step with this result; a failed result retries getGV in 15 s.
         */
        void getGVResultHandler(GetGVCmdResult result, GVCommandsManager gvCommandsManager) {

            m_context.runOnUiThread(() -> {
                if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                    m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
                    return;
                }

                if (result.isOk()) {
                    int cloudPort = Util.getPort(m_context, result.gvCloudPort);

                    // Here tryGetGV resolves to this handler's own private method, the nearest
                    // enclosing member of that name.
                    if (gvCommandsManager.switchConnectionIfNeeded(result.gvCloudUrl, cloudPort)) {
                        tryGetGV();
                    } else {
                        new ConnectToGVHandler(result, gvCommandsManager).retryConnectGV();
                    }
                } else {
                    retryGetGV();
                }
            });
        }

        /**
         * Sends getGV with the profile's cloud user name and central ID and the kept password,
         * with this handler receiving the reply.
         */
        private void tryGetGV() {

            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
                return;
            }
            try {
                Log.d(TAG, "tryGetGV");
                // A thrown exception is retried as an I/O failure is.
                gvCommandsManager.getGV(m_context, pCentralProfile.getCloudUserName(), sPwd, pCentralProfile.getCloudCentralID(), this, sslHandShakeManager);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                handleIOFailure();
            }

        }
        private void retryGetGV() {

            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
                return;
            }

            // Stored in the shared field so a lifecycle check, a handshake failure or
            // removeListener can cancel it.
            m_gatewayConnectionRunnable = this::tryGetGV;
            m_gatewayConnectionHandler.postDelayed(m_gatewayConnectionRunnable, RETRY_CONNECTION_GATEWAY_MILLIS);

        }

        @Override
        public void handleResult(Result result) {
            Log.d(TAG, "GetGV - HandleResult");
            // The cast relies on getGV replies always being GetGVCmdResult.
            getGVResultHandler((GetGVCmdResult) result, gvCommandsManager);
        }

        @Override
        public void handleCorruptedResult() {
            Log.d(TAG, "GetGV - HandleCorruptResult");
            retryGetGV();
        }

        @Override
        public void handleIOFailure() {
            Log.d(TAG, "GetGV - HandleIOFailure");
            retryGetGV();
        }


    }

    /**
     * Cancels the pending main-looper step and the keep-alive; a retry already sleeping on a
     * worker thread is not held by the handler and still runs after its sleep.
     */
    void removeListener() {
        if (m_gatewayConnectionRunnable != null) {
            m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
        }

        stopKeepAliveTask();
    }

    void retryGetGV() {
        getGVHandler.retryGetGV();
    }

    /**
     * Second step; it keeps the getGV result so every connect attempt reuses the same gateway ID,
     * URL and port.
     */
    private class ConnectToGVHandler implements PessResultHandler {

        private GetGVCmdResult getGVResult;
        private GVCommandsManager gvCommandsManager;

        ConnectToGVHandler(GetGVCmdResult result, GVCommandsManager gvCommandsManager) {
            getGVResult = result;
            this.gvCommandsManager = gvCommandsManager;
        }

        /**
         * On success the login step starts at once, since its first attempt is retryLoginGV
         * itself; on failure connecting is retried in 15 s through the cancellable main-looper
         * runnable.
         */
        void connectResultHandler(GetGVCmdResult result,ConnectGVCmdResult connectGVCmdResult, GVCommandsManager gvCommandsManager) {

            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
                return;
            }

            if (connectGVCmdResult.isOk()) {
                new LoginToGVHandler(gvCommandsManager).retryLoginGV();
            } else {
                m_gatewayConnectionRunnable = this::retryConnectGV;
                m_gatewayConnectionHandler.postDelayed(m_gatewayConnectionRunnable, RETRY_CONNECTION_GATEWAY_MILLIS);
            }

        }

        private void retryConnectGV() {

            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
                return;
            }

            try {
                // The port is recomputed on each attempt from the stored result.
                int connectionPort = Util.getPort(m_context, getGVResult.gvCloudPort);
                Util.connectToGv(m_context, gvCommandsManager, getGVResult.gvId, getGVResult.gvCloudUrl, connectionPort, this, sslHandShakeManager);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                handleIOFailure();
            }

        }

        @Override
        public void handleResult(Result result) {
            Log.d(TAG, "ConnectToGV - HandleResult");
            connectResultHandler(getGVResult, (ConnectGVCmdResult) result, gvCommandsManager);
        }

        @Override
        public void handleCorruptedResult() {
            Log.d(TAG, "ConnectToGV - HandleCorruptedResult");
            // Waits 15 s on a new thread, then calls retryConnectGV from that thread; an interrupt
            // during the sleep abandons the retry.
            new Thread(() -> {
                try {
                    Thread.sleep(RETRY_CONNECTION_GATEWAY_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                retryConnectGV();
            }).start();
        }

        @Override
        public void handleIOFailure() {
            Log.d(TAG, "ConnectToGV - HandleIOFailure");
            new Thread(() -> {
                try {
                    Thread.sleep(RETRY_CONNECTION_GATEWAY_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                retryConnectGV();
            }).start();
        }
    }

    /**
     * Third step; a successful login ends the chain and starts the keep-alive.
     */
    private class LoginToGVHandler implements PessResultHandler {

        private GVCommandsManager gvCommandsManager;

        LoginToGVHandler(GVCommandsManager gvCommandsManager) {
            this.gvCommandsManager = gvCommandsManager;
        }

        /**
         * On success, a launch intent with action goto opens its nested gotoIntent. The action and
         * the centralId extra are then cleared, so a later login in the same instance does not
         * navigate again.
         */
        void loginResultHandler(LoginCmdResult result, GVCommandsManager gvCommandsManager) {

            // Like the other steps, this one only rejects CREATED.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() != Lifecycle.State.CREATED) {
                if (result.isOk()) {
                    Log.e(TAG, "login - isOk");
                    if ((intent.getAction() != null) && (intent.getAction().equals("goto"))) {
                        Intent gotoIntent = intent.getParcelableExtra("gotoIntent");
                        if (gotoIntent != null) {
                            gotoIntent.setAction("goto");
                            m_context.startActivity(gotoIntent);
                        }
                        intent.setAction("");
                        intent.removeExtra("centralId");
                    }
                    startKeepAliveTask(m_context);
                    isExitFromVideoverifica.set(false);
                    return;
                }else{
                    m_gatewayConnectionRunnable = this::retryLoginGV;
                    m_gatewayConnectionHandler.postDelayed(m_gatewayConnectionRunnable, RETRY_CONNECTION_GATEWAY_MILLIS);
                }

            } else {
                m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
                return;
            }


        }

        private void retryLoginGV() {

            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                m_gatewayConnectionHandler.removeCallbacks(m_gatewayConnectionRunnable);
                return;
            }

            try {
                // The user ID from Util.userIdFromPasswordGet is sent as its decimal string.
                gvCommandsManager.login(m_context, String.valueOf(Util.userIdFromPasswordGet()), this, sslHandShakeManager);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                handleIOFailure();
            }
        }

        @Override
        public void handleResult(Result result) {
            Log.d(TAG, "LoginToGV - HandleResult");
            loginResultHandler((LoginCmdResult) result, gvCommandsManager);
        }

        @Override
        public void handleCorruptedResult() {
            Log.d(TAG, "LoginToGV - HandleCorruptedResult");
            // Same delayed retry on a worker thread as in the connect step, so it is not cancelled
            // by removing the handler callback.
            new Thread(() -> {
                try {
                    Thread.sleep(RETRY_CONNECTION_GATEWAY_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                retryLoginGV();
            }).start();

        }

        @Override
        public void handleIOFailure() {
            Log.d(TAG, "LoginToGV - HandleIOFailure");
            new Thread(() -> {
                try {
                    Thread.sleep(RETRY_CONNECTION_GATEWAY_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                retryLoginGV();
            }).start();
        }
    }

    /**
     * Activation comes before posting so a runnable killed by stopKeepAliveTask runs again; the
     * first keep-alive goes out after 10 ms.
     */
    public void startKeepAliveTask(Context context) {

        m_cloudKeepAliveRunnable.activate();
        m_cloudKeepAliveHandler.postDelayed(m_cloudKeepAliveRunnable, 10);
        Log.i(TAG, "KeepAliveTask started");

    }

    /**
     * The null checks let this run from any path, including removeListener and failures inside the
     * keep-alive itself.
     */
    public void stopKeepAliveTask() {


        if(m_cloudKeepAliveRunnable != null) {

            m_cloudKeepAliveRunnable.kill();
            if(m_cloudKeepAliveHandler != null) {
                m_cloudKeepAliveHandler.removeCallbacks(m_cloudKeepAliveRunnable);
            }
        }

        Log.i(TAG, "KeepAliveTask stopped");

    }

    public static void exitFromVideoverifica() {
        // The no-argument form treats the exit as not caused by a stream server error.
        exitFromVideoverifica(false);
    }

    /**
     * Acts only when the process is RESUMED, so nothing is shown or started while in the
     * background. A stream server error keeps the login state and uses the get-gv-ok action; any
     * other exit resets the manager's login state and uses the get-gv-not-available action.
     */
    public static void exitFromVideoverifica(Boolean isStreamServerError) {

        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            Log.d(TAG, "exitFromVideoverifica, isStreamServerError:" + isStreamServerError);
            Intent intent = new Intent(m_context, PessMenuActivity.class);
            String message;

            if (isStreamServerError){
                message = m_context.getApplicationContext().getString(R.string.warning_stream_server_error);
                intent.setAction(m_context.getString(R.string.get_gv_ok_action_name));
            } else {
                GVCommandsManager gvCommandsManager = (GVCommandsManager)CommandsManagerFactory.getInstance(m_context.getString(R.string.gv_commands_manager_name));
                if (gvCommandsManager != null) {
                    gvCommandsManager.resetIsLogin();
                }
                message = m_context.getApplicationContext().getString(R.string.warning_gateway_not_supported);
                intent.setAction(m_context.getString(R.string.get_gv_no_available_action_name));
            }

            // Posted through runOnUiThread so the Toast is shown from the UI thread whichever
            // thread calls this method.
            m_context.runOnUiThread(() -> Toast.makeText(m_context.getApplicationContext(), message, Toast.LENGTH_SHORT).show());


            // With CLEAR_TOP, an existing menu activity instance is brought back and the
            // activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            m_context.startActivity(intent);
        }
    }

}
