/*
 * Lists log entries through PessLogAdapter and offers a button to PessVideoActivity that works
 * only after the GV commands manager reports a successful login. While resumed, a task checks
 * TcpWorker authentication every 500 ms and returns to PessProfileActivity when it is lost.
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

public class PessLogActivity extends AppCompatActivity {

	/**
	 * Milliseconds between authentication checks.
	 */
	private static final long refreshTout = 500;
	private ListView listView;
	private PessLogAdapter logAdapter;

	/**
	 * Written by the login callback and read by the video button. It stays false until the
	 * callback reports success, and stays false when there is no GV manager.
	 */
	private AtomicBoolean m_isLogged = new AtomicBoolean();

	private Handler handler = new Handler();

	private KillableRunnable runnable = new KillableRunnable(new Runnable() {
		@Override
		public void run() {

			if(!TcpWorker.getInstance().isAuth()) {
				Intent intent = new Intent(getApplicationContext(), PessProfileActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.effect_prev_enter, R.anim.effect_prev_exit);
			}
			handler.postDelayed(runnable, refreshTout);
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView((VarStorage.configLayoudId == 1) ? R.layout.black_log_activity : R.layout.white_log_activity);

		Util.loadActionBar(this, R.string.activity_log_name);

		listView = findViewById(R.id.log_list);
		logAdapter = new PessLogAdapter(this, listView);

		listView.setAdapter(logAdapter);
		
		ImageView btnVideo =  findViewById(R.id.btnVideo);

		GVCommandsManager gvm = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));

		if (gvm != null) {

			// The callback only sets the atomic flag and touches no view, so unlike the detail
			// screen it needs no runOnUiThread.
			gvm.waitForLogin(new GVLoginWaiter() {

				@Override
				public void waitForLogin(boolean isLogged) {

					if (isLogged)
						m_isLogged.set(true);

					else
						m_isLogged.set(false);
				}
			});
		}
		
		btnVideo.setOnClickListener(v -> {

			// Before a successful login, the button shows a long toast instead of opening the
			// video screen.
			if (!m_isLogged.get())
				Toast.makeText(getApplicationContext(),
										R.string.warning_gateway_still_unavailable_msg, Toast.LENGTH_LONG).show();
			else {
				Intent intent = new Intent(getApplicationContext(), PessVideoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		runnable.activate();
		// The first check runs after 1 ms and then every refreshTout, until onPause kills the task
		// and removes the pending post.
		handler.postDelayed(runnable, 1);
	}

	@Override
	protected void onPause() {

		super.onPause();
		
		VarStorage.save(this);
		runnable.kill();
		handler.removeCallbacks(runnable);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}

		// Returns true for every item, including ones that do nothing.
		return true;
	}

}
