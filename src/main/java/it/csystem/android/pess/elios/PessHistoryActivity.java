/*
 * Lists recordings for one camera and zone. onCreate reads cameraId and zone from the intent.
 * onResume shows a spinner and asks the GV commands manager to search history. The result handler
 * then shows either a RecyclerView of recordings or a "not available" message on the UI thread.
 * Each failure path (invalid camera id, no manager, I/O failure, or a checked exception from the
 * request) goes through isFailure, so exitFromVideoverifica is called at most once per instance.
 * The footer bar is shown only while the list is at its beginning, driven by a listener the
 * adapter calls.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.widget.ProgressView;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.Utils;
import it.csystem.android.pess.pessVideoverifica.models.Recording;
import it.csystem.android.pess.pessVideoverifica.models.Result;
import it.csystem.android.pess.pessVideoverifica.models.SearchHistoryCmdResult;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PessHistoryActivity extends PessInternalActivity {

    private ProgressView spinner;
    /**
     * Set from the cameraId extra, falling back to the invalid-camera-id integer resource when the
     * extra is absent.
     */
    private int m_cameraId;
    private static String TAG = PessHistoryActivity.class.getName();


    private int m_zone;
    /**
     * compareAndSet from false to true lets only the first failure path call
     * exitFromVideoverifica. Later paths see true and skip the call.
     */
    private AtomicBoolean isFailure = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        m_cameraId = intent.getIntExtra("cameraId", getResources().getInteger(R.integer.invalid_camera_id));
        // An invalid id shows a toast and then leaves videoverifica through the once-only guard.
        if(!Utils.isValidCameraId(m_cameraId)) {
            Toast.makeText(this,
                    getString(R.string.toast_msg_invalid_camera_id), Toast.LENGTH_LONG).show();
            if(isFailure.compareAndSet(false, true)) {
                ConnectionManager.exitFromVideoverifica();
            }
        }
        // Falls back to Utils.INVALID_ZONE_ID when absent, and is passed unchanged to both the
        // search and the adapter.
        m_zone = intent.getIntExtra("zone", Utils.INVALID_ZONE_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        spinner = setSpinnerLayout(getString(R.string.msg_spinner_history));
        spinner.start();
        GVCommandsManager gvCommandsManager = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
        if (gvCommandsManager == null) {
            if(isFailure.compareAndSet(false, true)) {
                ConnectionManager.exitFromVideoverifica();
            }
        }else{
            try {
                // Searches by camera id and zone. Every view change in the handler is wrapped in
                // runOnUiThread so it happens on the UI thread whichever thread delivers the
                // result.
                gvCommandsManager.searchHistory(this, m_cameraId, m_zone, null, null, new PessResultHandler() {
                    @Override
                    public void handleResult(Result result) {
                        List<Recording> recordings = ((SearchHistoryCmdResult) result).recordings;
                        // An empty recording list replaces the spinner with the issue message
                        // layout instead of a list.
                        if(!recordings.isEmpty()) {
                            runOnUiThread(() -> initRecyclerView(recordings));
                        }else{
                            runOnUiThread(()->{
                                setContentView(R.layout.issue_msg_layout);
                                TextView errorMsg = findViewById(R.id.error_msg);
                                errorMsg.setText(getString(R.string.error_playbacks_not_available));
                            });
                        }

                    }
                    @Override
                    public void handleIOFailure() {
                        if(isFailure.compareAndSet(false, true)) {
                            ConnectionManager.exitFromVideoverifica();
                        }
                    }
                }, iSeeCloudServiceConnection);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                if(isFailure.compareAndSet(false, true)) {
                    ConnectionManager.exitFromVideoverifica();
                }
            }
        }
    }

    private void initRecyclerView(List<Recording> recordings) {
        // The spinner is stopped before its layout is replaced by the history layout.
        spinner.stop();
        setContentView(R.layout.activity_pess_history);
        RecyclerView recyclerView = findViewById(R.id.history_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A pool size of zero for the view type R.layout.history_item (the same id given to the
        // adapter) keeps no views of that type in the recycled pool.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(R.layout.history_item, 0);
        PessHistoryAdapter historyAdapter = new PessHistoryAdapter(this, recordings, R.layout.history_item, m_zone);
        recyclerView.setAdapter(historyAdapter);
        LinearLayout footerBar = (LinearLayout) findViewById(R.id.footerBar);
        // The footer bar is visible only while the list is scrolled to its beginning, and gone
        // otherwise.
        historyAdapter.addOnRecyclerViewAtBeginningListener(new OnRecyclerViewAtBeginningListener() {
            @Override
            public void onRecyclerViewAtBeginning() {
                footerBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRecyclerViewNotAtBeginning() {
                footerBar.setVisibility(View.GONE);
            }
        });
        ImageView btnIntrusion = findViewById(R.id.btnIntrusion);
        // The inherited helper attaches the click behaviour to the intrusion button in the new
        // layout.
        setBtnIntrusionOnClickListener(btnIntrusion);
    }
}
