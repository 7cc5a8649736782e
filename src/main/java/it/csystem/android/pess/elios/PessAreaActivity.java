/*
 * Shows the current profile's areas through PessAreaAdapter and refreshes them every 200 ms while
 * visible, returning to the profile screen when authentication is lost. Action-bar items arm or
 * disarm every eligible area at once and toggle surveillance. Each change edits fields in the
 * shared central state, sends one central state write and asks the adapter to re-read. The
 * surveillance icon follows survEna, which guiRefresh copies from the central state before
 * rebuilding the menu. The video button is gated by the login flag, as on the other list screens.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.csystem.android.pess.elios.pdu.common.PduCenStWrCmd;
import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.GVLoginWaiter;
import it.csystem.android.pess.pessVideoverifica.KillableRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

public class PessAreaActivity extends AppCompatActivity {
	private AtomicBoolean m_isLogged = new AtomicBoolean();
	private PessAreaAdapter adapter;
	/**
	 * Local copy of the central surveillance flag, used only to pick the menu icon. It stays false
	 * until guiRefresh copies the real value.
	 */
	private boolean survEna;
	AsyncTask<Integer, Void, Boolean> mTaskAree;

	//>>> Refresh
	private static final long refreshTout = 200;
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
			// Reposted even when not authenticated. onPause removes the queued post.
			handler.postDelayed(runnable, refreshTout);
		}
	});
	//<<< Refresh
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(VarStorage.configLayoudId == 1 ? R.layout.black_area_activity : R.layout.white_area_activity);
		Util.loadActionBar(this, R.string.activity_area_name);
		ListView lv = findViewById(R.id.area_list);
		lv.setAdapter(adapter = new PessAreaAdapter(this, lv));
		ImageView btnVideo = findViewById(R.id.btnVideo);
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
		handler.postDelayed(runnable, 1);
		//<<< Refresh
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//>>> Refresh
		VarStorage.save( this);
		runnable.kill();
		handler.removeCallbacks(runnable);
		//<<< Refresh
	}

	//----------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate( R.menu.action_bar_aree, menu);

		// The icon reflects survEna when the menu is built, and changes only when the menu is
		// rebuilt, as guiRefresh requests.
		if( survEna)
			menu.findItem( R.id.aree_surv_ena_dis).setIcon( R.drawable.actionbar_ena_true);
		else
			menu.findItem( R.id.aree_surv_ena_dis).setIcon( R.drawable.actionbar_ena_false);

		return super.onCreateOptionsMenu( menu);
	}

	//----------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flg;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.aree_ena:
			// Bulk arming is ignored while surveillance is on.
			if( !VarStorage.profileList.getCurrentProfile().getCenState().getSurvEna() )
			{
				flg = false;
				// Example: three areas, where area 0 is not managed, area 1 is locked and locks
				// are not ignored, and area 2 is managed and unlocked. Only area 2 gets enaFlg
				// true and uiExe ON, flg becomes true, and a single write is sent.
				for( int i = 0; i < VarStorage.profileList.getCurrentProfile().getCenState().getAreaCnt(); i++ )
				{
					CenState.CenStateArea area = VarStorage.profileList.getCurrentProfile().getCenState().getArea( i);
					// Null and unmanaged areas are skipped without notice.
					if( area == null )
						continue;
					if( !area.manageFlg )
						continue;
					if( VarStorage.profileList.getCurrentProfile().getCenState().IgnoreLocks()
					||  !VarStorage.profileList.getCurrentProfile().getCenState().getArea( i).lockFlg
					)
					{
						VarStorage.profileList.getCurrentProfile().getCenState().getArea( i).enaFlg = true;
						VarStorage.profileList.getCurrentProfile().getCenState().getArea( i).uiExe = CenState.eUiExe.ON;
						flg = true;
					}
				}
				
				// If no area qualified, nothing is sent and no re-read is requested.
				if( flg )
				{
					VarStorage.profileList.getCurrentProfile().getCenState().doAction( PduCenStWrCmd.class, null);
					adapter.updateState();
				}
			}

			break;
		case R.id.aree_dis:
			if( !VarStorage.profileList.getCurrentProfile().getCenState().getSurvEna() )
			{
				// Disarming also requires that the central state does not limit the user to
				// switching areas on only.
				if( !VarStorage.profileList.getCurrentProfile().getCenState().CanManageOnlyON() )
				{
					flg = false;
					for( int i = 0; i < VarStorage.profileList.getCurrentProfile().getCenState().getAreaCnt(); i++ )
					{
						CenState.CenStateArea area = VarStorage.profileList.getCurrentProfile().getCenState().getArea( i);
						if( area == null )
							continue;
						if( !area.manageFlg )
							continue;
						if( VarStorage.profileList.getCurrentProfile().getCenState().IgnoreLocks()
						||  !VarStorage.profileList.getCurrentProfile().getCenState().getArea( i).lockFlg
						) {
							// Mirrors the arming loop with enaFlg false and uiExe OFF, under the
							// same management and lock checks.
							VarStorage.profileList.getCurrentProfile().getCenState().getArea( i).enaFlg = false;
							VarStorage.profileList.getCurrentProfile().getCenState().getArea( i).uiExe = CenState.eUiExe.OFF;
							flg = true;
						}
					}
					
					if( flg )
					{
						VarStorage.profileList.getCurrentProfile().getCenState().doAction( PduCenStWrCmd.class, null);
						adapter.updateState();
					}
				}
			}
			break;
		case R.id.aree_surv_ena_dis:
			// la sorveglianza si commuta solo se nessuna area e' attiva
			flg = true;
			// Any enabled area blocks the toggle. The loop checks every area and does not stop at
			// the first hit; null areas are skipped.
			for( int i = 0; i < VarStorage.profileList.getCurrentProfile().getCenState().getAreaCnt(); i++ )
			{
				CenState.CenStateArea area = VarStorage.profileList.getCurrentProfile().getCenState().getArea( i);
				// Example: with areas [off, null, on] flg ends false and surveillance is left
				// unchanged; with [off, null, off] it flips.
				if( area != null && area.enaFlg )
					flg = false;
			}
			if( flg )
			{
				// Flips the current value and sends it in the same central state write that
				// carries area changes.
				VarStorage.profileList.getCurrentProfile().getCenState().setSurvEna( !VarStorage.profileList.getCurrentProfile().getCenState().getSurvEna());
				VarStorage.profileList.getCurrentProfile().getCenState().doAction( PduCenStWrCmd.class, null);
				adapter.updateState();
			}
			break;
		}
		// Every item is reported as handled, including ids not matched above.
		return true;
	}
	
	//----------------------------------------------------------------
	public void guiRefresh()
	{
		// invalidateOptionsMenu makes onCreateOptionsMenu run again, so the icon is redrawn from
		// the copied flag.
		survEna = VarStorage.profileList.getCurrentProfile().getCenState().getSurvEna();
		invalidateOptionsMenu();
	}
}
