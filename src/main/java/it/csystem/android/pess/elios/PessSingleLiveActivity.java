/*
 * Connects a camera's live stream to an ExoPlayer through a chain of asynchronous commands. The GV
 * manager's startLive reply gives a token and a stream server address. An SM manager built for
 * that server then registers to the stream, and each binary chunk it delivers is written into a
 * PessDataSource that the player reads as a progressive media source. Every failure path goes
 * through the shared isFailure flag, so ConnectionManager.exitFromVideoverifica runs at most once
 * per activity. PTZ buttons resend a move command every second while held, scaled by the speed
 * slider.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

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
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.rey.material.widget.ProgressView;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.SMCommandsManager;
import it.csystem.android.pess.pessVideoverifica.Utils;
import it.csystem.android.pess.pessVideoverifica.exoplayer.PessDataSource;
import it.csystem.android.pess.pessVideoverifica.models.BinaryResult;
import it.csystem.android.pess.pessVideoverifica.models.Camera;
import it.csystem.android.pess.pessVideoverifica.models.GetCameraCapabilitiesCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.Result;
import it.csystem.android.pess.pessVideoverifica.models.StartStreamCmdResult;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows one camera's live stream. onCreate asks for the camera's capabilities to set up PTZ and
 * volume controls. onResume starts the stream and feeds its bytes to the player, and onPause stops
 * it and flags the next onResume to start it again.
 */
public class PessSingleLiveActivity extends PessInternalActivity {

    private final String TAG = PessSingleLiveActivity.class.getName();

    /**
     * Set from the cameraId extra. It is Utils.INVALID_CAMERA_ID when the extra is missing, in
     * which case onCreate finishes and onPause skips stopLive.
     */
    private int m_cameraId;
    /**
     * Read from the cameras extra and only passed on to the multi-view screen.
     */
    private List<Camera> m_cameras;
    /**
     * Captured once in onCreate. It chooses between the integrated landscape buttons and the
     * portrait ones, both in onCreate and in handleCapabilities.
     */
    private int m_orientation;
    /**
     * Multiplier for PTZ pan, tilt and zoom, taken as the speed slider's progress divided by 100.
     * It stays 0 until handleCapabilities runs for a PTZ camera.
     */
    private double m_ptzSpeed;
    private PlayerView m_playerView;
    /**
     * Whether the volume button shows sound on. Its click handler toggles it and sets the player
     * volume to 1 or 0 to match.
     */
    private boolean m_volume;

    /**
     * Built by initExoPlayer on each live start and released in onPause. The volume button acts on
     * whichever instance is current when clicked.
     */
    private SimpleExoPlayer m_simpleExoPlayer;

    /**
     * Byte buffer shared between the stream callback, which writes chunks into it, and the player,
     * which reads from it through the factory in initExoPlayer. The same instance serves every
     * player built across resumes until onDestroy releases it.
     */
    PessDataSource m_pessDataSource = new PessDataSource();

    /**
     * Loading indicator shown from onCreate until the first stream chunk arrives.
     */
    ProgressView m_spinner;

    /**
     * Set by the first failure only. Because every caller uses compareAndSet(false, true), only
     * that caller leaves videoverifica, so later or concurrent failures from other callbacks do
     * not exit again.
     */
    private AtomicBoolean isFailure = new AtomicBoolean();

    /**
     * True means the next onResume builds the player and starts the stream. onCreate, onPause and
     * the multi-view and history buttons set it, so every resume restarts the live.
     */
    private AtomicBoolean startLiveOnResume = new AtomicBoolean();

    /**
     * Chooses the icons swapped in when a PTZ button is pressed and released.
     */
    private enum DIRECTION {UP, DOWN, LEFT, RIGHT, IN, OUT};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else, so the first onResume after creation starts the live.
        startLiveOnResume.set(true);
        m_orientation = getResources().getConfiguration().orientation;
        // Orientation is read before super.onCreate and is not updated anywhere else in this
        // class.
        super.onCreate(goFullscreenIfLandscape(savedInstanceState));
        setContentView(R.layout.activity_pess_single_live);
        Intent intent = getIntent();

