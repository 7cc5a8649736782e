/*
 * Lets the user choose whether a profile connects directly or through the cloud, then hands the
 * same profile object to the matching edit dialog. The profile's current type preselects a radio
 * button. OK writes the chosen type into the profile before the next dialog opens, and Cancel only
 * closes.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

public class PessSelectProfileTypeDialog extends Dialog implements View.OnClickListener {
    private Activity mParent;
    private RadioButton mDirectProfile;
    private RadioButton mCloudProfile;
    private ProfileList.Profile mProfile;
    /**
     * Passed unchanged to whichever edit dialog follows.
     */
    private Boolean mNewFlag;

    public PessSelectProfileTypeDialog(Activity parent, ProfileList.Profile profile, Boolean pNewFlag) {
        super(parent, R.style.dialog);
        mParent = parent;
        mProfile = profile;
        mNewFlag = pNewFlag;

        // Called in the constructor because a window feature must be requested before onCreate
        // sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A configLayoudId of 1 picks the black layout, and any other value gives the white one.
        setContentView(VarStorage.configLayoudId == 1 ? R.layout.black_profile_type_dialog : R.layout.white_profile_type_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        View bok = findViewById(R.id.profileTypeButtonOk);
        bok.setOnClickListener(this);

        View bcancel = findViewById(R.id.profileTypeButtonCancel);
        bcancel.setOnClickListener(this);

        mDirectProfile = findViewById(R.id.profile_type_direct);
        mCloudProfile = findViewById(R.id.profile_type_cloud);

        // 0 = direct profile, 1 = cloud profile
        if ( mProfile.getProfileType() == ProfileList.Profile.PROFILE_TYPE_DIRECT ) {
            mDirectProfile.setChecked(true);
        } else {
            // Any type other than direct checks the cloud button, not just the cloud type, so
            // exactly one button starts checked.
            mCloudProfile.setChecked(true);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.profileTypeButtonOk) {
            // Closes this dialog before the next one opens, and both use the parent activity. If
            // neither button were checked, OK would only close.
            dismiss();
            if ( mDirectProfile.isChecked() ) {
                mProfile.setProfileType(ProfileList.Profile.PROFILE_TYPE_DIRECT);
                PessProfileEditDialog ped = new PessProfileEditDialog(mParent, mProfile, mNewFlag);
                ped.show();
            } else if ( mCloudProfile.isChecked() ) {
                mProfile.setProfileType(ProfileList.Profile.PROFILE_TYPE_CLOUD);
                PessProfileCloudEditDialog pced = new PessProfileCloudEditDialog(mParent, mProfile, mNewFlag);
                pced.show();
            }
        } else if (id == R.id.profileTypeButtonCancel) {
            dismiss();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Menu and Search are consumed, so they do nothing while the dialog shows. Other keys
            // get the default Dialog handling.
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
