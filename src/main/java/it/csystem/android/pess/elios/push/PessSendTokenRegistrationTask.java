/*
 * Calls PessRegistrationIntentService.RegisterPush on a background thread for the profiles given
 * to execute, and RemoveToken chooses between the register and remove forms.
 */
package it.csystem.android.pess.elios.push;

import android.os.AsyncTask;

import it.csystem.android.pess.elios.ProfileList;

public class PessSendTokenRegistrationTask extends AsyncTask<ProfileList.Profile, Void, Void> {
    private static final String TAG = "PessSendTokenRegistrationTask";

    private boolean m_bRemove;

    public PessSendTokenRegistrationTask() {
        m_bRemove = false;
    }

    public void RemoveToken(boolean remove) {
        m_bRemove = remove;
    }

    @Override
    protected Void doInBackground(ProfileList.Profile... profiles) {
        // Removal passes null in place of the second profile. Registration therefore needs at
        // least two profiles, while removal needs one.
        PessRegistrationIntentService.RegisterPush(m_bRemove ? null : profiles[1], profiles[0], m_bRemove);
        return null;
    }
}
