/*
 * On each resume, shows a spinner and asks the GV commands manager for the camera list. The result
 * handler copies the cameras and, in the local database, zeroes every preset slot whose camera is
 * no longer listed. It then posts setUp to the UI thread to build the list. setUp picks the
 * adapter contents from the launching intent's action: link-to-zone mode passes the zone,
 * show-linked mode keeps only cameras in that zone, and any other action shows all cameras.
 * onPause detaches the adapter, and the options menu opens add, discovery or the multi-live screen
 * with the current cameras.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.widget.ProgressView;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.Utils;
import it.csystem.android.pess.pessVideoverifica.models.Camera;
import it.csystem.android.pess.pessVideoverifica.models.GetCameraListCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.Result;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PessVideoActivity extends PessInternalActivity {

    private static final String TAG = PessVideoActivity.class.getName();

    public static final int FOOTER_BAR_DEBOUNCING_MILLIS = 100;

    /**
     * Starts empty and is replaced by a fresh ArrayList on each successful list result, so the
     * ArrayList cast used when launching multi-live holds.
     */
    private List<Camera> m_cameras;
    private RecyclerView m_recyclerView;
    private ProgressView spinner;
    private SQLiteDatabaseHandler db;

    public PessVideoActivity() {
        m_cameras = new ArrayList<>();
    }


    private final AtomicBoolean waitIntentResult = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs only on the UI thread after a successful camera list. It stops the spinner before
     * setContentView replaces the spinner layout. With an empty list the layout is shown but no
     * adapter is attached.
     */
    private void setUp() {

        spinner.stop();
        setContentView(R.layout.activity_pess_video);

        m_recyclerView = (RecyclerView)findViewById(R.id.camera_recycler_view);

        ImageView btnIntrusion = (ImageView) findViewById(R.id.btnIntrusion);
        setBtnIntrusionOnClickListener(btnIntrusion);

        if (!m_cameras.isEmpty()) {
            Intent intent = getIntent();

            final LinearLayout footerBar = (LinearLayout)findViewById(R.id.footerBar);

            PessVideoAdapter adapter;
            // The action string decides the mode; a null action falls through to the default
            // branch. For example, with the link action and extra zone 4, every camera is listed
            // and the adapter receives zone 4.
            if (intent.getAction() != null && intent.getAction().equals(getString(R.string.link_camera_to_zone_action_name)))
                adapter = new PessVideoAdapter(this, m_cameras, intent.getIntExtra("zone", Utils.INVALID_ZONE_ID));
            else if (intent.getAction() != null && intent.getAction().equals(getString(R.string.show_cameras_linked_to_zone_action_name))) { //only cameras linked to the given zone
                // A missing extra yields Utils.INVALID_ZONE_ID, and only cameras whose zones
                // contain that value are kept. Given zone 2 and cameras with zones {1,2} and {3},
                // only the first remains.
                int zoneId = intent.getIntExtra("zone", Utils.INVALID_ZONE_ID);
                List<Camera> currCam = new ArrayList<Camera>();
                for(Camera cam : m_cameras){
                    if(cam.zones.contains(zoneId))
                        currCam.add(cam);
                }
                adapter = new PessVideoAdapter(this, currCam);
            }
            else //default: all cameras
                adapter = new PessVideoAdapter(this, m_cameras);
            // The footer is toggled only in landscape, where it is hidden while the list is
            // scrolled away from its first item and shown again at the top.
            adapter.addOnRecyclerViewAtBeginningListener(new OnRecyclerViewAtBeginningListener() {
                @Override
                public void onRecyclerViewAtBeginning() {
                    if (isLandscape()) {
                        footerBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onRecyclerViewNotAtBeginning() {
                    if (isLandscape()) {
                        footerBar.setVisibility(View.GONE);
                    }
                }
            });

            // The layout manager must be set with the adapter, because setContentView above
            // creates a new RecyclerView on each setUp.
            m_recyclerView.setLayoutManager(new LinearLayoutManager(this));
            m_recyclerView.setAdapter(adapter);
            m_recyclerView.invalidate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The spinner is rebuilt on every resume, since setUp or the issue layout replaced the
        // previous content view.
        spinner = this.setSpinnerLayout(getString(R.string.msg_spinner_video));
        spinner.start();

        GVCommandsManager gvCommandsManager = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));

        // Without a registered manager there is no way to query cameras, so the video section is
        // left at once.
        if (gvCommandsManager == null) {
            ConnectionManager.exitFromVideoverifica();
        } else {
            try {

                // The handler does its UI work through runOnUiThread, so it does not assume it
                // runs on the UI thread.
                gvCommandsManager.getCameraList(this, new PessResultHandler() {
                    @Override
                    public void handleResult(Result result) {
                        GetCameraListCmdResult getCameraListCmdResult = (GetCameraListCmdResult) result;
                        if (getCameraListCmdResult.isOk() && getCameraListCmdResult.cameras != null) {

                            // The list is copied, so later filtering or serialising does not touch
                            // the result object's collection.
                            m_cameras = new ArrayList<>(getCameraListCmdResult.cameras);
                            Log.d("DB","Get cameralist result");

                            db = new SQLiteDatabaseHandler(getApplicationContext());

                            // reset preset slots whose camera is no longer available
                            List<Preset> presets = db.allProfilePreset(VarStorage.profileList.getCurrentProfile().getName());
                            for (Preset preset: presets) {
                                Log.d("DB","Checking Profile:" + preset.profile_name + " name: " + preset.name);
                                // A slot value of 0 means empty and is neither logged nor changed.
                                // Example: slots [3, 0, 7] with listed cameras 3 and 5 become [3,
                                // 0, 0].
                                for(int i = 0; i < preset.cameras_list_id.length; i++){
                                    Log.d("DB","Checking pos" + i + " cameraID:" + preset.cameras_list_id[i]);
                                    boolean cam_found = false;
                                    for (Camera cam : m_cameras) {
                                        Log.d("DB","Checking " + cam.cameraId + " and " + preset.cameras_list_id[i]);
                                        if(cam.cameraId == preset.cameras_list_id[i]) {
                                            cam_found = true;
                                            break;
                                        }
                                    }
                                    if(!cam_found && preset.cameras_list_id[i] != 0) {
                                        Log.d("DB", "Camera " + preset.cameras_list_id[i] + " non piu disponibile");
                                        preset.cameras_list_id[i]=0;
                                    }
                                }
                                Log.d("DB", "UPDATE --- Profile: " + preset.profile_name + " PresetName: " + preset.name);
                                // Every preset of the current profile is written back, including
                                // ones where no slot changed.
                                db.updatePreset(preset);
                            }

                            runOnUiThread(() -> setUp());
                        } else {

                            // A failed result or a null camera list shows an error layout instead
                            // of calling setUp, so m_recyclerView keeps its earlier value.
                            runOnUiThread(() -> setIssueMsgLayout(getString(R.string.error_no_camera_found)));
                        }
                    }

                    @Override
                    public void handleIOFailure() {

                        // A request I/O failure leaves the video section in the same way as a
                        // missing manager.
                        ConnectionManager.exitFromVideoverifica();
                    }
                }, iSeeCloudServiceConnection);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                // Left as on an I/O failure of the request.
                ConnectionManager.exitFromVideoverifica();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // m_recyclerView stays null until setUp has run at least once.
        if (m_recyclerView != null) {

            // Detaching the adapter here is harmless because onResume rebuilds the view and a new
            // adapter after the next successful list.
            m_recyclerView.setAdapter(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_video, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.action_add:

                Intent intent = new Intent(this, PessCameraEditActivity.class);
                intent.setAction(getString(R.string.add_camera_action_name));
                startActivity(intent);

                break;
            case R.id.action_discovery:

                intent = new Intent(this, PessCamerasDiscoveryActivity.class);
                startActivity(intent);

                break;
            case R.id.action_four_multi:

                // CLEAR_TOP removes activities above an existing multi-live instance so it is
                // reused rather than stacked.
                intent = new Intent(getApplicationContext(), PessMultiLiveActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                // The cameras travel inside a nested Bundle under key "cameras", which is itself
                // stored under the extra "cameras".
                bundle.putSerializable("cameras", (ArrayList<Camera>) m_cameras);
                intent.putExtra("cameras", bundle);

                waitIntentResult.set(true);
                startActivity(intent);

                break;
        }

        // The superclass result is returned for every item, including the three handled here.
        return super.onOptionsItemSelected(item);
    }
}
