/*
 * Edits a cloud-type profile in a dialog, validates the input and saves it. The constructor stores
 * the target profile and the new/edit flag. onCreate fills the fields from that profile. On OK,
 * onClick checks that every field is filled, that the name is unique and that the host and port
 * are valid. It then writes the values into the same profile object and adds it to the global list
 * (new) or renames its access presets in the database (edit). Finally it refreshes the parent
 * activity and starts a token registration task that gets both the new and the old profile.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import it.csystem.android.pess.elios.push.PessSendTokenRegistrationTask;

import java.util.ArrayList;
import java.util.List;

public class PessProfileCloudEditDialog extends Dialog implements View.OnClickListener
{
	private EditText mEditName;
	private EditText mEditCloudUserName;
	private EditText mEditCloudPassword;
	private EditText mEditCentralID;
	private EditText mEditCloudServerHost;
	private EditText mEditCloudServerPort;
	private Switch mEditAccessoRapido;
	private boolean mNewFlg;
	/**
	 * Profile being edited; save changes it in place, and for a new profile this same object is
	 * then added to VarStorage.profileList.
	 */
	private ProfileList.Profile mProfile;
	private Activity mParent;
	private SQLiteDatabaseHandler db;

	public PessProfileCloudEditDialog(Activity parent, ProfileList.Profile profile, boolean newFlg)
	{
		super(parent, R.style.dialog);
		mNewFlg = newFlg;
		mParent = parent;
		mProfile = profile;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	protected void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		// A configLayoudId of 1 selects the black layout; any other value selects the white one.
		int layoutId = (VarStorage.configLayoudId == 1 ? R.layout.black_profile_cloud_edit_dialog : R.layout.white_profile_cloud_edit_dialog);
		setContentView(layoutId);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.profileCloudEditButtonOk).setOnClickListener(this);
		findViewById(R.id.profileCloudEditButtonCancel).setOnClickListener(this);
		mEditName = findViewById(R.id.profileEditName);
		mEditCloudUserName = findViewById(R.id.profileEditCloudUserName);
		mEditCloudPassword = findViewById(R.id.profileEditCloudPassword);
		mEditCentralID = findViewById(R.id.profileEditCentralID);
		mEditCloudServerHost = findViewById(R.id.profileEditCloudServerHost);
		mEditCloudServerPort = findViewById(R.id.profileEditCloudServerPort);
		mEditAccessoRapido = findViewById(R.id.cbxAccessoRapido);
		// The cloud password field is not filled from the profile, so it starts empty, and the OK
		// check below requires it to be retyped on every edit.
		mEditName.setText(mProfile.getName());
		mEditCloudUserName.setText(mProfile.getCloudUserName());
		mEditCentralID.setText(mProfile.getCloudCentralID());
		mEditCloudServerHost.setText(mProfile.getCloudServerHost());
		// The port is shown through string concatenation, so a stored 0 appears as "0" rather than
		// blank.
		mEditCloudServerPort.setText("" + mProfile.getCloudServerPort());
		mEditAccessoRapido.setChecked(mProfile.getAccessoRapidoFlg());
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();
		if (viewId == R.id.profileCloudEditButtonOk)
		{
            // Gestione preset accesso
            ArrayList<ProfileList.Profile> listOfAllProfiles= VarStorage.profileList.getmProfileList();
            // Collapses the global profile list to distinct names, so two profiles sharing a name
            // count once in the duplicate check.
            List<String> listOfAllProfilesString = new ArrayList<String>();
            for (ProfileList.Profile profile: listOfAllProfiles) {
                if(!listOfAllProfilesString.contains(profile.getName()))
                    listOfAllProfilesString.add(profile.getName());
            }

			// All six text fields must be non-empty; if any is blank the else branch shows the
			// "enter all data" toast and the dialog stays open.
			if (mEditName.getText().toString().length() > 0 && mEditCentralID.getText().toString().length() > 0 && mEditCloudUserName.getText().toString().length() > 0 && mEditCloudPassword.getText().toString().length() > 0 && mEditCloudServerHost.getText().toString().length() > 0 && mEditCloudServerPort.getText().toString().length() > 0)
			{

                // Profilo gia' esistente
                if(listOfAllProfilesString.contains(mEditName.getText().toString())) {
                    // A clash is allowed only when the typed name is the profile's own current
                    // name: resaving "Casa" as "Casa" passes, while choosing another profile's
                    // name shows the toast and returns without saving.
                    if (mProfile == null || (mProfile.getName() == null || !mProfile.getName().equals(mEditName.getText().toString())))
                    {
                        if(listOfAllProfilesString.contains(mEditName.getText().toString()))
                            Toast.makeText(mParent, R.string.profile_toast_msg_profile_name_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

				// The host is accepted if it matches either the IP address pattern or the web URL
				// pattern.
				boolean srvHostIpOk = Patterns.IP_ADDRESS.matcher(mEditCloudServerHost.getText().toString()).matches();
				boolean srvHostUrlOk = Patterns.WEB_URL.matcher(mEditCloudServerHost.getText().toString()).matches();
				int portVal;
				try {
					// Non-numeric text such as "abc" becomes -1, so it fails the range check
					// below.
					portVal = Integer.parseInt(mEditCloudServerPort.getText().toString());
				} catch (NumberFormatException e) {
					portVal = -1;
				}
				// The accepted range is 0 to 65535 inclusive, so 70000 and -1 are rejected while 0
				// passes.
				boolean srvPortOk = (portVal < 0 || portVal > 65535) ? false : true;
				// Groups as (neither host pattern matched) or (bad port), so a valid IP with port
				// 8080 saves, and any host with port 70000 shows the bad-data toast.
				if (!srvHostIpOk && !srvHostUrlOk || !srvPortOk)
				{
					Toast.makeText(mParent, R.string.profile_toast_msg_bad_data, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Snapshot taken before any setter runs; its old name drives the preset
					// rename, and it is passed with the new profile to the token task.
					ProfileList.Profile oldProfile = mProfile.getCopy();
					mProfile.setName(mEditName.getText().toString());
					mProfile.setProfileType(ProfileList.Profile.PROFILE_TYPE_CLOUD);
					mProfile.setCloudCentralID(mEditCentralID.getText().toString());
					mProfile.setCloudUserName(mEditCloudUserName.getText().toString());
					mProfile.setCloudPassword(mEditCloudPassword.getText().toString());
					String nomeServerOld = mProfile.getCloudServerHost();
					mProfile.setCloudServerHost(mEditCloudServerHost.getText().toString());
					// The old host is recorded in removedServerList only when it differs
					// case-insensitively, so changing "Server.local" to "server.local" records
					// nothing.
					if(nomeServerOld.compareToIgnoreCase(mProfile.getCloudServerHost())!=0) {
                        VarStorage.removedServerList.addItem(nomeServerOld);
                    }
					mProfile.setCloudServerPort(portVal);
					mProfile.setAccessoRapidoFlg(mEditAccessoRapido.isChecked());
					// Clears the profile's separate quick-access password, not the cloud password,
					// whenever quick access is switched off.
					if(!mEditAccessoRapido.isChecked()) {
                        mProfile.setPassword("");
                    }

					// A new profile is appended to the global list. An existing one is already in
					// it and only needs its database presets moved from the old name to the new
					// one.
					if (mNewFlg)
					{
						VarStorage.profileList.addItem(mProfile);
					} else  {
                        db = new SQLiteDatabaseHandler(getContext());
                        db.updateProfilePreset(mProfile.getName(), oldProfile.getName());
                    }
					// The cast needs the dialog to have been opened from a PessProfileActivity;
					// any other parent throws a ClassCastException at this point.
					PessProfileActivity act = (PessProfileActivity)mParent;
					act.guiRefresh();
					PessSendTokenRegistrationTask task = new PessSendTokenRegistrationTask();
					task.RemoveToken(false);
					// The task runs with the updated profile and the pre-edit copy, so it sees
					// both the old and the new server data.
					task.execute(mProfile, oldProfile);
					dismiss();

				}
			}
			else
			{
				Toast.makeText(mParent, R.string.profile_toast_msg_enter_all_data, Toast.LENGTH_SHORT).show();
			}
		}
		else if (viewId == R.id.profileCloudEditButtonCancel)
		{
			dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		// Consumes the menu and search keys so they do nothing while the dialog is open; other
		// keys get the default handling.
		if (keyCode == android.view.KeyEvent.KEYCODE_MENU || keyCode == android.view.KeyEvent.KEYCODE_SEARCH)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
