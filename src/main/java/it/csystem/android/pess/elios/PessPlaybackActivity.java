package it.csystem.android.pess.elios;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.rey.material.widget.ProgressView;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.Utils;
import it.csystem.android.pess.pessVideoverifica.exoplayer.PessDataSource;
import it.csystem.android.pess.pessVideoverifica.models.BinaryResult;
import it.csystem.android.pess.pessVideoverifica.models.Result;
import it.csystem.android.pess.pessVideoverifica.models.StartPlaybackCmdResult;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays one recording, opened from the history list or from a CC01 notification. onResume waits
 * for the GV login, sends start_playback and feeds the stream named in the reply to the player the
 * same way PessSingleLiveActivity plays the live. onPause sends stop_playback.
 */
public class PessPlaybackActivity extends PessInternalActivity {

    private final String TAG = PessPlaybackActivity.class.getName();

    private int m_cameraId;
    private long m_startTime;
    private int m_recordingId;
    private PlayerView m_playerView;

    private SimpleExoPlayer m_simpleExoPlayer;

    /**
     * Made anew for each start_playback and released by onPause, so a playback restarted on a
     * later resume never plays bytes left over from the previous one.
     */
    PessDataSource m_pessDataSource;

    ProgressView m_spinner;

    /**
     * Set by the first failure, which either shows its message or leaves for the menu. Nothing is
     * started again after it, whichever path fails first.
     */
    private AtomicBoolean isFailure = new AtomicBoolean();

    /**
     * True from the moment start_playback is sent until onPause sends stop_playback. A start reply
     * that arrives after onPause finds it false and registers to no stream.
     */
    private AtomicBoolean isPlaybackStarted = new AtomicBoolean();

    /**
     * Only read and written on the UI thread. A login answer that arrives after onPause finds it
     * false and neither starts the playback nor leaves the screen.
     */
    private boolean m_isResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(goFullscreenIfLandscape(savedInstanceState));
        setContentView(R.layout.activity_pess_playback);
        Intent intent = getIntent();

        // The three extras are put by PessHistoryAdapter and by PessFcmListenerService (CC01).
        // startTime and recordingId go unchanged into start_playback.
        m_cameraId = intent.getIntExtra("cameraId", Utils.INVALID_CAMERA_ID);
        m_startTime = intent.getLongExtra("startTime", 0);
        m_recordingId = intent.getIntExtra("recordingId", 0);

