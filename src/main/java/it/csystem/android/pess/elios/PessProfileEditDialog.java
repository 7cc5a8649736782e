/*
 * Edits a LAN/WAN profile in a dialog, with an optional WAN host/port pair and an optional LAN
 * host/port pair. onCreate fills the fields from the profile, showing blank for ports that are not
 * positive. On OK, onClick first checks that the name is non-empty and unique. It then validates
 * WAN, and LAN only if WAN passed. Each invalid step shows its own toast and leaves the dialog
 * open. When at least one pair is valid it writes the values into the profile object in place,
 * adds it to the global list if new, refreshes the parent activity and dismisses. Other clicks
 * just dismiss.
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

import it.csystem.android.pess.elios.ProfileList.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PessProfileEditDialog extends Dialog implements View.OnClickListener {
    private EditText mEditName;
    private EditText mEditLanAddrHost;
    private EditText mEditWanAddrHost;
    private EditText mEditLanAddrPort;
    private EditText mEditWanAddrPort;
    private Switch mEditAccessoRapido;
    private boolean mNewFlg;
    private Profile mProfile;
    private Activity mParent;

    public PessProfileEditDialog(Activity parent, Profile profile, boolean newFlg) {
        super(parent, R.style.dialog);
        mNewFlg = newFlg;
        mParent = parent;
        mProfile = profile;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        int layoutId = (VarStorage.configLayoudId == 1 ? R.layout.black_profile_edit_dialog : R.layout.white_profile_edit_dialog);
        setContentView(layoutId);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.profileEditButtonOk).setOnClickListener(this);
        findViewById(R.id.profileEditButtonCancel).setOnClickListener(this);
        mEditName = findViewById(R.id.profileEditName);
        mEditWanAddrHost = findViewById(R.id.profileEditWanAddrHost);
        mEditLanAddrHost = findViewById(R.id.profileEditLanAddrHost);
        mEditWanAddrPort = findViewById(R.id.profileEditWanAddrPort);
        mEditLanAddrPort = findViewById(R.id.profileEditLanAddrPort);
        mEditAccessoRapido = findViewById(R.id.cbxAccessoRapido);
        mEditAccessoRapido.setChecked(mProfile.getAccessoRapidoFlg());
        mEditName.setText(mProfile.getName());
        mEditWanAddrHost.setText(mProfile.getWanAddrHost());
        mEditLanAddrHost.setText(mProfile.getLanAddrHost());
        // A port of 0 or less is shown as blank, matching the rule in onClick that a blank host
        // with port 0 means the pair is unset.
        if (mProfile.getWanAddrPort() > 0)
            mEditWanAddrPort.setText("" + mProfile.getWanAddrPort());
        else
            mEditWanAddrPort.setText("");
        if (mProfile.getLanAddrPort() > 0)
            mEditLanAddrPort.setText("" + mProfile.getLanAddrPort());
        else
            mEditLanAddrPort.setText("");
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // Gestione preset accesso
        ArrayList<Profile> listOfAllProfiles= VarStorage.profileList.getmProfileList();
        // Distinct names of all profiles, built on every click, including Cancel, before the
        // button is checked.
        List<String> listOfAllProfilesString = new ArrayList<String>();
        for (Profile profile: listOfAllProfiles) {
            if(!listOfAllProfilesString.contains(profile.getName()))
                listOfAllProfilesString.add(profile.getName());
        }

        if (viewId == R.id.profileEditButtonOk) {
            Pattern IP_PATTERN = Patterns.IP_ADDRESS;

            // Accepts dot-separated labels of 1 to 63 letters, digits or hyphens, where a label
            // neither starts nor ends with a hyphen, e.g. "nas.home" or "router1"; an empty string
            // does not match.
            Pattern DOMAIN_NAME_PATTERN
                    = Pattern.compile("^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))*$");

            if (mEditName.getText().toString().length() > 0) {
                boolean profiloNuovoOk = false;

                // Profilo gia' esistente
                if(!listOfAllProfilesString.contains(mEditName.getText().toString()))
                    profiloNuovoOk = true;
                else
                {
                    // A name already in the list passes only if it equals this profile's current
                    // name, so resaving unchanged works but taking another profile's name fails.
                    if (mProfile == null || (mProfile.getName() == null || mProfile.getName().compareTo(mEditName.getText().toString()) != 0))
                        profiloNuovoOk = false;
                    else
                        profiloNuovoOk =true;
                }

                // Overall validity: starts from the name check, then WAN and LAN checks
                boolean checkOk = profiloNuovoOk;
                boolean valWanOk = false;
                boolean valLanOk = false;
                boolean wanEmpty = false;
                // Starts true and is cleared when any LAN field is filled or the name check fails,
                // so the "no WAN or LAN" toast appears only when both pairs are blank and the name
                // is acceptable.
                boolean lanEmpty = true;
                int valWanAddrPortInt = 0;
                int valLanAddrPortInt = 0;
                if (checkOk) {
                    // Both WAN fields blank means WAN is simply unused; a host without a port, or
                    // a port without a host, goes through validation and fails.
                    if (mEditWanAddrHost.getText().toString().length() <= 0
                            && mEditWanAddrPort.getText().toString().length() <= 0) {
                        wanEmpty = true;
                    } else {
                        // Uses the non-short-circuit | so both patterns are evaluated; either
                        // match makes the host acceptable.
                        checkOk = IP_PATTERN.matcher(mEditWanAddrHost.getText().toString()).matches()
                                | DOMAIN_NAME_PATTERN.matcher(mEditWanAddrHost.getText().toString()).matches();
                        try {
                            valWanAddrPortInt = Integer.parseInt(mEditWanAddrPort.getText().toString());
                            // Port 0 or above 65535 is rejected, as is unparseable text; e.g.
                            // "8080" passes, while "0" or "" gives the bad-WAN toast.
                            if (valWanAddrPortInt == 0 || valWanAddrPortInt > 65535)
                                checkOk = false;
                        } catch (Exception ex) {
                            checkOk = false;
                        }
                        if (!checkOk)
                            Toast.makeText(mParent, R.string.profile_toast_msg_bad_wan, Toast.LENGTH_SHORT).show();
                        valWanOk = checkOk;
                    }
                }

                // LAN is validated only when the name is acceptable and WAN is valid or blank, so
                // a bad WAN yields a single toast and skips the LAN checks.
                if (checkOk) {
                    if (mEditLanAddrHost.getText().toString().length() > 0
                            || mEditLanAddrPort.getText().toString().length() > 0)
                    {
                        boolean valLanAddrHost = IP_PATTERN.matcher(mEditLanAddrHost.getText().toString()).matches()
                                | DOMAIN_NAME_PATTERN.matcher(mEditLanAddrHost.getText().toString()).matches();
                        // Preset to false so a port parse failure leaves the LAN rejected without
                        // a separate assignment.
                        checkOk = false;
                        try
                        {
                            valLanAddrPortInt = Integer.parseInt(mEditLanAddrPort.getText().toString());
                            checkOk = (valLanAddrPortInt == 0 || valLanAddrPortInt > 65535) ? false : valLanAddrHost;
                        } catch (Exception ex) {
                            valLanAddrPortInt = 0;
                        }
                        if (!checkOk)
                        {
                            Toast.makeText(mParent, R.string.profile_toast_msg_bad_lan, Toast.LENGTH_SHORT).show();
                        }
                        valLanOk = checkOk;
                        lanEmpty = false;
                    }
                } else {
                    // Reached when the name or WAN check failed; only a name failure gets a toast
                    // here, because a WAN failure already showed its own.
                    if(!profiloNuovoOk)
                        Toast.makeText(mParent, R.string.profile_toast_msg_profile_name_exist, Toast.LENGTH_SHORT).show();
                    lanEmpty = false;
                }

                // Both pairs blank: checkOk is still true but neither valWanOk nor valLanOk is
                // set, so the save block below is skipped and only this toast shows.
                if(wanEmpty && lanEmpty)
                {
                    Toast.makeText(mParent, R.string.profile_toast_msg_no_wan_lan, Toast.LENGTH_SHORT).show();
                }

                if (checkOk && (valWanOk || valLanOk)) {
                    // Stores WAN when valid, or clears it when the host is blank and no port was
                    // parsed. E.g. blank WAN plus a valid LAN sets the WAN host to "" and the port
                    // to 0.
                    if (valWanOk || (mEditWanAddrHost.getText().toString().trim().length() == 0 && valWanAddrPortInt == 0)) {
                        mProfile.setWanAddrHost(mEditWanAddrHost.getText().toString());
                        mProfile.setWanAddrPort(valWanAddrPortInt);
                    }
                    if (valLanOk || (mEditLanAddrHost.getText().toString().trim().length() == 0 && valLanAddrPortInt == 0)) {
                        mProfile.setLanAddrHost(mEditLanAddrHost.getText().toString());
                        mProfile.setLanAddrPort(valLanAddrPortInt);
                    }
                    // The name is written only after the address checks, so a rejected edit leaves
                    // the profile object untouched.
                    mProfile.setName(mEditName.getText().toString());
                    mProfile.setAccessoRapidoFlg(mEditAccessoRapido.isChecked());
                    // Turning quick access off also clears the stored profile password.
                    if(!mEditAccessoRapido.isChecked())
                        mProfile.setPassword("");
                    // Only a new profile is added; an existing one is already in the list and has
                    // just been changed in place.
                    if (mNewFlg) {
                        VarStorage.profileList.addItem(mProfile);
                    }
                    ((PessProfileActivity)mParent).guiRefresh();
                    dismiss();
                }
            } else {
                Toast.makeText(mParent, R.string.profile_toast_msg_enter_all_data, Toast.LENGTH_SHORT).show();
            }
        } else
            dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Swallows the menu and search keys while the dialog is shown; other keys get the default
        // handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_MENU || keyCode == android.view.KeyEvent.KEYCODE_SEARCH)
            return true;
        return super.onKeyDown(keyCode, event);
    }

}
