/*
 * Sends the stored push token to a fixed registration endpoint on a background thread. The token
 * is read from the default shared preferences and posted as a query parameter together with a cell
 * type. The response or the error is logged.
 */
package it.csystem.android.pess.elios.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import it.csystem.android.pess.elios.config.PushConfig;

public class PessSendTokenTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "PessSendToken";

	private Context mContext = null;

	public PessSendTokenTask(Context ctx) {
		mContext = ctx;
	}

	@Override
	protected Void doInBackground(Void... params) {
		PessRestClient restClient = new PessRestClient("http://192.168.1.10:8080/TokenRegistrationService.asmx/SendToken");
		// Construct the data structure for the request
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A token that was never stored is sent as an empty string.
		restClient.AddParam("sToken", pref.getString(PushConfig.TOKEN_VALUE, ""));
		restClient.AddParam("nCellType", "1");
		try {
			restClient.Execute(PessRequestMethod.POST);
			Log.i(TAG, "SendToken Intent - response: " + restClient.getResponse());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}
}
