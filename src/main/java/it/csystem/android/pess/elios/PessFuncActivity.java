/*
 * Shows the list of central functions and polls their state. A KillableRunnable on the main
 * Handler refreshes the adapter every two seconds while the activity is resumed. If TcpWorker is
 * no longer authenticated, it sends the user back to PessProfileActivity instead. onResume
 * activates and posts the runnable, and onPause saves VarStorage, kills it and removes pending
 * posts. The video button opens PessVideoActivity only after the GV commands manager has reported
 * a successful login through its waiter.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.GVLoginWaiter;
import it.csystem.android.pess.pessVideoverifica.KillableRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

public class PessFuncActivity extends AppCompatActivity {


    /**
     * Starts false and is set from the login waiter callback. The video button reads it, so the
     * button shows a warning until a login is reported.
     */
    private AtomicBoolean m_isLogged = new AtomicBoolean();

    private PessFuncAdapter adapter;

    /**
     * Poll period in milliseconds between runs of the runnable.
     */
    private static final long refreshTout = 2000;
    private Handler handler = new Handler();
    /**
     * Built in the constructor. It reschedules itself, forming the poll loop.
     */
    private KillableRunnable runnable;

    public PessFuncActivity()
    {
        runnable = new KillableRunnable(new Runnable()
        {
            public void run()
            {
                // The auth check runs on every cycle. When authentication is gone it opens the
                // profile screen with CLEAR_TOP but still reposts itself, so only onPause stops
                // the loop.
                if (TcpWorker.getInstance().isAuth())
                    adapter.updateState();
                else
                {
                    Intent intent = new Intent(getApplicationContext(),PessProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.effect_prev_enter, R.anim.effect_prev_exit);
                }
                // Reposts itself 2000 ms later. adapter is set in onCreate, which runs before
                // onResume first posts this runnable.
                handler.postDelayed(runnable,refreshTout);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // configLayoudId 1 selects the black layout, and any other value selects the white one.
        setContentView(VarStorage.configLayoudId == 1 ? R.layout.black_func_activity : R.layout.white_func_activity );
        
        Util.loadActionBar(this,R.string.activity_func_name);

        ListView listView = findViewById(R.id.func_list); 
        adapter = new PessFuncAdapter(this,listView);
        listView.setAdapter(adapter);

        ImageView btnVideo = findViewById(R.id.btnVideo);
        GVCommandsManager gvCommandsManager = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
        // With no manager, waitForLogin is never registered, m_isLogged stays false, and the video
        // button only ever shows the warning.
        if (gvCommandsManager != null)
            gvCommandsManager.waitForLogin(new GVLoginWaiter() {
                @Override
                public void waitForLogin(boolean isLogged) {
                    if(isLogged)
                        m_isLogged.set(true);
                    else
                        m_isLogged.set(false);
                }
            });

        btnVideo.setOnClickListener(view->{
            if (!m_isLogged.get()) {
                Toast.makeText(getApplicationContext(), R.string.warning_gateway_still_unavailable_msg, Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(getApplicationContext(), PessVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        runnable.activate();
        // A 1 ms delay makes the first refresh happen almost at once instead of after refreshTout.
        handler.postDelayed(runnable,1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        VarStorage.save(this);
        // kill pairs with activate in onResume. removeCallbacks drops the post already queued, so
        // no further cycle runs while paused.
        runnable.kill();
        handler.removeCallbacks(runnable);
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Returns true for every item, so no menu item falls through to the superclass handling.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
    

} // class
