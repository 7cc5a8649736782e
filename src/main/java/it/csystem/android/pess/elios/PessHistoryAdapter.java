/*
 * Fills a RecyclerView with one row per Recording and tells registered listeners whether the
 * list's first row is on screen. Each HistoryViewHolder binds its row from a Recording: the event
 * message, the zone label looked up in the current profile's central state, the camera name when a
 * zone was given, the event time, and a snapshot that the GV commands manager fetches by recording
 * id. The snapshot callback posts the image to the UI thread. Rows whose recording has no length
 * and no file show a notice, and the rest open PessPlaybackActivity on tap. Holders are marked
 * non-recyclable when bound.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.Utils;
import it.csystem.android.pess.pessVideoverifica.models.GetSnapshotCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.Recording;
import it.csystem.android.pess.pessVideoverifica.models.Result;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PessHistoryAdapter extends RecyclerView.Adapter<PessHistoryAdapter.HistoryViewHolder> {

    private boolean isFromZone;
    /**
     * Held by reference, not copied: getItemCount and onBindViewHolder read the caller's list as
     * it is at each call, so changes show once the caller notifies the adapter.
     */
    private List<Recording> m_recordings;
    private int m_viewRes;
    private PessInternalActivity m_activity;

    /**
     * Listeners for the first row's attach and detach; they are added by
     * addOnRecyclerViewAtBeginningListener and never removed here.
     */
    private List<OnRecyclerViewAtBeginningListener> m_onRecyclerViewAtBeginningListeners = new ArrayList<>();

    PessHistoryAdapter(PessInternalActivity activity, List<Recording> recordings, int viewRes, int zone) {
        m_activity = activity;
        m_recordings = recordings;
        m_viewRes = viewRes;
        // A zone of -1 means no zone was given; any other value also shows each row's camera
        // name.
        isFromZone = (zone != Utils.INVALID_ZONE_ID);
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = m_activity.getLayoutInflater().inflate(m_viewRes, parent, false);
        return new HistoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final HistoryViewHolder holder, int position) {

        // Keeps this holder out of reuse: the snapshot callback started in bind captures its
        // ImageView, so a late reply could otherwise paint one recording's snapshot into a row
        // that now shows another.
        holder.setIsRecyclable(false);

        // Positions at or beyond the list's size are skipped, leaving the row unbound.
        if (position < m_recordings.size()) {
            final Recording rec = m_recordings.get(position);
            holder.bind(rec, position);
        }
    }

    @Override
    public int getItemCount() {
        return m_recordings.size();
    }

    void addOnRecyclerViewAtBeginningListener(OnRecyclerViewAtBeginningListener listener) {
        m_onRecyclerViewAtBeginningListeners.add(listener);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull HistoryViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Row 0 attaching means the list shows its start again, for example after scrolling back
        // up, and each listener is told in the order it was added. m_position is what bind last
        // stored, and 0 before any bind.
        if (holder.m_position == 0) {
            for (int i = 0; i < m_onRecyclerViewAtBeginningListeners.size(); i++) {
                m_onRecyclerViewAtBeginningListeners.get(i).onRecyclerViewAtBeginning();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull HistoryViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Row 0 leaving the window means the list has scrolled away from its start.
        if (holder.m_position == 0) {
            for (int i = 0; i < m_onRecyclerViewAtBeginningListeners.size(); i++) {
                m_onRecyclerViewAtBeginningListeners.get(i).onRecyclerViewNotAtBeginning();
            }
        }
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set by bind and read by the adapter's attach and detach callbacks.
         */
        int m_position;

        private View m_view;

        HistoryViewHolder(View v) {
            super(v);
            m_view = v;
        }

        void bind(final Recording rec, int position) {

            try {
                final TextView eventMsgTxt = m_view.findViewById(R.id.event_msg);
                final TextView zoneNameTxt = m_view.findViewById(R.id.zone_name);
                final TextView cameraNameTxt = m_view.findViewById(R.id.camera_name);
                final ImageView snapshotImg = m_view.findViewById(R.id.camera_snapshot);
                final TextView eventTimeTxt = m_view.findViewById(R.id.event_time);
                final TextView issueMsgTxt = m_view.findViewById(R.id.issue_msg);

                final ImageView replayImg = m_view.findViewById(R.id.replay);
                final ImageView arrowImg = m_view.findViewById(R.id.arrow);

                m_position = position;

                eventMsgTxt.setText(rec.eventMsg);
                // Recordings number zones one above the central state's input index, so zone 3
                // reads getIn(2).
                zoneNameTxt.setText(VarStorage.profileList.getCurrentProfile().getCenState().getIn(rec.zone - 1).cfgLabel);
                // The camera name is shown only when the adapter was built for a zone; otherwise
                // the view keeps the visibility its layout gives it.
                if (isFromZone) {
                    cameraNameTxt.setVisibility(View.VISIBLE);
                    cameraNameTxt.setText(rec.cameraName);
                }

                GVCommandsManager manager = (GVCommandsManager) CommandsManagerFactory.getInstance(
                        m_activity.getString(R.string.gv_commands_manager_name));

                // Without a manager the snapshot is skipped and exitFromVideoverifica is called,
                // but the rest of the row still binds.
                if (manager == null) {
                    ConnectionManager.exitFromVideoverifica();
                }
                else {
                    try {
                        manager.getRecordingSnapshot(m_activity, rec.recordingId, new PessResultHandler() {
                            @Override
                            public void handleResult(Result result) {
                                GetSnapshotCmdResult actResult = (GetSnapshotCmdResult) result;

                                if (actResult.isOk()) {
                                    // The snapshot arrives as Base64 text. BitmapFactory returns
                                    // null for bytes it cannot decode, which leaves the view with
                                    // no image.
                                    byte[] decodedString = Base64.decode(actResult.data, Base64.DEFAULT);
                                    final Bitmap decodedBmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    m_activity.runOnUiThread(() -> snapshotImg.setImageBitmap(decodedBmp));
                                }
                                else {
                                    m_activity.runOnUiThread(() -> snapshotImg.setImageResource(R.drawable.ic_icone_pess_no_preview));
                                }
                            }
                        }, m_activity.iSeeCloudServiceConnection);
                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                        // Errors while setting up the request are only printed, and the image
                        // keeps whatever the layout shows.
                        e.printStackTrace();
                    }
                }

                // Short date and medium time, in the device's default locale.
                eventTimeTxt.setText(DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.MEDIUM).format(rec.eventTime));

                // The recording counts as unavailable only when both conditions hold: it has no
                // positive length and no file path. For example, startTime equal to endTime with
                // filePath null shows the notice and hides replay and arrow, while the same times
                // with a file path stay clickable.
                if (rec.endTime <= rec.startTime && rec.filePath == null) {
                    issueMsgTxt.setText(m_view.getContext().getString(R.string.unavailable_recording_msg));
                    issueMsgTxt.setVisibility(View.VISIBLE);
                    replayImg.setVisibility(View.GONE);
                    arrowImg.setVisibility(View.GONE);
                    // Cleared so that a tap on an unavailable row does nothing.
                    m_view.setOnClickListener(null);
                }
                else {
                    issueMsgTxt.setVisibility(View.GONE);
                    replayImg.setVisibility(View.VISIBLE);
                    arrowImg.setVisibility(View.VISIBLE);
                    // Playback gets the camera id, start time and recording id of this row's
                    // recording as extras.
                    m_view.setOnClickListener(v -> {
                        Intent intent = new Intent(m_activity, PessPlaybackActivity.class);
                        intent.putExtra("cameraId", rec.cameraId);
                        intent.putExtra("startTime", rec.startTime);
                        intent.putExtra("recordingId", rec.recordingId);
                        m_activity.startActivity(intent);
                    });
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
