/*
 * Shows the anomaly list of the current profile through PessAnomAdapter and asks it to refresh
 * every two seconds while the screen is visible. If a refresh tick finds the link no longer
 * authenticated, the profile screen is brought to the front instead. The video button checks a
 * login flag set by the command manager's login waiter, and until then warns that the gateway is
 * not yet available.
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

public class PessAnomActivity extends AppCompatActivity {
	/**
	 * False by default. Only the login waiter callback changes it.
	 */
	private AtomicBoolean m_isLogged = new AtomicBoolean();
	private PessAnomAdapter adapter;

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
			// Scheduled whether or not the link was authenticated, so after the jump to the
			// profile screen the tick stays queued until onPause clears it.
			handler.postDelayed(runnable, refreshTout);
		}
	});
	//<<< Refresh
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(VarStorage.configLayoudId == 1 ? R.layout.black_anom_activity : R.layout.white_anom_activity);
		Util.loadActionBar(this, R.string.activity_anom_name);
		ListView lv = findViewById(R.id.anom_list);
		lv.setAdapter(adapter = new PessAnomAdapter(this, lv));
		ImageView btnVideo = findViewById(R.id.btnVideo);
		
		GVCommandsManager cmdMgr = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));
		// Without a command manager the flag never becomes true, and the button can only warn.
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
			// The flag is checked at click time, so a late successful login still enables the
			// video screen.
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
		// A near-zero delay gives an immediate first refresh on every resume.
		handler.postDelayed(runnable, 1);
		//<<< Refresh
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//>>> Refresh
		VarStorage.save( this);
		runnable.kill();
		// kill is paired with activate in onResume. Because run reposts itself, the queued post is
		// removed here as well.
		handler.removeCallbacks(runnable);
		//<<< Refresh
	}

	//----------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home just closes this screen.
				finish();
				break;
		}
		return true;
	}
}
