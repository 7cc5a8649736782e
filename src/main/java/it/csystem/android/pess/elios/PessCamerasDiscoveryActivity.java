/*
 * Shows the cameras found by a discovery request. onResume puts up a spinner layout and asks the
 * GV commands manager for discovered cameras, passing a result handler and the inherited cloud
 * service connection. When the result arrives, setUp stops the spinner and, on the UI thread,
 * replaces the content with either a list of cameras or an issue message. A missing manager, an
 * I/O failure reported to the handler, or a checked exception thrown by the request each end in
 * ConnectionManager.exitFromVideoverifica. The request starts in onResume, so it runs again each
 * time the activity returns to the foreground.
 */
package it.csystem.android.pess.elios;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.widget.ProgressView;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.models.GetCameraListCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.Result;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;

public class PessCamerasDiscoveryActivity extends PessInternalActivity {

    /**
     * Created by setSpinnerLayout in onResume and stopped in setUp, so setUp relies on onResume
     * having set it first.
     */
    private ProgressView spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //The setContentView will be invoked by the setUp method.
    }

    /**
     * Called from the result handler. The view changes are posted through runOnUiThread so they
     * happen on the UI thread whichever thread delivers the result.
     */
    private void setUp(GetCameraListCmdResult result) {
        spinner.stop();
        runOnUiThread(()->{
            // The list is shown only for an OK result with a non-null camera list. An OK result
            // with an empty list still shows the list layout, but with no rows.
            if (result.isOk() && result.cameras!=null) {
                setContentView(R.layout.activity_pess_cameras_discovery);
                PessCamerasDiscoveryAdapter discoveryAdapter = new PessCamerasDiscoveryAdapter(this, result.cameras);
                RecyclerView recyclerView = findViewById(R.id.discovery_recycler_view);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(discoveryAdapter);
            } else {
                // hasNoNewCameras picks which of the two messages is shown. Any other failed or
                // null-list result gets the generic "no camera found" text.
                if(result.hasNoNewCameras()) {
                    setIssueMsgLayout(getString(R.string.error_no_new_camera_found));
                }else{
                    setIssueMsgLayout(getString(R.string.error_no_camera_found));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner layout stays as the content until setUp replaces it with the list or the
        // message.
        spinner = setSpinnerLayout(getString(R.string.msg_spinner_discovery));
        spinner.start();
        // The manager is looked up by the name in a string resource. A null result means no
        // manager is available, and the activity leaves videoverifica at once.
        GVCommandsManager gvCommandsManager = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
        if (gvCommandsManager == null) {
            ConnectionManager.exitFromVideoverifica();
        } else {
            try {
                gvCommandsManager.getDiscoveredCameras(this, new PessResultHandler() {
                    @Override
                    public void handleResult(Result result) {
                        setUp((GetCameraListCmdResult) result);
                    }

                    @Override
                    public void handleIOFailure() {
                        ConnectionManager.exitFromVideoverifica();
                    }
                }, iSeeCloudServiceConnection);
            } catch (NoSuchAlgorithmException e) {
                // Each checked exception from the request is printed and then handled the same way
                // as a missing manager.
                e.printStackTrace();
                ConnectionManager.exitFromVideoverifica();
            } catch (KeyManagementException e) {
                e.printStackTrace();
                ConnectionManager.exitFromVideoverifica();
            } catch (CertificateException e) {
                e.printStackTrace();
                ConnectionManager.exitFromVideoverifica();
            } catch (ExecutionException e) {
                e.printStackTrace();
                ConnectionManager.exitFromVideoverifica();
            } catch (KeyStoreException e) {
                e.printStackTrace();
                ConnectionManager.exitFromVideoverifica();
            } catch (IOException e) {
                e.printStackTrace();
                ConnectionManager.exitFromVideoverifica();
            } catch (InterruptedException e) {
                e.printStackTrace();
                ConnectionManager.exitFromVideoverifica();
            }
        }
    }
}
