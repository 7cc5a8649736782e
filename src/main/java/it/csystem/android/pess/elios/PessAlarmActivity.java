/*
 * Lists the alarm entries of the current profile through PessAlarmAdapter and refreshes them every
 * two seconds while the screen is in the foreground. A self-reposting runnable asks the adapter to
 * re-read state while the link is authenticated; otherwise it brings the profile screen to the
 * front. The video button opens the video screen only after the command manager's login waiter has
 * reported success, and shows a warning toast before that.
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

public class PessAlarmActivity extends AppCompatActivity {
	/**
	 * Starts false and is changed only by the login waiter callback, so the video button refuses
	 * until a success is reported.
	 */
	private AtomicBoolean m_isLogged = new AtomicBoolean();
	private PessAlarmAdapter adapter;
	
	//>>> Refresh
	private static final long refreshTout = 2000;
	private Handler handler = new Handler();
	//----------------------------------------------------------------
	private KillableRunnable runnable = new KillableRunnable(new Runnable() {
		@Override
		public void run() {
			if (TcpWorker.getInstance().isAuth()) {
				adapter.updateState();
			} else {
				//altrimenti torna alla lista degli elios
				Intent intent = new Intent(getApplicationContext(), PessProfileActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.effect_prev_enter, R.anim.effect_prev_exit);
			}
			// Reposts itself whether or not authentication held, so the loop keeps running until
			// onPause removes the pending post.
			handler.postDelayed(runnable, refreshTout);
		}
	});
	//<<< Refresh
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(VarStorage.configLayoudId == 1 ? R.layout.black_alarm_activity : R.layout.white_alarm_activity);
		Util.loadActionBar(this, R.string.activity_alarm_name);
		ListView lv = findViewById(R.id.alarm_list);
		lv.setAdapter(adapter = new PessAlarmAdapter(this, lv));
		ImageView btnVideo = findViewById(R.id.btnVideo);
		
		// When the factory returns null, no waiter is registered and the flag stays false, so the
		// video button only shows the warning.
		GVCommandsManager cmdMgr = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
		if (cmdMgr != null) {
			cmdMgr.waitForLogin(new GVLoginWaiter() {
				@Override
				public void waitForLogin(boolean isOK) {
					if (isOK) {
						m_isLogged.set(true);
					} else {
						m_isLogged.set(false);
					}
				}
			});
		}
		btnVideo.setOnClickListener(v -> {
			// The flag is read at click time, so a login that completes after the screen opened is
			// picked up.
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
		super.onResume();
		//>>> Refresh
		runnable.activate();
		// A 1 ms delay runs the first refresh almost at once on resume, instead of after the full
		// two seconds.
		handler.postDelayed(runnable, 1);
		//<<< Refresh
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//>>> Refresh
		VarStorage.save( this);
		// Paired with activate in onResume. The queued post is also removed so that no refresh
		// stays scheduled while the screen is paused.
		runnable.kill();
		handler.removeCallbacks(runnable);
		//<<< Refresh
	}
	
	//----------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home just closes this screen and does not start the profile screen.
			finish();
			break;
		}
		return true;
	}
}
