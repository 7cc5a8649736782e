/*
 * Base activity that applies the black or white theme and chooses between an action bar and a
 * full-screen layout. While resumed, it checks every two seconds that TcpWorker is still
 * authenticated and returns to PessProfileActivity when it is not. Subclasses get helpers to open
 * a stream from a start reply, to swap in spinner or error layouts, and to wire an intrusion
 * button back to PessMenuActivity. The landscape flag travels through the Bundle:
 * goFullscreenIfLandscape writes isLiveLandscape and onCreate reads it, so the returned bundle
 * must be the one passed to onCreate. Both service connections call
 * ConnectionManager.exitFromVideoverifica when they disconnect.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rey.material.widget.ProgressView;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.KillableRunnable;
import it.csystem.android.pess.pessVideoverifica.OnISeeCloudServiceConnection;
import it.csystem.android.pess.pessVideoverifica.OnStreamManagerServiceConnection;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.SMCommandsManager;
import it.csystem.android.pess.pessVideoverifica.models.StartStreamCmdResult;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;

abstract class PessInternalActivity extends AppCompatActivity {

    private static final String TAG = PessInternalActivity.class.getName();

    /**
     * Milliseconds between the authentication checks of m_runnable.
     */
    protected final static int CENTRAL_CONNECTION_CHECK_INTERVAL_MILLIS = 2000;

    /**
     * Orientation recorded by goFullscreenIfLandscape; it stays 0 until that method runs.
     */
    int m_orientation;

    public ISeeCloudServiceConnection iSeeCloudServiceConnection = new ISeeCloudServiceConnection();
    public StreamManagerServiceConnection streamManagerServiceConnection = new PessInternalActivity.StreamManagerServiceConnection();

    /**
     * Self-reposting authentication check. onResume activates and posts it; onPause kills it and
     * removes the pending post.
     */
    protected KillableRunnable m_runnable = new KillableRunnable(new Runnable() {
        @Override
        public void run() {

            if (!TcpWorker.getInstance().isAuth())
                goToProfileActivity();

            m_handler.postDelayed(m_runnable, CENTRAL_CONNECTION_CHECK_INTERVAL_MILLIS);
        }
    });

    /**
     * Bound to the main looper, so the check and the profile navigation run on the UI thread.
     */
    protected Handler m_handler = new Handler(Looper.getMainLooper());

    protected boolean isLandscape() { return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; }

    /**
     * Opens the stream that a start_live or start_playback reply names: a stream-manager connection
     * with the keystore in R.raw.pessgv, registered under smName (the name onPause removes), whose
     * chunks go to onChunk. A missing, zero or negative port falls back to R.integer.sm_port.
     */
    protected void registerToStream(GVCommandsManager gvCommandsManager, StartStreamCmdResult reply, String smName, PessResultHandler onChunk) {
        try {
            // Stays 0 when the reply carries no port, and the check below then replaces it with
            // the configured default. A port string that is not a number makes parseInt throw
            // NumberFormatException, which the catch does not list, so it reaches the caller.
            int streamPort = 0;
            if (reply.streamServerAppPort != null)
                streamPort = Integer.parseInt(reply.streamServerAppPort);
            if (streamPort <= 0)
                streamPort = getResources().getInteger(R.integer.sm_port);
            SMCommandsManager smCommandsManager =
                    (SMCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.server_keystore_type), R.raw.pessgv,
                            getString(R.string.server_keystore_password), reply.streamServerUrl, streamPort, smName,
                            SMCommandsManager.class);
            ProfileList.Profile profile = VarStorage.profileList.getCurrentProfile();
            // With a null manager, no registration happens and no error is reported.
            if (smCommandsManager != null)
                smCommandsManager.registerToStream(this, gvCommandsManager.getGVId(), profile.getCloudUserName(), Util.getPassword(profile),
                        reply.token, onChunk, streamManagerServiceConnection);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
            e.printStackTrace();
            // Left as when the stream connection ends.
            ConnectionManager.exitFromVideoverifica(true);
        }
    }

    /**
     * Returns to the profile screen. FLAG_ACTIVITY_CLEAR_TOP closes the activities above an
     * existing PessProfileActivity in the task instead of stacking them.
     */
    protected void goToProfileActivity() {

        Intent intent = new Intent(getApplicationContext(), PessProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.effect_prev_enter, R.anim.effect_prev_exit);
    }

    public class StreamManagerServiceConnection implements OnStreamManagerServiceConnection {
        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {

            Log.e(TAG, "StreamManagerServiceConnection - onDisconnect");
            // A stream-manager disconnect passes true to exitFromVideoverifica, while the cloud
            // connection's disconnect below passes false.
            ConnectionManager.exitFromVideoverifica(true);
        }
    }

    public class ISeeCloudServiceConnection implements OnISeeCloudServiceConnection {
        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {

            Log.e(TAG, "ISeeCloudServiceConnection - onDisconnect");
            ConnectionManager.exitFromVideoverifica(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Defaults to portrait handling when there is no saved state or the key is missing.
        String isLiveLandscape = "false";

        if (savedInstanceState != null)
            isLiveLandscape = savedInstanceState.getString("isLiveLandscape", "false");

        // The theme is set before super.onCreate so that views created afterwards use it.
        if(VarStorage.configLayoudId == 1)
            setTheme(R.style.AppBlackTheme);
        else
            setTheme(R.style.AppWhiteTheme);

        // compareTo returns 0 only for exactly "true". Both branches call super.onCreate; only the
        // action-bar handling differs.
        if (isLiveLandscape.compareTo("true") == 0){
            super.onCreate(savedInstanceState);
            Util.removeActionBar(this);
        }
        else {
            super.onCreate(savedInstanceState);
            Util.loadActionBar(this, R.string.elios_name);
        }
    }

    /**
     * Must run before any content is set, because requestWindowFeature fails after setContentView.
     * In landscape, it hides the title, sets the full-screen flag and records isLiveLandscape as
     * "true", creating a bundle if none was given. In portrait, the bundle comes back unchanged
     * and may be null.
     */
    protected Bundle goFullscreenIfLandscape(Bundle savedInstanceState) {

        m_orientation = getResources().getConfiguration().orientation;

        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (savedInstanceState == null)
                savedInstanceState = new Bundle();

            savedInstanceState.putString("isLiveLandscape", "true");
        }

        return savedInstanceState;
    }

    @Override
    protected void onResume() {

        super.onResume();

        m_runnable.activate();
        // Posted with no delay, so authentication is checked as soon as the screen resumes.
        m_handler.post(m_runnable);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Killing the task and removing its callback together stop the two-second loop while the
        // screen is paused.
        m_runnable.kill();
        m_handler.removeCallbacks(m_runnable);

    }

    /**
     * Returns true for every item, marking it handled even when nothing is done.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * The click opens PessMenuActivity with the get_gv_ok action, clears the activities above it,
     * and finishes this screen.
     */
    protected void setBtnIntrusionOnClickListener(ImageView btnIntrusion) {

        btnIntrusion.setOnClickListener(view -> {

            Intent intent = new Intent(PessInternalActivity.this, PessMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(PessInternalActivity.this.getString(R.string.get_gv_ok_action_name));
            startActivity(intent);

            PessInternalActivity.this.finish();
        });
    }

    /**
     * Replaces the whole content view, so views looked up before this call no longer belong to the
     * screen. The spinner is returned so the caller can control it.
     */
    protected ProgressView setSpinnerLayout(String bufMsg) {

        setContentView(R.layout.spinner_layout);

        TextView txtInfo = findViewById(R.id.spinner_msg);
        txtInfo.setText(bufMsg);

        return findViewById(R.id.spinner);
    }

    /**
     * Also replaces the whole content view, here with the error layout showing bufMsg.
     */
    protected void setIssueMsgLayout(String bufMsg) {

        setContentView(R.layout.issue_msg_layout);
        ((TextView) findViewById(R.id.error_msg)).setText(bufMsg);
    }
}
