package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.GVLoginWaiter;
import it.csystem.android.pess.pessVideoverifica.KillableRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the current profile's outputs and refreshes them every 2 s while in the foreground. The
 * video screen opens only after the gateway login has reported success.
 */
public class PessOutActivity extends PessInternalActivity {
	private AtomicBoolean m_isLogged = new AtomicBoolean();
	private PessOutAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(VarStorage.configLayoudId == 1 ? R.layout.black_out_activity : R.layout.white_out_activity);
		Util.loadActionBar(this, R.string.activity_out_name);
		ListView lv = findViewById(R.id.out_list);
		lv.setAdapter(adapter = new PessOutAdapter(this, lv));
		ImageView btnVideo = findViewById(R.id.btnVideo);
		
		// Without a commands manager, m_isLogged stays false and the video button only shows the
		// warning.
		GVCommandsManager cmdMgr = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
		if (cmdMgr != null) {
			cmdMgr.waitForLogin(new GVLoginWaiter() {
				@Override
				public void waitForLogin(boolean isOK) {
					// The flag is read later by the click listener. AtomicBoolean keeps the value
					// visible whichever thread delivers the result.
					if (isOK) {
						m_isLogged.set(true);
					} else {
						m_isLogged.set(false);
					}
				}
			});
		}
		btnVideo.setOnClickListener(v -> {
			if (!m_isLogged.get()) {
				Toast.makeText(getApplicationContext(), R.string.warning_gateway_still_unavailable_msg, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(getApplicationContext(), PessVideoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		//>>> Refresh
		// Replaces the base class check before super.onResume activates and posts it. Once the
		// session is no longer authenticated, the user is sent back to the profile list. The loop
		// keeps rescheduling until onPause stops it.
		m_runnable = new KillableRunnable(() -> {
			if (TcpWorker.getInstance().isAuth())
				adapter.updateState();
			else
				//altrimenti torna alla lista degli elios
				goToProfileActivity();

			// The runnable reposts itself, so each extra post would start a parallel refresh loop.
			m_handler.postDelayed(m_runnable, CENTRAL_CONNECTION_CHECK_INTERVAL_MILLIS);
		});
		//<<< Refresh

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// The base class kills the runnable and removes the queued run.
		super.onPause();
		
		VarStorage.save( this);
	}
}
