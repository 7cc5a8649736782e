/*
 * Shows the central's managed inputs in a searchable list and opens the video screen once the
 * video gateway has logged in. onCreate builds a PessInAdapter in normal mode, or in link mode
 * when the intent carries the link-camera-to-zone action, taking the camera id and linked zones
 * from its extras. Each change in the search box refilters the adapter. onResume installs a
 * runnable that refreshes input states while the central connection is authenticated and otherwise
 * returns to the profile screen.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.KillableRunnable;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class PessInActivity extends it.csystem.android.pess.elios.PessInternalActivity {

    private PessInAdapter adapter;
    /**
     * Written by the login callback and read by the video button's click listener; it stays false
     * until a login succeeds.
     */
    private AtomicBoolean m_isLogged = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout id 1 picks the black theme and any other value the white one, matching the
        // adapter's choice of row layout.
        setContentView(VarStorage.configLayoudId == 1 ? R.layout.black_in_activity : R.layout.white_in_activity);

        Util.loadActionBar(this, R.string.activity_in_name);

        ListView lstInView = findViewById(R.id.in_list);

        Intent intent = getIntent();
        // The action is null-checked before the comparison. In link mode a missing linkedZones
        // extra makes requireNonNull throw, and a missing cameraId becomes -1.
        if (intent.getAction() != null && intent.getAction().equals(getString(R.string.link_camera_to_zone_action_name))) {
            ArrayList<Integer> linkedZones = intent.getIntegerArrayListExtra("linkedZones");
            Objects.requireNonNull(linkedZones);
            int cameraId = intent.getIntExtra("cameraId", -1);

            adapter = new PessInAdapter(this, lstInView, linkedZones, cameraId);
        }
        else  {
            adapter = new PessInAdapter(this, lstInView);
        }

        lstInView.setAdapter(adapter); //attach adapter.
        EditText inputSearch = findViewById(R.id.txtInputSearch);

        inputSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            // Android's Filter matches on a worker thread and publishes on the UI thread, so
            // typing does not block the list.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) { adapter.getFilter().filter(s);
            }
        });

        final ImageView videoButton = findViewById(R.id.btnVideo);
        GVCommandsManager manager = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
        // With no manager, m_isLogged stays false and the button only shows the warning.
        if (manager != null) {
            manager.waitForLogin(success -> {
                if (success) {
                    m_isLogged.set(true);
                }
                else {
                    m_isLogged.set(false);
                }
            });
        }

        videoButton.setOnClickListener(v -> {
            if (!m_isLogged.get()) {
                Toast.makeText(getApplicationContext(),
                        R.string.warning_gateway_still_unavailable_msg, Toast.LENGTH_LONG).show();
            }
            else {
                Intent videoIntent = new Intent(getApplicationContext(), PessVideoActivity.class);
                // If PessVideoActivity is already in the task, the activities above it are closed
                // and that instance is reused.
                videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(videoIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        // The runnable reposts itself after each run, whichever branch ran, so the check repeats
        // every CENTRAL_CONNECTION_CHECK_INTERVAL_MILLIS.
        m_runnable = new KillableRunnable(() -> {
            if (TcpWorker.getInstance().isAuth())
                adapter.updateState();
            else
                goToProfileActivity();

            m_handler.postDelayed(m_runnable, CENTRAL_CONNECTION_CHECK_INTERVAL_MILLIS);
        });

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stored state is saved on every pause.
        VarStorage.save(this);
    }
}