        // Utils.isValidCameraId accepts INVALID_CAMERA_ID (-1), so a missing extra is rejected
        // separately. Stops before any view setup or network request is made.
        if (m_cameraId == Utils.INVALID_CAMERA_ID || !Utils.isValidCameraId(m_cameraId)) {
            Toast.makeText(this, this.getResources().getString(R.string.toast_msg_invalid_camera_id), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        m_spinner = findViewById(R.id.spinner);

        m_playerView = findViewById(R.id.player);
        m_playerView.setUseController(false);

        showSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a failure the screen keeps its message, or is already on its way to the menu.
        if (isFinishing() || isFailure.get())
            return;

        m_isResumed = true;

        GVCommandsManager gvCommandsManager =
                (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
        if (gvCommandsManager == null) {
            goToMenuCannotGoToRecordings();
            return;
        }

        // The answer comes at once when a login reply was already handled, otherwise later on the
        // thread that handles it. Either way it is moved onto the UI thread.
        gvCommandsManager.waitForLogin(isLogged -> runOnUiThread(() -> {
            if (!m_isResumed)
                return;
            if (isLogged)
                startPlayback(gvCommandsManager);
            else
                goToMenuCannotGoToRecordings();
        }));
    }

    @Override
    protected void onPause() {
        super.onPause();

        m_isResumed = false;

        // Drops the stream-manager instance that startPlayback registered, then stops the playback
        // if start_playback was sent since the last pause.
        CommandsManagerFactory.removeInstance(getString(R.string.sm_commands_manager_name));

        if (isPlaybackStarted.getAndSet(false)) {
            GVCommandsManager gvCommandsManager =
                    (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
            if (gvCommandsManager != null)
                stopPlayback(gvCommandsManager, m_cameraId);
        }

        // The player exists only once startPlayback has run. The next resume builds a new one.
        if (m_simpleExoPlayer != null) {
            m_playerView.onPause();
            m_simpleExoPlayer.release();
            m_simpleExoPlayer = null;
        }

        // Chunks that still arrive find the field null and are dropped.
        if (m_pessDataSource != null) {
            m_pessDataSource.releaseCircularByteBuffer();
            m_pessDataSource = null;
        }
    }

    /**
     * Runs on the UI thread. Sends start_playback at most once per resume and, on an ok reply,
     * registers to the named stream exactly as PessSingleLiveActivity does for the live.
     */
    private void startPlayback(GVCommandsManager gvCommandsManager) {
        // Several waiters may be answered for one resume, for instance after a quick pause and
        // resume while the login was still pending.
        if (isFailure.get() || !isPlaybackStarted.compareAndSet(false, true))
            return;

        // The player and its data source exist before start_playback, so stream bytes have
        // somewhere to go.
        m_pessDataSource = new PessDataSource();
        initExoPlayer();

        try {
            // The fourth parameter is named speed in GVCommandsManager, but it is sent as
            // StartPlaybackData.recordingId.
            gvCommandsManager.startPlayback(this, m_cameraId, m_startTime, m_recordingId, new PessResultHandler() {
                @Override
                public void handleResult(Result res) {
                    Log.d(TAG, "Got reply from startPlayback");
                    // onPause already sent stop_playback, so the reply is no longer wanted.
                    if (!isPlaybackStarted.get())
                        return;
                    StartPlaybackCmdResult startPlaybackCmdResult = (StartPlaybackCmdResult) res;
                    if (startPlaybackCmdResult.isOk()) {
                        Log.d(TAG, "Registering to stream");
                        // Each reply carries a chunk of the stream. The first one hides the
                        // spinner, and every chunk is appended to m_pessDataSource, which the
                        // player reads; onPause nulls it, so later chunks are dropped.
                        registerToStream(gvCommandsManager, startPlaybackCmdResult, getString(R.string.sm_commands_manager_name), chunk -> {
                            notShowSpinner();
                            BinaryResult binaryResult = (BinaryResult) chunk;
                            if (m_pessDataSource != null)
                                m_pessDataSource.writeData(binaryResult.buffer, binaryResult.buffer.length);
                        });
                    } else if (startPlaybackCmdResult.isNotFound()) {
                        showFailureMsg(R.string.unavailable_recording_msg);
                    } else if (startPlaybackCmdResult.isUnsupported()) {
                        showFailureMsg(R.string.error_playback_not_supported);
                    } else if (startPlaybackCmdResult.isCameraOffline()) {
                        showFailureMsg(R.string.warning_camera_offline_msg);
                    } else {
                        goToMenuCannotGoToRecordings();
                    }
                }

                @Override
                public void handleIOFailure() {
                    goToMenuCannotGoToRecordings();
                }

                @Override
                public void handleTimeout() {
                    goToMenuCannotGoToRecordings();
                }

                @Override
                public void handleCorruptedResult() {
                    goToMenuCannotGoToRecordings();
                }
            }, iSeeCloudServiceConnection);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
            e.printStackTrace();
            goToMenuCannotGoToRecordings();
        }
    }

    /**
     * Builds a new player on each call and attaches it to m_playerView.
     */
    private void initExoPlayer() {
        AspectRatioFrameLayout aspectRatioFrameLayout = findViewById(R.id.aspectRatioFrameLayout);
        // The frame is fixed at 16:9 whatever the stream reports.
        aspectRatioFrameLayout.setAspectRatio(16f / 9f);
        // Trims memory on reset and allocates in 64 KiB segments.
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(5000, 15000, 1000, 1000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .createDefaultLoadControl();
        // Extension decoders are used in preference to platform ones when available.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        m_simpleExoPlayer = new SimpleExoPlayer.Builder(this, renderersFactory).setLoadControl(loadControl).
                setTrackSelector(new DefaultTrackSelector(this)).build();
        Uri source = Uri.parse("stream.ts");
        // Every load gets the data source made for this start, which is the object
        // registerToStream writes chunks into.
        PessDataSource pessDataSource = m_pessDataSource;
        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return pessDataSource;
            }
        };
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(source);
        m_simpleExoPlayer.prepare(mediaSource);
        m_simpleExoPlayer.setPlayWhenReady(true);
        m_playerView.setPlayer(m_simpleExoPlayer);
        m_playerView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Normally already released by onPause.
        if (m_pessDataSource != null) {
            m_pessDataSource.releaseCircularByteBuffer();
            m_pessDataSource = null;
        }
    }

    /**
     * Callable from any thread because the visibility change is posted to the UI thread.
     */
    public void showSpinner() {
        runOnUiThread(() -> m_spinner.setVisibility(View.VISIBLE));
    }

    public void notShowSpinner() {
        runOnUiThread(() -> m_spinner.setVisibility(View.GONE));
    }

    /**
     * Callable from any thread. Replaces the player with the message, which stays until the user
     * leaves; stop_playback still goes out in onPause.
     */
    private void showFailureMsg(int msgRes) {
        if (isFailure.compareAndSet(false, true))
            runOnUiThread(() -> setIssueMsgLayout(getString(msgRes)));
    }

    /**
     * Callable from any thread. PessMenuActivity compares the action with
     * getString(R.string.warning_cannot_go_to_recordings) and shows that warning itself.
     */
    private void goToMenuCannotGoToRecordings() {
        if (isFailure.compareAndSet(false, true)) {
            runOnUiThread(() -> {
                Intent intent = new Intent(getApplicationContext(), PessMenuActivity.class);
                // Returns to an existing PessMenuActivity and finishes the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(getString(R.string.warning_cannot_go_to_recordings));
                startActivity(intent);
                finish();
            });
        }
    }

    /**
     * The reply is ignored, and exceptions are only logged, so pause continues regardless.
     */
    private void stopPlayback(GVCommandsManager gvCommandsManager, int cameraId) {
        try {
            gvCommandsManager.stopPlayback(this, cameraId, new PessResultHandler() {
                @Override
                public void handleResult(Result res) {
                }
            }, iSeeCloudServiceConnection);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
