/*
 * Binds a list of cameras to RecyclerView rows in one of two modes. In management mode, a row can
 * open the edit, zone-link, history and live screens, or remove the camera. In link mode, each
 * row's toggle adds or removes that camera's association with a single zone. Each row first shows
 * a cached snapshot, decoded on a background thread, and then polls the commands manager for fresh
 * snapshots while it is attached; each new snapshot updates the picture, the cache and the online
 * label. The adapter and its holders share the camera list, a parallel list of cache names and one
 * failure flag, so ConnectionManager.exitFromVideoverifica is called at most once.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.widget.ProgressView;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.models.Camera;
import it.csystem.android.pess.pessVideoverifica.models.CmdResult;
import it.csystem.android.pess.pessVideoverifica.models.GetSnapshotCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.Result;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PessVideoAdapter extends RecyclerView.Adapter<PessVideoAdapter.VideoViewHolder> {
    private static final String TAG = PessVideoAdapter.class.getName();
    /**
     * The list passed in is kept by reference, so removing a camera here also changes the caller's
     * list.
     */
    final PessInternalActivity m_context;
    final List<Camera> m_cameras;
    /**
     * Kept index-aligned with m_cameras: built with it and shrunk with it when a camera is removed.
     * Each name is the GV id concatenated with the camera id, e.g. GV id "X" and camera id 12 give
     * "X12".
     */
    private final List<String> m_cameraSnapshotFileNames = new ArrayList<>();
    /**
     * Holds base64 snapshot text keyed by the names in m_cameraSnapshotFileNames. It is read in
     * bind and written when a fresh snapshot arrives.
     */
    private final FileCache m_cache;
    /**
     * Set only by the three-argument constructor; it decides which half of bind runs.
     */
    private boolean m_isLinkMode;
    /**
     * The zone whose association the row toggles add or remove in link mode.
     */
    private int m_zone;
    /**
     * Called in order when the row at position 0 attaches or detaches. Nothing here removes a
     * listener, so each one stays for the adapter's life.
     */
    private final List<OnRecyclerViewAtBeginningListener> m_onRecyclerViewAtBeginningListeners = new ArrayList<>();

    PessVideoAdapter(PessInternalActivity context, List<Camera> cameras) {
        m_context = context;
        m_cameras = cameras;
        // Looked up by a name from resources; the cast requires that the factory holds a
        // GVCommandsManager under that name.
        GVCommandsManager commandsManager =
                (GVCommandsManager)CommandsManagerFactory
                        .getInstance(m_context.getString(R.string.gv_commands_manager_name));

        // With no manager, the name list stays empty, and the cache call below still runs with
        // that empty list.
        if (commandsManager == null) {
            ConnectionManager.exitFromVideoverifica();
        } else {
            for (Camera camera : cameras)
                m_cameraSnapshotFileNames.add(commandsManager.getGVId() + camera.cameraId);
        }

        m_cache = new FileCache(m_context);
        // Runs after the names are built, so it receives the name of every current camera.
        m_cache.DeleteAllExcept(m_cameraSnapshotFileNames);
    }

    /**
     * Link-mode constructor: the base constructor runs first, then the mode and zone are set
     * before any bind can happen.
     */
    PessVideoAdapter(PessInternalActivity context, List<Camera> cameras, int zone) {
        this(context, cameras);
        m_isLinkMode = true;
        m_zone = zone;
    }

    void addOnRecyclerViewAtBeginningListener(OnRecyclerViewAtBeginningListener handler){
        m_onRecyclerViewAtBeginningListeners.add(handler);
    }

    /**
     * One row of the list. It is its own toggle listener, so bind and the revert paths can detach
     * and reattach the same object around programmatic setChecked calls.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        /**
         * Built in onCreateViewHolder, which RecyclerView calls on the UI thread, so runs posted
         * to this handler execute there.
         */
        private final Handler m_handler = new Handler();
        /**
         * A run goes ahead only if at least this long has passed since the last run that went
         * ahead.
         */
        private static final int GET_SCREENSHOT_MIN_DELAY_MILLIS = 9000;
        /**
         * Delay before the next run. Because it is longer than the minimum delay, a rescheduled
         * run always passes the gate.
         */
        private static final int PREVIEW_LOADING_INTERVAL_MILLIS = 10000;
        final View m_view;
        /**
         * Set in bind; the adapter compares it with 0 to tell listeners when the list is at its
         * start.
         */
        int m_position;
        TextView m_cameraName;
        TextView m_cameraStatus;
        ToggleButton m_linkToZoneBtn;
        ImageView m_cameraSnapshot;
        LinearLayout m_cameraCommands;
        ImageView m_cameraSettings;
        ImageView m_cameraPlayLive;
        ImageView m_linkCameraToZones;
        ImageView m_viewHistory;
        ImageView m_removeCamera;
        ProgressView m_spinnerRemoveCamera;
        ConstraintLayout m_clickableArea;
        /**
         * True while polling is wanted. Each run checks it first, so clearing it ends the chain at
         * the next run.
         */
        private boolean m_isFetchingSnapshot;
        private String m_cameraSnapshotFileName;
        /**
         * Time in milliseconds of the last run that passed the gate; a value of 0 lets the next
         * run pass at once.
         */
        long m_lastRunnableExecution;
        private Camera m_camera;
        private Runnable m_runnable;

        VideoViewHolder(@NonNull View view) {
            super(view);
            m_view = view;
            m_cameraName = view.findViewById(R.id.camera_name);
            m_cameraStatus = view.findViewById(R.id.cameraStatus);
            m_linkToZoneBtn = view.findViewById(R.id.link_to_zone);
            m_cameraSnapshot = view.findViewById(R.id.camera_snapshot);
            m_cameraCommands = view.findViewById(R.id.camera_commands);
            m_cameraSettings = view.findViewById(R.id.camera_settings);
            m_cameraPlayLive = view.findViewById(R.id.camera_play_live);
            m_linkCameraToZones = view.findViewById(R.id.link_camera_to_zones);
            m_viewHistory = view.findViewById(R.id.view_history);
            m_removeCamera = view.findViewById(R.id.remove_camera);
            m_spinnerRemoveCamera = view.findViewById(R.id.spinner_remove_camera);
        }

        /**
         * Removes queued runs of the previous bind's runnable before bind replaces m_runnable at
         * its end.
         */
        private void clear() {
            m_handler.removeCallbacks(m_runnable);
            m_cameraName.setText("");
            m_cameraSnapshot.setImageBitmap(null);
        }

        /**
         * Fills the row for the camera at this position and wires the handlers for the current
         * mode. It also builds the polling runnable, but does not post it; the adapter starts it
         * when the view attaches.
         */
        void bind(int position) {
            m_position = position;
            final GVCommandsManager commandsManager =
                    (GVCommandsManager)CommandsManagerFactory
                            .getInstance(m_context.getString(R.string.gv_commands_manager_name));

            // isFailure is shared by all rows, so only the first row that finds no manager
            // triggers the exit. The others just return, leaving the row unfilled.
            if (commandsManager == null) {
                if (isFailure.compareAndSet(false, true)) {
                    ConnectionManager.exitFromVideoverifica();
                }
                return;
            }

            m_camera = m_cameras.get(position);
            clear();
            m_cameraName.setText(m_camera.cameraName);
            setCameraStatus();
            // The cache read and base64 decoding run off the UI thread; setBitmapFromString posts
            // the resulting image back to it.
            new Thread(() -> {
                m_cameraSnapshotFileName = m_cameraSnapshotFileNames.get(position);

                if (m_cache.Exists(m_cameraSnapshotFileName)) {
                    setBitmapFromString(m_cache.GetContent(m_cameraSnapshotFileName));
                }
            }).start();

            if (!m_isLinkMode) {
                m_removeCamera.setVisibility(View.VISIBLE);
                m_spinnerRemoveCamera.setVisibility(View.GONE);
                m_cameraSettings.setOnClickListener(view -> {
                    Intent intent = new Intent(m_context, PessCameraEditActivity.class);
                    intent.setAction(m_context.getString(R.string.edit_camera_action_name));
                    intent.putExtra("cameraId", m_camera.cameraId);
                    intent.putExtra("cameraName", m_camera.cameraName);
                    intent.putExtra("cameraIp", m_camera.address);
                    intent.putExtra("cameraUsername", m_camera.username);
                    intent.putExtra("cameraXAddr", m_camera.xaddr);
                    m_context.startActivity(intent);
                });

                m_linkCameraToZones.setOnClickListener(view -> {
                    Intent intent = new Intent(m_context, PessInActivity.class);
                    intent.setAction(m_context.getString(R.string.link_camera_to_zone_action_name));
                    intent.putExtra("cameraId", m_camera.cameraId);
                    intent.putIntegerArrayListExtra("linkedZones", (ArrayList<Integer>) m_camera.zones);
                    m_context.startActivity(intent);
                });

                m_viewHistory.setOnClickListener(view -> {
                    Intent intent = new Intent(m_context, PessHistoryActivity.class);
                    intent.putExtra("cameraId", m_camera.cameraId);
                    m_context.startActivity(intent);
                });

                m_removeCamera.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(m_context, R.style.AlertDialog));
                    builder.setTitle(m_context.getResources().getString(R.string.alert_delete_title));
                    builder.setMessage(m_context.getResources().getString(R.string.alert_delete_message));
                    builder.setNegativeButton(m_context.getString(R.string.button_negative), null);
                    // A positive answer swaps the remove button for a spinner and sends the remove
                    // command, with a handler for its outcome.
                    builder.setPositiveButton(m_context.getString(R.string.button_positive), (dialogInterface, i) -> {
                        try {
                            m_context.runOnUiThread(this::showSpinnerRemoveCamera);
                            m_spinnerRemoveCamera.start();
                            commandsManager.removeCamera(m_context,
                                    m_camera.cameraId,
                                    new PessResultHandler() {
                                @Override
                                public void handleResult(Result result) {
                                    CmdResult cmdResult = (CmdResult) result;
                                    // On success, the cache name and the camera are removed at the
                                    // same index so the two lists stay aligned. The row is then
                                    // hidden and a toast confirms the removal.
                                    if (cmdResult.isOk()) {
                                        m_spinnerRemoveCamera.stop();
                                        m_context.runOnUiThread(() -> {
                                            m_cameraSnapshotFileNames.remove(getAdapterPosition());
                                            m_cameras.remove(getAdapterPosition());
                                            notifyItemRemoved(getAdapterPosition());
                                            m_view.setVisibility(View.GONE);
                                            Toast.makeText(m_context, R.string.camera_removed, Toast.LENGTH_LONG).show();
                                        });
                                    } else {
                                        // The camera stays: the row shows its remove button again.
                                        m_context.runOnUiThread(() -> {
                                            m_spinnerRemoveCamera.stop();
                                            m_spinnerRemoveCamera.setVisibility(View.GONE);
                                            m_removeCamera.setVisibility(View.VISIBLE);
                                            Toast.makeText(m_context, R.string.camera_cannot_removed, Toast.LENGTH_LONG).show();
                                        });
                                    }
                                }

                                @Override
                                public void handleIOFailure() {
                                    // Unlike a refused removal, an I/O failure also ends the
                                    // session, once, through the shared flag.
                                    m_context.runOnUiThread(() -> Toast.makeText(m_context, R.string.camera_cannot_removed, Toast.LENGTH_LONG).show());
                                    if (isFailure.compareAndSet(false, true))
                                        ConnectionManager.exitFromVideoverifica();
                                }
                            }, m_context.iSeeCloudServiceConnection);
                        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            // Ends as an I/O failure of the request does.
                            Toast.makeText(m_context, R.string.camera_cannot_removed, Toast.LENGTH_LONG).show();
                            if (isFailure.compareAndSet(false, true))
                                ConnectionManager.exitFromVideoverifica();
                        }
                    });
                    builder.show();
                });

                m_clickableArea = itemView.findViewById(R.id.clickableArea);
                // Tapping the row opens live view for an online camera and passes the whole camera
                // list; an offline camera only gets a short toast.
                m_clickableArea.setOnClickListener(view -> {
                    if (m_camera.isConnected) {
                        Intent intent = new Intent(m_context, PessSingleLiveActivity.class);
                        intent.putExtra("cameraId", m_camera.cameraId);
                        intent.putExtra("cameras", (ArrayList) m_cameras);
                        m_context.startActivity(intent);
                    } else {
                        m_context.runOnUiThread(() -> Toast.makeText(m_context, R.string.warning_camera_offline_msg, Toast.LENGTH_SHORT).show());
                    }
                });
            } else {
                // Link mode hides the command bar and shows only the toggle, preset from whether
                // the camera's zones already contain m_zone. The listener is detached while the
                // state is set, so presetting sends no command.
                m_cameraCommands.setVisibility(View.GONE);
                if (m_camera.zones.contains(m_zone)) {
                    m_linkToZoneBtn.setOnCheckedChangeListener(null);
                    m_linkToZoneBtn.setChecked(true);
                } else {
                    m_linkToZoneBtn.setOnCheckedChangeListener(null);
                    m_linkToZoneBtn.setChecked(false);
                }

                m_linkToZoneBtn.setOnCheckedChangeListener(this);
                m_linkToZoneBtn.setVisibility(View.VISIBLE);
                m_cameraPlayLive.setVisibility(View.GONE);
                m_cameraStatus.setVisibility(View.GONE);
            }

            // Each run that passes the gate requests one snapshot and posts itself again 10 s
            // later. A run that arrives within 9 s of the last passing one does nothing and does
            // not repost, so an extra post dies out and one chain remains. Example: with last =
            // 5000 and now = 6000, 6000 − 9000 < 5000, so the run is skipped.
            m_runnable = () -> {
                if (!m_isFetchingSnapshot) {
                    return;
                }

                Long currentTime = new Date().getTime();
                if (currentTime - GET_SCREENSHOT_MIN_DELAY_MILLIS >= m_lastRunnableExecution) {
                    Log.d(TAG, "calling getSnapshot");
                    try {
                        commandsManager.getSnapshot(m_view.getContext(),
                                m_camera.cameraId,
                                new GetScreenshotResultHandler(),
                                m_context.iSeeCloudServiceConnection);

                        m_context.runOnUiThread(() -> m_handler.postDelayed(m_runnable, PREVIEW_LOADING_INTERVAL_MILLIS));
                    } catch (Exception e) {
                        // A request that throws stops polling until the next start, and no repost
                        // is made; the finally block still records the time.
                        e.printStackTrace();
                        m_isFetchingSnapshot = false;
                    } finally {
                        m_lastRunnableExecution = currentTime;
                    }
                }
            };
        }

        /**
         * Online shows the play button. Offline swaps the picture for the no-preview image but
         * leaves the play button as it is; the snapshot handler hides it separately.
         */
        private void setCameraStatus() {
            if (m_camera.isConnected) {
                m_cameraStatus.setText(m_context.getString(R.string.camera_status_online));
                m_cameraStatus.setBackground(m_context.getResources().getDrawable(R.drawable.style_label_online));
                m_cameraPlayLive.setVisibility(View.VISIBLE);
            } else {
                m_cameraStatus.setText(m_context.getString(R.string.camera_status_offline));
                m_cameraStatus.setBackground(m_context.getResources().getDrawable(R.drawable.style_label_offline));
                m_cameraSnapshot.setImageResource(R.drawable.ic_icone_pess_no_preview);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            GVCommandsManager commandsManager =
                    (GVCommandsManager)CommandsManagerFactory
                            .getInstance(m_context.getString(R.string.gv_commands_manager_name));

            if (commandsManager == null) {
                if (isFailure.compareAndSet(false, true))
                    ConnectionManager.exitFromVideoverifica();
                return;
            }

            try {
                if (checked) {
                    commandsManager.addCameraAssociation(m_context, m_camera.cameraId, m_zone,
                            new PessResultHandler() {
                        @Override
                        public void handleResult(Result result) {
                            CmdResult cmdResult = (CmdResult)result;
                            if (!cmdResult.isOk()) {
                                m_context.runOnUiThread(this::revertAssociation);
                            } else {
                                m_camera.zones.add(m_zone);
                            }
                        }

                        @Override
                        public void handleIOFailure() {
                            m_context.runOnUiThread(this::revertAssociation);
                        }

                        private void revertAssociation() {
                            // Detached as in bind, so the revert sends no remove command.
                            compoundButton.setOnCheckedChangeListener(null);
                            compoundButton.setChecked(false);
                            compoundButton.setOnCheckedChangeListener(VideoViewHolder.this);
                            Toast.makeText(m_context,
                                    m_context.getString(R.string.association_to_camera_failed, m_camera.cameraName),
                                    Toast.LENGTH_LONG).show();
                        }
                    }, m_context.iSeeCloudServiceConnection);
                } else {
                    commandsManager.removeCameraAssociation(m_context, m_camera.cameraId, m_zone, new PessResultHandler() {
                        @Override
                        public void handleResult(Result result) {
                            CmdResult cmdResult = (CmdResult)result;
                            if (!cmdResult.isOk()) {
                                m_context.runOnUiThread(this::revertDisassociation);
                            } else {
                                // The cast to Integer makes List.remove drop the value m_zone
                                // rather than the element at index m_zone.
                                m_camera.zones.remove((Integer)m_zone);
                            }
                        }

                        @Override
                        public void handleIOFailure() {
                            m_context.runOnUiThread(this::revertDisassociation);
                        }

                        private void revertDisassociation() {
                            compoundButton.setOnCheckedChangeListener(null);
                            compoundButton.setChecked(true);
                            compoundButton.setOnCheckedChangeListener(VideoViewHolder.this);
                            Toast.makeText(m_context,
                                    m_context.getString(R.string.disassociation_to_camera_failed, m_camera.cameraName),
                                    Toast.LENGTH_LONG).show();
                        }
                    }, m_context.iSeeCloudServiceConnection);
                }
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                // No command went out, so the toggle goes back without sending one.
                compoundButton.setOnCheckedChangeListener(null);
                compoundButton.setChecked(!checked);
                // Here `this` is the holder, the same listener that bind attached.
                compoundButton.setOnCheckedChangeListener(this);
            }
        }


        private void showSpinnerRemoveCamera() {
            m_removeCamera.setVisibility(View.GONE);
            m_spinnerRemoveCamera.setVisibility(View.VISIBLE);
        }

        /**
         * Decodes with Base64.DEFAULT and reaches the UI thread through the view's context as an
         * Activity. A malformed string throws and is only logged; bytes that are not an image give
         * a null bitmap, which clears the picture.
         */
        private void setBitmapFromString(String data) {
            try {
                byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                ((Activity) m_view.getContext())
                        .runOnUiThread(() -> m_cameraSnapshot.setImageBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Synchronized with stop, so the flag check and the post happen together. A start while
         * already fetching posts nothing, so repeated starts do not stack chains.
         */
        synchronized void startSnapshotRunnable() {
            if (!m_isFetchingSnapshot) {
                m_isFetchingSnapshot = true;
                m_handler.post(m_runnable);
            }
        }

        /**
         * Removes queued runs and clears the flag; a run that is already under way then exits at
         * its first check.
         */
        synchronized void stopSnapshotRunnable() {
            m_handler.removeCallbacks(m_runnable);
            m_isFetchingSnapshot = false;
        }

        /**
         * Handles the outcome of one snapshot request. An ok result shows and caches the picture;
         * an offline result marks the camera disconnected; any other error still counts the camera
         * as connected. The status label is then redrawn from isConnected.
         */
        private class GetScreenshotResultHandler implements PessResultHandler {
            @Override
            public void handleResult(Result result) {
                GetSnapshotCmdResult snapshotResult = (GetSnapshotCmdResult)result;

                if (snapshotResult.isOk()) {
                    setBitmapFromString(snapshotResult.data);
                    m_cache.AddOrUpdate(m_cameraSnapshotFileName, snapshotResult.data);
                    // not offline
                    m_camera.isConnected = true;
                    m_context.runOnUiThread(() -> m_cameraPlayLive.setVisibility(View.VISIBLE));
                } else if (snapshotResult.isCameraOffline()) {
                    // offline camera
                    m_camera.isConnected = false;
                    m_context.runOnUiThread(() -> m_cameraPlayLive.setVisibility(View.GONE));
                } else {
                    // other kind of error
                    m_camera.isConnected = true;
                    m_context.runOnUiThread(() -> m_cameraPlayLive.setVisibility(View.VISIBLE));
                }
                m_context.runOnUiThread(VideoViewHolder.this::setCameraStatus);
            }

            /**
             * An I/O failure only swaps in the no-preview image; the connection state and label
             * stay unchanged.
             */
            @Override
            public void handleIOFailure() {
                ((Activity) m_view.getContext())
                        .runOnUiThread(() -> m_cameraSnapshot.setImageResource(R.drawable.ic_icone_pess_no_preview));
            }
        }
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = R.layout.video_item;
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        // A non-recyclable holder is not reused for another position, so each row keeps its own
        // handler and runnable.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses cameraId as the item id, or NO_ID for a null entry.
        Camera camera = m_cameras.get(position);
        return camera != null ? camera.cameraId : RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        return m_cameras.size();
    }

    /**
     * Stopping first clears the flag so that the following start always posts a fresh run, and
     * clearing the last run's time lets that run pass the gate even soon after a detach.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull VideoViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.stopSnapshotRunnable();
        holder.m_lastRunnableExecution = 0;
        holder.startSnapshotRunnable();
        holder.m_handler.post(holder.m_runnable);

        // Row 0 attaching means the list is showing its start.
        if (holder.m_position == 0) {
            for (int i = 0; i < m_onRecyclerViewAtBeginningListeners.size(); i++) {
                m_onRecyclerViewAtBeginningListeners.get(i).onRecyclerViewAtBeginning();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull VideoViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.stopSnapshotRunnable();

        // Mirrors attach: losing row 0 tells listeners the list has left its start.
        if (holder.m_position == 0) {
            for (int i = 0; i < m_onRecyclerViewAtBeginningListeners.size(); i++) {
                m_onRecyclerViewAtBeginningListeners.get(i).onRecyclerViewNotAtBeginning();
            }
        }
    }

    /**
     * Shared by the adapter and all holders. compareAndSet(false, true) succeeds only once, so the
     * exit call happens at most once per adapter.
     */
    final AtomicBoolean isFailure = new AtomicBoolean();
}
