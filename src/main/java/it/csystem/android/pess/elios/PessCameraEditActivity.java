/*
 * Form for adding a camera or changing an existing one, chosen by the intent action. Fields are
 * filled from intent extras, except the password, which starts empty. On commit the GV command
 * manager sends an add or edit request with the form values. While it runs a spinner shows, and
 * when it answers the screen closes and a toast gives the outcome. A missing manager, an I/O
 * failure, or an exception while starting the request leaves the video verification section
 * through ConnectionManager.exitFromVideoverifica. An AtomicBoolean makes sure that exit runs only
 * once.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.ProgressView;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.Utils;
import it.csystem.android.pess.pessVideoverifica.models.CmdResult;
import it.csystem.android.pess.pessVideoverifica.models.Result;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PessCameraEditActivity extends PessInternalActivity
{

    private final String TAG = PessCameraEditActivity.class.getName();


    ProgressView spinner;

    private TextView spinnerMsg;

    private String cameraXAddr;

    /**
     * Shared by the failure paths; compareAndSet(false, true) succeeds only for the first one.
     */
    AtomicBoolean isFailure = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_edit);

        final EditText cameraNameEditText = (EditText)findViewById(R.id.camera_name);
        final EditText cameraIpEditText = (EditText)findViewById(R.id.camera_ip);
        final EditText cameraUsernameEditText = (EditText)findViewById(R.id.camera_username);
        final EditText cameraPasswordEditText = (EditText)findViewById(R.id.camera_password);

        Button cameraEditCommitButton = (Button)findViewById(R.id.camera_edit_commit_button);


        spinner = (ProgressView)this.findViewById(R.id.spinner);

        spinnerMsg = (TextView)findViewById(R.id.spinner_msg);

        // The spinner and its message stay hidden until a request starts.
        hideSpinner();

        Intent prec_int = getIntent();

        final String action = prec_int.getAction();

        // When no id is passed, the resource invalid_camera_id is used, and the edit path then
        // sends nothing.
        final int cameraId = prec_int.getIntExtra("cameraId",getResources().getInteger(R.integer.invalid_camera_id));


        // Any other action keeps the button's layout text and later sends no request.
        if(getString(R.string.add_camera_action_name).equals(action))
            cameraEditCommitButton.setText(R.string.add_camera);
        else if(getString(R.string.edit_camera_action_name).equals(action))
            cameraEditCommitButton.setText(R.string.edit_camera);

        String cameraName = prec_int.getStringExtra("cameraName");

        String cameraIp = prec_int.getStringExtra("cameraIp");

        String cameraUsername = prec_int.getStringExtra("cameraUsername");

        // The device address is not shown in the form but is kept here and sent with either
        // request unchanged.
        cameraXAddr = prec_int.getStringExtra("cameraXAddr");

        cameraNameEditText.setText(cameraName);



        cameraIpEditText.setText(cameraIp);

        cameraUsernameEditText.setText(cameraUsername);


        // The password field is left empty, so whatever the user types, or an empty string, is
        // sent as the password.
        cameraEditCommitButton.setOnClickListener(v ->
        {
            // The button is disabled before anything else, so repeated taps cannot start a second
            // request; no shown path enables it again.
            cameraEditCommitButton.setEnabled(false);

            GVCommandsManager gvCommandsManager = (GVCommandsManager) CommandsManagerFactory.
                    getInstance(getString(R.string.gv_commands_manager_name));

            // Without a command manager no request can be made, and the section is left instead.
            if(gvCommandsManager == null)
            {
                if(isFailure.compareAndSet(false,true))
                    ConnectionManager.exitFromVideoverifica();
            }
            else
            {

                try
                {
                    if(getString(R.string.add_camera_action_name).equals(action))
                    {
                        showSpinner(getString(R.string.msg_spinner_add_camera));

                        spinner.start();


                        gvCommandsManager.addCamera(PessCameraEditActivity.this, cameraNameEditText.getText().toString(), cameraIpEditText.getText().toString(), cameraUsernameEditText.getText().toString(), cameraPasswordEditText.getText().toString(),
                                cameraXAddr, new PessResultHandler()
                                {
                                    @Override
                                    public void handleResult(Result result)
                                    {
                                        // The screen is closed before the toast is queued, and the
                                        // toast uses this activity as its context.
                                        spinner.stop();

                                        finish();

                                        runOnUiThread(() ->
                                        {
                                            String toastMessage = getString(R.string.camera_added_msg);

                                            // The result is treated as a CmdResult. A conflict
                                            // means the address is already used and takes priority
                                            // over the general error. Otherwise a result that is
                                            // not OK shows the addition error, and an OK result
                                            // shows the success message.
                                            CmdResult cr = (CmdResult) result;

                                            if(cr.isConflict()) toastMessage = getString(R.string.camera_duplicate_address);
                                            else if (!cr.isOk()) toastMessage = getString(R.string.camera_addition_error);

                                            Toast.makeText(PessCameraEditActivity.this, toastMessage, Toast.LENGTH_SHORT).show();

                                        });
                                    }

                                    @Override
                                    public void handleIOFailure()
                                    {
                                        spinner.stop();

                                        // An I/O failure does not close this screen directly;
                                        // leaving the section is only requested, and only on the
                                        // first failure.
                                        if(isFailure.compareAndSet(false,true))
                                            ConnectionManager.exitFromVideoverifica();
                                    }
                                }, iSeeCloudServiceConnection);

                    }
                    else if (getString(R.string.edit_camera_action_name).equals(action))
                    {

                        // An invalid id sends no request and shows no spinner.
                        if (Utils.isValidCameraId(cameraId))
                        {
                            showSpinner(getString(R.string.msg_spinner_edit_camera));

                            spinner.start();


                            gvCommandsManager.editCamera(PessCameraEditActivity.this, cameraId, cameraNameEditText.getText().toString(), cameraIpEditText.getText().toString(), cameraUsernameEditText.getText().toString(), cameraPasswordEditText.getText().toString(),
                                    cameraXAddr,new PessResultHandler()
                                    {
                                        @Override
                                        public void handleResult(Result result)
                                        {
                                            spinner.stop();

                                            finish();

                                            runOnUiThread(() ->
                                            {
                                                String toastMessage = getString(R.string.camera_updated_msg);

                                                CmdResult cr = (CmdResult) result;

                                                // The same order as for adding: conflict first, then
                                                // any other failure, else the update message.
                                                if(cr.isConflict()) toastMessage = getString(R.string.camera_duplicate_address);
                                                else if (!cr.isOk()) toastMessage = getString(R.string.camera_editing_error);

                                                Toast.makeText(PessCameraEditActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                            });

                                        }

                                        @Override
                                        public void handleIOFailure()
                                        {
                                            spinner.stop();

                                            if(isFailure.compareAndSet(false,true))
                                                ConnectionManager.exitFromVideoverifica();
                                        }
                                    }, iSeeCloudServiceConnection);

                        }

                    }
                }
                catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e)
                {
                    // Errors raised while starting the request end as an I/O failure does.
                    e.printStackTrace();

                    // The spinner is stopped but stays visible, and the section is left as for an
                    // I/O failure.
                    spinner.stop();

                    if(isFailure.compareAndSet(false,true))
                        ConnectionManager.exitFromVideoverifica();
                }
            }
        });
    }


    /**
     * Method to hide the spinner Views
     */
    private void hideSpinner()
    {
        spinner.setVisibility(View.GONE);
        spinnerMsg.setVisibility(View.GONE);

    }
    /**
     * Method to show the spinner Views with a message
     * @param message the message
     */
    private void showSpinner(String message)
    {
        spinner.setVisibility(View.VISIBLE);
        spinnerMsg.setVisibility(View.VISIBLE);

        spinnerMsg.setText(message);

    }
}
