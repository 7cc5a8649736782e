/*
 * Shows the central's programs in a list and keeps it current by polling. While the activity is
 * resumed, a self-reposting task asks the adapter to reread the central state every refreshTout
 * milliseconds. If the connection is no longer authenticated, the task instead returns to the
 * profile screen. onResume starts the polling and onPause stops it and saves VarStorage. A video
 * button opens the video screen only after the command manager has reported a successful login.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.GVLoginWaiter;
import it.csystem.android.pess.pessVideoverifica.KillableRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

public class PessProgramActivity extends AppCompatActivity {
    /**
     * Polling interval in milliseconds between central state reads.
     */
    private static final long refreshTout = 2000;
    private PessProgramAdapter adapter;
    /**
     * Login flag set by the login callback and read by the video button handler; it stays false
     * until a successful login is reported.
     */
    private AtomicBoolean m_isLogged = new AtomicBoolean();

    private Handler handler = new Handler();
    private KillableRunnable runnable = new KillableRunnable(new Runnable() {
        @Override
        public void run() {
            if (TcpWorker.getInstance().isAuth())
                adapter.updateState();
            else { //We are not authenticated.. We have to logout
                Intent intent = new Intent(getApplicationContext(), PessProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.effect_prev_enter, R.anim.effect_prev_exit);
            }

            // Reposts itself in both branches, so polling continues even after the redirect to the
            // profile screen, until onPause removes it.
            handler.postDelayed(runnable, refreshTout);
        }
    });

    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        int layoutId = (VarStorage.configLayoudId == 1 ? R.layout.black_program_activity : R.layout.white_program_activity);
        setContentView(layoutId);
        Util.loadActionBar(this, R.string.activity_program_name);

        ListView programList = findViewById(R.id.program_list);
        adapter = new PessProgramAdapter(this, programList);
        programList.setAdapter(adapter);

        ImageView btnVideo = findViewById(R.id.btnVideo);

        // The manager is looked up by a name string resource; if the factory returns null, no
        // login callback is registered and the video button always shows the warning toast.
        GVCommandsManager gvcm = (GVCommandsManager) CommandsManagerFactory.getInstance(this.getString(R.string.gv_commands_manager_name));

        if (gvcm != null) {

            gvcm.waitForLogin(new GVLoginWaiter() {
                @Override
                public void waitForLogin(boolean loggedIn) {

                    if (loggedIn)
                        m_isLogged.set(true);
                    else
                        m_isLogged.set(false);
                }
            });
        }

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Until the login callback reports true, the video screen is not opened and the
                // user gets the unavailable warning instead.
                if (m_isLogged.get() == false) {
                    Toast.makeText(getApplicationContext(), R.string.warning_gateway_still_unavailable_msg, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(getApplicationContext(), PessVideoActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PessProgramActivity.this.startActivity(i);
                }
            }
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The runnable is reactivated before posting because onPause killed it; the 1 ms delay
        // makes the first refresh run almost immediately.
        runnable.activate();
        handler.postDelayed(runnable, 1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        VarStorage.save(this);
        // Both kill and removeCallbacks are used, so the pending post is dropped and the runnable
        // is also marked killed.
        runnable.kill();
        handler.removeCallbacks(runnable);
    }


    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The action bar home button closes this screen; every item is reported as handled
                // because the method always returns true.
                finish();
                break;
        }
        return true;
    }
}
