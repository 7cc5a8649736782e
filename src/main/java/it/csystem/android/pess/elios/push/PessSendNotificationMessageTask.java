/*
 * Posts its first string argument as the sMessage query parameter on a background thread and logs
 * the response text; a failed request is only logged.
 */
package it.csystem.android.pess.elios.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class PessSendNotificationMessageTask extends AsyncTask<String, Void, Void> {
	private static final String TAG = "PessSendNotifyMsgTask";

	private Context mContext = null;

	public PessSendNotificationMessageTask(Context ctx) {
		mContext = ctx;
	}

	@Override
	protected Void doInBackground(String... parms) {
		PessRestClient restClient = new PessRestClient("http://#URL//SendNotificationMessage");
		// An empty argument list throws here, outside the try.
		restClient.AddParam("sMessage", parms[0]);
		try {
			restClient.Execute(PessRequestMethod.POST);
			Log.i(TAG, "Response: " + restClient.getResponse());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}
}
