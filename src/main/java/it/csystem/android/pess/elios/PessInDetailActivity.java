/*
 * Shows the state of one alarm input, picked by the numeric id in the PessInAdapter extra, and
 * lets the user enable or disable it. While the activity is resumed, a polling task runs every two
 * seconds. If TcpWorker is still authenticated, it runs the PduInStRdCmd action through the
 * current profile's CenState, and the reply listener redraws the indicators with guiRefresh;
 * otherwise it returns to PessProfileActivity. The toggle writes the cached input's flags and runs
 * PduInStWrCmd. Three camera rows open the video and history screens, and they are hidden when
 * there is no GV commands manager or its login fails.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import it.csystem.android.pess.elios.pdu.in.PduInStRdCmd;
import it.csystem.android.pess.elios.pdu.in.PduInStWrCmd;
import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.KillableRunnable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PessInDetailActivity extends AppCompatActivity {

	/**
	 * Polling period in milliseconds between input-state reads and authentication checks.
	 */
	private static final long refreshTout = 2000;

	/**
	 * Input id used to look the input up in CenState. -1 marks an extra that could not be parsed,
	 * and both the toggle handler and guiRefresh treat -1 as no input. If the extra is absent, the
	 * field keeps Java's default of 0.
	 */
	private int m_nCfgId;
	TextView inItemStatusMemoria;
	TextView inItemStatusAllarme;
	TextView inItemStatusTamper;
	TextView inItemStatusMascheramento;
	TextView inItemStatusEscluso;
	ToggleButton inItemButtonEna;

	RelativeLayout inShowCameras;
	RelativeLayout inShowPlaybacks;
	RelativeLayout inLinkToCameras;

	TextView inItemShowCameras;
	TextView inItemShowPlaybacks;
	TextView inItemLinkToCameras;

	/**
	 * Set by the GV login callback and read by the three camera-row click handlers. It starts
	 * false, so clicks before the callback arrives only show the gateway-unavailable toast.
	 */
	private AtomicBoolean m_isLogged = new AtomicBoolean();

	/**
	 * Created with the activity on the main thread, so the polling task runs on the UI thread and
	 * can touch views directly.
	 */
	private Handler handler = new Handler();

	/**
	 * The task reposts itself at the end of each run, so the single post in onResume keeps it
	 * going until onPause removes the pending callback.
	 */
	private KillableRunnable runnable = new KillableRunnable(new Runnable() {
		@Override
		public void run() {

			if(TcpWorker.getInstance().isAuth()) {
				updateState();
			} else {
				Intent intent = new Intent(getApplicationContext(), PessProfileActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.effect_prev_enter, R.anim.effect_prev_exit);
			}
			// It reposts even after launching the profile screen; the loop stops only when onPause
			// removes the callback.
			handler.postDelayed(runnable, refreshTout);
		}
	});

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A configLayoudId of 1 selects the black layout; any other value selects the white one.
        setContentView((VarStorage.configLayoudId == 1) ? R.layout.black_in_detail_activity : R.layout.white_in_detail_activity);

		String value;

		if ((value = getIntent().getStringExtra(PessInAdapter.EXTRA_MESSAGE)) != null){
			try {
				// A non-numeric extra, such as "abc", throws here and lands in the catch, which
				// leaves m_nCfgId at -1.
				m_nCfgId = Integer.parseInt(value);
			} catch (Exception e) {
				m_nCfgId = -1;
				Log.e("PessInDetailActivity","value not valid or input not found: " + e.toString());
			}
		}

		Util.loadActionBar(this, R.string.activity_in_detail_name);
		
		inItemStatusMemoria = findViewById(R.id.inItemStatusMemoria);
		inItemStatusAllarme = findViewById(R.id.inItemStatusAllarme);
		inItemStatusTamper = findViewById(R.id.inItemStatusTamper);
		inItemStatusMascheramento = findViewById(R.id.inItemStatusMascheramento);
		inItemStatusEscluso = findViewById(R.id.inItemStatusEscluso);
		inItemButtonEna = findViewById(R.id.inItemButtonEna);
		
		// The handler changes the cached input first, then runs the write action, then calls
		// updateState, so the indicators follow the central's reply rather than the local change
		// alone.
		inItemButtonEna.setOnClickListener(v -> {

			    if (m_nCfgId != -1) {
                    CenState.CenStateIn in = VarStorage.profileList.getCurrentProfile().getCenState().searchIn(m_nCfgId);

                    if (in != null) {
                        ToggleButton b = (ToggleButton) v;
                        in.enaFlg = b.isChecked();

                        // uiExe mirrors the checked state, ON when checked and OFF otherwise, and
                        // is set alongside enaFlg.
                        if (b.isChecked())
                            in.uiExe = CenState.eUiExe.ON;
                        else
                            in.uiExe = CenState.eUiExe.OFF;

                        VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduInStWrCmd.class, null);
                        updateState();
                    }
                }

			}
		);

        inShowCameras = findViewById(R.id.show_cameras_linked);
        inShowPlaybacks = findViewById(R.id.show_playbacks);
        inLinkToCameras = findViewById(R.id.link_zone_to_cameras);

        inItemShowCameras = findViewById(R.id.txtView_show_cameras_linked);
        inItemShowPlaybacks = findViewById(R.id.txtView_show_playbacks);
        inItemLinkToCameras = findViewById(R.id.txtView_link_to_cameras);




        // A null manager takes the else branch below, which hides the three camera rows and their
        // separators for the life of the screen.
        GVCommandsManager gvm = (GVCommandsManager) CommandsManagerFactory.getInstance(getString(R.string.gv_commands_manager_name));

        if (gvm != null) {
            // The login result arrives through a callback and is moved onto the UI thread with
            // runOnUiThread, because both branches change views.
            gvm.waitForLogin(isLogged -> runOnUiThread(() -> {

                if (isLogged) {

                    m_isLogged.set(true);

                    // On success, the three row labels take the primary text colour of the current
                    // black or white theme.
                    if(VarStorage.configLayoudId == 1) {
                        inItemShowCameras.setTextColor(getResources().getColor(R.color.COLOR_BLACK_PRIMARY_TEXT));
                        inItemShowPlaybacks.setTextColor(getResources().getColor(R.color.COLOR_BLACK_PRIMARY_TEXT));
                        inItemLinkToCameras.setTextColor(getResources().getColor(R.color.COLOR_BLACK_PRIMARY_TEXT));
                    }
                    else {
                        inItemShowCameras.setTextColor(getResources().getColor(R.color.COLOR_WHITE_PRIMARY_TEXT));
                        inItemShowPlaybacks.setTextColor(getResources().getColor(R.color.COLOR_WHITE_PRIMARY_TEXT));
                        inItemLinkToCameras.setTextColor(getResources().getColor(R.color.COLOR_WHITE_PRIMARY_TEXT));
                    }


                } else {

                    // A failed login hides the rows and separators, so the unavailable toast can
                    // only appear before the callback arrives.
                    m_isLogged.set(false);

                    inShowCameras.setVisibility(View.GONE);
                    inShowPlaybacks.setVisibility(View.GONE);
                    inLinkToCameras.setVisibility(View.GONE);

                    findViewById(R.id.view_separator_cameras).setVisibility(View.GONE);
                    findViewById(R.id.view_separator_playbacks).setVisibility(View.GONE);
                    findViewById(R.id.view_separator_links).setVisibility(View.GONE);
                }
            }));

        }
        else {
            inShowCameras.setVisibility(View.GONE);
            inShowPlaybacks.setVisibility(View.GONE);
            inLinkToCameras.setVisibility(View.GONE);

            findViewById(R.id.view_separator_cameras).setVisibility(View.GONE);
            findViewById(R.id.view_separator_playbacks).setVisibility(View.GONE);
            findViewById(R.id.view_separator_links).setVisibility(View.GONE);
        }

        // Each camera row checks m_isLogged first and shows a toast instead of navigating while
        // the gateway login has not succeeded.
        inShowCameras.setOnClickListener(v -> {

            if (!m_isLogged.get())
                Toast.makeText(getApplicationContext(),
                        R.string.warning_gateway_still_unavailable_msg, Toast.LENGTH_SHORT).show();

            else {
                Intent intent = new Intent(PessInDetailActivity.this, PessVideoActivity.class);

                // Zones are passed one-based: input id 0 is sent as zone 1, and id 4 as zone 5.
                intent.putExtra("zone", m_nCfgId + 1);
                intent.setAction(getString(R.string.show_cameras_linked_to_zone_action_name));

                startActivity(intent);
            }
        });

        inShowPlaybacks.setOnClickListener(v -> {

            if (!m_isLogged.get())
                Toast.makeText(getApplicationContext(),
                        R.string.warning_gateway_still_unavailable_msg, Toast.LENGTH_SHORT).show();

            else {

                Intent intent = new Intent(PessInDetailActivity.this, PessHistoryActivity.class);


                intent.putExtra("cameraId", -1);
                intent.putExtra("zone", m_nCfgId+1);
                startActivity(intent);
            }
        });

        inLinkToCameras.setOnClickListener(v -> {

            if (!m_isLogged.get())
                Toast.makeText(getApplicationContext(),
                        R.string.warning_gateway_still_unavailable_msg, Toast.LENGTH_SHORT).show();

            else {
                Intent intent = new Intent(PessInDetailActivity.this, PessVideoActivity.class);

                intent.setAction(getString(R.string.link_camera_to_zone_action_name));
                intent.putExtra("zone", m_nCfgId+1);
                // The link screen starts with an empty list of linked cameras.
                intent.putIntegerArrayListExtra("linkedCameras", new ArrayList<Integer>());

                startActivity(intent);
            }
        });
    }

	@Override
	protected void onResume() {

		super.onResume();

		// Draws the cached state at once, before the first read completes.
		guiRefresh();
		
		/* schedule refresh, after a short delay */
		handler.postDelayed(runnable, 1);
	}

	@Override
	protected void onPause() {

		super.onPause();

		VarStorage.save(this);
		
		// Removing the queued callback is what stops the self-reposting loop started in onResume.
		handler.removeCallbacks(runnable);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		}

		// Returns true for every item, so items other than home count as handled even though
		// nothing happens.
		return true;
	}

	/**
	 * Redraws the toggle and the five indicators from the input cached in CenState. Each indicator
	 * is hidden first and shown again only if its flag or state matches, so a condition that
	 * cleared since the last refresh disappears.
	 */
	private void guiRefresh() {
		
		 CenState.CenStateIn in = VarStorage.profileList.getCurrentProfile().getCenState().searchIn(m_nCfgId);
		 
		 if ((in != null) && (m_nCfgId != -1)) {
			 
			// The toggle is clickable only when CenState reports that inputs can be managed; its
			// checked state still follows enaFlg either way.
			if (VarStorage.profileList.getCurrentProfile().getCenState().CanManageInputs()) {
			
		 		inItemButtonEna.setEnabled(true);
			}
		 	else {
		 		inItemButtonEna.setEnabled(false);
		 	}
		 
		 	inItemButtonEna.setChecked(in.enaFlg);
		 	
		 	inItemStatusMemoria.setVisibility(View.INVISIBLE);
		 	inItemStatusAllarme.setVisibility(View.INVISIBLE);
		 	inItemStatusTamper.setVisibility(View.INVISIBLE);
		 	inItemStatusMascheramento.setVisibility(View.INVISIBLE);
		 	inItemStatusEscluso.setVisibility(View.INVISIBLE);
		 	
		 	if (in.memFlg){
		 		inItemStatusMemoria.setVisibility(View.VISIBLE);
		 	}
		 	
		 	/* input state: 1 alarm, 2 tamper, 3 masking */
		 	if (in.st != CenState.CenStateIn.IN_ST_RIPOSO_ID){

			 	// Because of the else-if chain, at most one of alarm, tamper and masking shows at
			 	// a time; any other non-rest state leaves all three hidden.
			 	if (in.st == CenState.CenStateIn.IN_ST_ALLARME_ID) {
			 		inItemStatusAllarme.setVisibility(View.VISIBLE);
			 	} else if (in.st == CenState.CenStateIn.IN_ST_SABOTAGGIO_ID) {
			 		inItemStatusTamper.setVisibility(View.VISIBLE);
			 	} else if (in.st == CenState.CenStateIn.IN_ST_MASCHERAMENTO_ID) {
			 		inItemStatusMascheramento.setVisibility(View.VISIBLE);
			 	}
		 	}

			// The excluded indicator does not depend on st or memFlg and can show alongside them.
			if (in.esclFlg) {
				inItemStatusEscluso.setVisibility(View.VISIBLE);
			}
		}
		else {
			
	 		// For an unknown or unparsable input, the toggle is disabled and every indicator is
	 		// hidden.
	 		inItemButtonEna.setEnabled(false);
		 	inItemStatusMemoria.setVisibility(View.INVISIBLE);
		 	inItemStatusAllarme.setVisibility(View.INVISIBLE);
		 	inItemStatusTamper.setVisibility(View.INVISIBLE);
		 	inItemStatusMascheramento.setVisibility(View.INVISIBLE);
		 	inItemStatusEscluso.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs the PduInStRdCmd action through CenState. guiRefresh runs only when the listener
	 * reports true, so a failed read leaves the last drawn state on screen.
	 */
	public void updateState() {

        CenState.putPduListener myListener = rsp -> {
            if (rsp)
                guiRefresh();
        };

		VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduInStRdCmd.class, myListener);
	}
}