        m_cameraId = intent.getIntExtra("cameraId", Utils.INVALID_CAMERA_ID);

        // Unchecked cast of the serialized list. It is null if the extra is absent, and it is only
        // forwarded, never read here.
        m_cameras = (ArrayList) intent.getSerializableExtra("cameras");

        m_spinner = findViewById(R.id.spinner);

        // Returns right after finish, so no capabilities request or button setup happens.
        if (!Utils.isValidCameraId(m_cameraId)) {
            Toast.makeText(this, this.getResources().getString(R.string.error_camera_not_selected), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        m_playerView = findViewById(R.id.player);
        m_playerView.setUseController(false);

        showSpinner();

        // The GV manager is looked up by name in CommandsManagerFactory. Without it nothing can be
        // requested, so the activity leaves videoverifica.
        GVCommandsManager gvCommandsManager =
                (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
        if (gvCommandsManager == null) {
            if (isFailure.compareAndSet(false, true))
                ConnectionManager.exitFromVideoverifica();
            return;
        }

        try {

            // The reply arrives through the handler. Only an OK result is applied, and it is
            // applied on the UI thread because handleCapabilities changes views. A non-OK reply
            // leaves the controls as laid out.
            gvCommandsManager.getCameraCapabilities(this, m_cameraId, new PessResultHandler() {
                @Override
                public void handleResult(Result res) {
                    Log.d(TAG, "Got reply from getCameraCapabilities");
                    final GetCameraCapabilitiesCmdResult cap = (GetCameraCapabilitiesCmdResult) res;
                    if (cap.isOk()) {
                        runOnUiThread(() -> handleCapabilities(cap, m_playerView));
                    }
                }

                @Override
                public void handleIOFailure() {
                    if (isFailure.compareAndSet(false, true))
                        ConnectionManager.exitFromVideoverifica();
                }
            }, iSeeCloudServiceConnection);


            ImageView btnMultiView;
            ImageView btnHistory;
            // Landscape shows the integrated buttons bar and uses its buttons, while portrait uses
            // the standalone ones.
            if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((LinearLayout) findViewById(R.id.buttons_bar_integrated)).setVisibility(View.VISIBLE);
                btnMultiView = findViewById(R.id.change_layout_btn_integrated);
                btnHistory = findViewById(R.id.search_history_btn_integrated);
            } else {
                btnMultiView = findViewById(R.id.change_layout_btn);
                btnHistory = findViewById(R.id.search_history_btn);
            }
            // Opens the multi-view screen with CLEAR_TOP. The cameras list goes inside a Bundle
            // under the cameras key rather than as a direct serializable extra.
            btnMultiView.setOnClickListener((View view) -> {
                Intent intent1 = new Intent(getApplicationContext(), PessMultiLiveActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.putExtra("cameraId", m_cameraId);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("cameras", (ArrayList)m_cameras);
                intent1.putExtra("cameras", mBundle);
                startLiveOnResume.set(true);
                this.startActivity(intent1);
            });
            // The history screen receives only the camera id.
            btnHistory.setOnClickListener((View view) -> {
                Intent intent1 = new Intent(PessSingleLiveActivity.this, PessHistoryActivity.class);
                intent1.putExtra("cameraId", m_cameraId);
                startLiveOnResume.set(true);
                PessSingleLiveActivity.this.startActivity(intent1);
            });

            // The footer bar with the intrusion button is shown only in portrait.
            if ( m_orientation == Configuration.ORIENTATION_PORTRAIT ) {
                LinearLayout footerBar = findViewById(R.id.footerBar);
                footerBar.setVisibility(View.VISIBLE);

                ImageView btnIntrusion = findViewById(R.id.btnIntrusion);
                setBtnIntrusionOnClickListener(btnIntrusion);
            }

        } catch (Exception e) {
            // A setup exception leaves videoverifica, as an I/O failure does.
            e.printStackTrace();
            if (isFailure.compareAndSet(false, true))
                ConnectionManager.exitFromVideoverifica();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // compareAndSet clears the flag in the same step that tests it, so the setup below runs
        // once per raise of the flag.
        if (startLiveOnResume.compareAndSet(true, false)) {

            // The player is built before the stream is requested, so the data source is already
            // attached when chunks start arriving.
            initExoPlayer();

            GVCommandsManager gvCommandsManager =
                    (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
            if (gvCommandsManager == null) {
                if (isFailure.compareAndSet(false, true))
                    ConnectionManager.exitFromVideoverifica();
                return;
            }
            try {
                // startLive replies asynchronously. A non-OK reply is ignored and leaves the
                // spinner visible.
                gvCommandsManager.startLive(this, m_cameraId, new PessResultHandler() {
                    @Override
                    public void handleResult(Result res) {
                        Log.d(TAG, "Got reply from startLive");
                        StartStreamCmdResult startStreamCmdResult = (StartStreamCmdResult) res;
                        if (startStreamCmdResult.isOk()) {
                            String token = startStreamCmdResult.token;
                            try {
                                // A null or "0" streamServerAppPort leaves streamPort at or below
                                // 0, so it falls back to the sm_port resource, and "-5" falls back
                                // too. Any positive value is used as is.
                                int streamPort = 0;
                                if (startStreamCmdResult.streamServerAppPort != null)
                                    streamPort = Integer.parseInt(startStreamCmdResult.streamServerAppPort);
                                if (streamPort <= 0)
                                    streamPort = PessSingleLiveActivity.this.getResources().getInteger(R.integer.sm_port);
                                // Builds an SM manager for the server named in the reply, using
                                // the pessgv raw keystore with its configured type and password.
                                // It is registered under the SM manager name that onPause later
                                // removes.
                                SMCommandsManager smCommandsManager =
                                        (SMCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.server_keystore_type), R.raw.pessgv,
                                                getString(R.string.server_keystore_password), startStreamCmdResult.streamServerUrl, streamPort,
                                                getString(R.string.sm_commands_manager_name),
                                                SMCommandsManager.class);
                                // Credentials come from the current profile: its cloud user name
                                // and the password from Util.getPassword.
                                ProfileList.Profile profile = VarStorage.profileList.getCurrentProfile();
                                if (smCommandsManager != null) {
                                    try {
                                        Log.d(TAG, "Registering to stream");
                                        // Each reply carries one chunk of stream bytes. The first
                                        // hides the spinner, and later calls just set it to GONE
                                        // again.
                                        smCommandsManager.registerToStream(PessSingleLiveActivity.this, gvCommandsManager.getGVId(), profile.getCloudUserName(), Util.getPassword(profile),
                                                token, new PessResultHandler() {
                                                    @Override
                                                    public void handleResult(Result res) {
                                                        notShowSpinner();
                                                        BinaryResult binaryResult = (BinaryResult) res;
                                                        // onDestroy nulls m_pessDataSource, so chunks that
                                                        // arrive after that are dropped. Read once, so the
                                                        // check and the write see the same object.
                                                        PessDataSource pessDataSource = m_pessDataSource;
                                                        if (pessDataSource != null)
                                                            pessDataSource.writeData(binaryResult.buffer, binaryResult.buffer.length);
                                                    }
                                                }, streamManagerServiceConnection);
                                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                                        e.printStackTrace();
                                        if (isFailure.compareAndSet(false, true))
                                            ConnectionManager.exitFromVideoverifica(true);
                                    }
                                }

                            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                                e.printStackTrace();
                                if (isFailure.compareAndSet(false, true))
                                    ConnectionManager.exitFromVideoverifica(true);
                            }
                        }
                    }
                }, iSeeCloudServiceConnection);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                if (isFailure.compareAndSet(false, true))
                    ConnectionManager.exitFromVideoverifica();
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The SM manager instance is dropped first, so the next resume builds a fresh one for
        // whatever server its startLive reply names.
        CommandsManagerFactory.removeInstance(getString(R.string.sm_commands_manager_name));

        GVCommandsManager gvCommandsManager =
                (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
        if (gvCommandsManager == null) {
            if (isFailure.compareAndSet(false, true))
                ConnectionManager.exitFromVideoverifica();
        } else if (Utils.isValidCameraId(m_cameraId)) {
            // stopLive is sent only for a valid camera id.
            stopLive(gvCommandsManager, m_cameraId);
        }

        m_playerView.onPause();
        // The player is released on every pause, so the next onResume builds a new one and starts
        // the live again.
        m_simpleExoPlayer.release();
        startLiveOnResume.set(true);
    }

    /**
     * Both branches turn on the player controller with a 10000 ms (10 s) hide timeout. A PTZ
     * camera gets a touch listener for each arrow and zoom button, and any other camera gets its
     * PTZ pad and speed slider hidden. The volume button is then set up from audioInput.
     */
    private void handleCapabilities(final GetCameraCapabilitiesCmdResult cap, PlayerView playerView) {
        if (cap.ptz) {
            playerView.setUseController(true);
            playerView.setControllerShowTimeoutMs(10000);
            playerView.showController();
            AppCompatImageButton ptzUp = findViewById(R.id.ptz_up);
            // Each listener carries a unit vector: pan -1/1 for left/right, tilt 1/-1 for up/down,
            // zoom 1/-1 for in/out, with the other axes 0.
            ptzUp.setOnTouchListener(new PTZOnTouchListener(DIRECTION.UP, 0, 1, 0, ptzUp));
            AppCompatImageButton ptzDown = findViewById(R.id.ptz_down);
            ptzDown.setOnTouchListener(new PTZOnTouchListener(DIRECTION.DOWN, 0, -1, 0, ptzDown));
            AppCompatImageButton ptzLeft = findViewById(R.id.ptz_left);
            ptzLeft.setOnTouchListener(new PTZOnTouchListener(DIRECTION.LEFT, -1, 0, 0, ptzLeft));
            AppCompatImageButton ptzRight = findViewById(R.id.ptz_right);
            ptzRight.setOnTouchListener(new PTZOnTouchListener(DIRECTION.RIGHT, 1, 0, 0, ptzRight));
            AppCompatImageButton ptzZoomOut = findViewById(R.id.ptz_zoom_out);
            ptzZoomOut.setOnTouchListener(new PTZOnTouchListener(DIRECTION.OUT, 0, 0, -1, ptzZoomOut));
            AppCompatImageButton ptzZoomIn = findViewById(R.id.ptz_zoom_in);
            ptzZoomIn.setOnTouchListener(new PTZOnTouchListener(DIRECTION.IN, 0, 0, 1, ptzZoomIn));
            VerticalSeekBar ptzSpeed = findViewById(R.id.ptz_speed);
            // Speed starts from the slider's current position and updates only when a drag ends,
            // not while it moves. For example, progress 40 gives 0.4, so holding Left sends pan
            // -0.4, tilt 0, zoom 0.
            m_ptzSpeed = ((double) ptzSpeed.getProgress()) / 100;
            ptzSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    m_ptzSpeed = ((double) seekBar.getProgress()) / 100;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }
            });
        }
        else {
            playerView.setUseController(true);
            playerView.setControllerShowTimeoutMs(10000);
            playerView.showController();
            View ptzSpeed = findViewById(R.id.ptz_speed_layout);
            ptzSpeed.setVisibility(View.INVISIBLE);
            View ptzLayout = findViewById(R.id.ptz_layout);
            ptzLayout.setVisibility(View.INVISIBLE);
        }
        ImageView btnVolume;
        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE)
            btnVolume = findViewById(R.id.toggle_volume_btn_integrated);
        else
            btnVolume = findViewById(R.id.toggle_volume_btn);
        // Without audio input the button shows the muted icon and only shows a toast, and the
        // player's volume is not changed.
        if (!cap.audioInput) {
            m_volume = false;
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.volume_ko_icon, tv, true);
            btnVolume.setImageResource(tv.resourceId);
            btnVolume.setOnClickListener((View view) -> Toast.makeText(this, this.getResources().getString(R.string.error_audio_not_supported), Toast.LENGTH_SHORT).show());
        } else {
            // With audio the button starts in the on state, and each click flips m_volume, the
            // icon and the player volume between 1 and 0.
            m_volume = true;
            simpleExoPlayer = (SimpleExoPlayer) playerView.getPlayer();
            // A once-assigned copy, because btnVolume is assigned in two branches and a lambda can
            // only capture an effectively final local.
            ImageView btnVolume2 = btnVolume;
            // The lambda reads m_simpleExoPlayer at click time, so it acts on the player built by
            // the most recent resume.
            btnVolume.setOnClickListener((View view) -> {
                TypedValue tv1 = new TypedValue();
                if (!m_volume) {
                    m_volume = true;
                    getTheme().resolveAttribute(R.attr.volume_ok_icon, tv1, true);
                    m_simpleExoPlayer.setVolume(1f);
                } else {
                    m_volume = false;
                    getTheme().resolveAttribute(R.attr.volume_ko_icon, tv1, true);
                    m_simpleExoPlayer.setVolume(0f);
                }
                btnVolume2.setImageResource(tv1.resourceId);
            });
        }
    }

    /**
     * Repeats one PTZ command while its button is held. Each instance owns its own Handler and
     * Runnable, so buttons held at the same time repeat independently. The Handler is created in
     * handleCapabilities on the UI thread, so the runnable runs there.
     */
    private class PTZOnTouchListener implements View.OnTouchListener {
        private double m_pan;
        private double m_tilt;
        private double m_zoom;
        private Handler m_handler = new Handler();
        private AppCompatImageButton m_button;
        private DIRECTION m_direction;
        private Runnable m_runnable = new Runnable() {
            @Override
            public void run() {
                GVCommandsManager gvCommandsManager =
                        (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
                if (gvCommandsManager == null) {
                    if (isFailure.compareAndSet(false, true))
                        ConnectionManager.exitFromVideoverifica();
                } else {
                    try {
                        // m_ptzSpeed is read at each send, so moving the slider while holding
                        // changes later commands. Replies and I/O failures are ignored, and an
                        // exception only prints, so the repeat keeps going.
                        gvCommandsManager.sendPTZ(PessSingleLiveActivity.this, m_cameraId, m_pan*m_ptzSpeed, m_tilt*m_ptzSpeed, m_zoom*m_ptzSpeed, new PessResultHandler() {
                            @Override
                            public void handleResult(Result res) {
                            }
                            @Override
                            public void handleIOFailure() {
                            }
                        }, iSeeCloudServiceConnection);
                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // repeat the PTZ command every second while the button is held
                m_handler.postDelayed(this, 1000);
            }
        };
        private PTZOnTouchListener(DIRECTION direction, double pan, double tilt, double zoom, AppCompatImageButton button) {
            m_direction = direction;
            m_pan = pan;
            m_tilt = tilt;
            m_zoom = zoom;
            m_button = button;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only down starts the repeat, and up or cancel stops it. Returning true consumes every
            // event for the button.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    runOnUiThread(() -> {colorDirection(m_direction, (AppCompatImageButton)view);});
                    m_handler.post(m_runnable);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    runOnUiThread(() -> {unColorDirection(m_direction, m_button);});
                    // removeCallbacks drops only the pending repeat, not a command already sent.
                    m_handler.removeCallbacks(m_runnable);
                    break;
            }
            return true;
        }

        /**
         * Shows the green variant of the icon while pressed, and unColorDirection restores the
         * plain one.
         */
        private void colorDirection(DIRECTION direction, AppCompatImageButton button) {
            switch (direction) {
                case UP:
                    button.setImageResource(R.drawable.ic_pess_freccia_su_verde);
                    break;
                case DOWN:
                    button.setImageResource(R.drawable.ic_pess_freccia_giu_verde);
                    break;
                case LEFT:
                    button.setImageResource(R.drawable.ic_pess_freccia_sinistra_verde);
                    break;
                case RIGHT:
                    button.setImageResource(R.drawable.ic_pess_freccia_destra_verde);
                    break;
                case IN:
                    button.setImageResource(R.drawable.ic_pess_piu_verde);
                    break;
                case OUT:
                    button.setImageResource(R.drawable.ic_pess_meno_verde);
                    break;
            }
        }

        private void unColorDirection(DIRECTION direction, AppCompatImageButton button) {
            switch (direction) {
                case UP:
                    button.setImageResource(R.drawable.ic_pess_freccia_su);
                    break;
                case DOWN:
                    button.setImageResource(R.drawable.ic_pess_freccia_giu);
                    break;
                case LEFT:
                    button.setImageResource(R.drawable.ic_pess_freccia_sinistra);
                    break;
                case RIGHT:
                    button.setImageResource(R.drawable.ic_pess_freccia_destra);
                    break;
                case IN:
                    button.setImageResource(R.drawable.ic_pess_piu);
                    break;
                case OUT:
                    button.setImageResource(R.drawable.ic_pess_meno);
                    break;
            }
        }
    }

    private SimpleExoPlayer simpleExoPlayer;

    /**
     * Builds a new player on each call, all reading from the same m_pessDataSource.
     */
    private void initExoPlayer() {
        AspectRatioFrameLayout aspectRatioFrameLayout = findViewById(R.id.aspectRatioFrameLayout);
        // The frame is fixed to 16:9 whatever the stream's size.
        aspectRatioFrameLayout.setAspectRatio(16f / 9f);
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Playback starts once 1000 ms is buffered, and again after a rebuffer. The buffer is kept
        // between 5000 and 15000 ms, and these time limits take priority over the byte size limit.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(5000, 15000, 1000, 1000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .createDefaultLoadControl();
        // Extension renderers are preferred over platform decoders when both can play a track.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        m_simpleExoPlayer = new SimpleExoPlayer.Builder(this, renderersFactory).setLoadControl(loadControl).
                setTrackSelector(new DefaultTrackSelector(this)).build();
        Uri source = Uri.parse("stream.ts");
        // Every DataSource the player asks for is the m_pessDataSource field as read at that
        // moment. The URI only reaches it through the data spec when it is opened.
        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return m_pessDataSource;
            }
        };
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(source);
        m_simpleExoPlayer.prepare(mediaSource);
        m_simpleExoPlayer.setPlayWhenReady(true);
        m_playerView.setPlayer(m_simpleExoPlayer);
        // Pairs with the m_playerView.onPause call in the activity's onPause.
        m_playerView.onResume();
    }

    @Override
    protected void onDestroy() {
        // releaseCircularByteBuffer frees the shared buffer, and nulling the field is what the
        // chunk callback checks before writing.
        super.onDestroy();

        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
            simpleExoPlayer = null;
        }

        if (m_pessDataSource != null){
            m_pessDataSource.releaseCircularByteBuffer();
            m_pessDataSource = null;
        }
    }

    /**
     * Both spinner methods post to the UI thread, so stream callbacks running on other threads can
     * call them.
     */
    public void showSpinner() {
        runOnUiThread(() -> m_spinner.setVisibility(View.VISIBLE));
    }

    public void notShowSpinner() {
        runOnUiThread(() -> m_spinner.setVisibility(View.GONE));
    }

    /**
     * The reply handler is empty and exceptions only print, so onPause goes on to release the
     * player either way.
     */
    private void stopLive(GVCommandsManager gvCommandsManager, int cameraId) {
        try {
            gvCommandsManager.stopLive(this, cameraId, new PessResultHandler() {
                @Override
                public void handleResult(Result res) {
                }
            }, iSeeCloudServiceConnection);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
