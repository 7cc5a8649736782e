/*
 * Shows the about screen in the configured theme, makes three text views open a link in an
 * external viewer when tapped, and prints the installed app version. Back and the action-bar home
 * button both start the profile screen with the reverse transition.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PessAboutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(VarStorage.configLayoudId == 1 ? R.layout.black_about_activity : R.layout.white_about_activity);
		Util.loadActionBar(this, R.string.activity_about_name);
		TextView tv;
		
		// l'URL mostrato viene sempre aperto come http
		tv = findViewById(R.id.text_company_url);
		openLinkOnClick( tv, "http://" + ((String) tv.getText()).replace( "http://", ""));
		
		tv = findViewById(R.id.text_config_url);
		openLinkOnClick( tv, "http://" + ((String) tv.getText()).replace( "http://", ""));
		
		tv = findViewById(R.id.text_manual_url);
		// The manual link comes from a string resource as is, not from the text shown.
		openLinkOnClick(tv, getString(R.string.manual_url));
		
		tv = findViewById(R.id.text_version);
		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the lookup fails, the label shows the version prefix followed by "?" rather than
			// staying blank.
			versionName = "?";
		}
		tv.setText( getString(R.string.about_app_version) + " " + versionName );
	}
	
	private void openLinkOnClick(TextView tv, final String URL) {
		// The URL is captured once, when the listener is set. Any exception from parsing or
		// starting the viewer is only logged at debug level, so a bad link does nothing visible.
		tv.setOnClickListener(v -> {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(URL));
				startActivity(i);
			} catch (Exception e) {
				Log.d("app_url", URL + " | non valido");
			}
		});
	}

	//----------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The shared handler sees every key first. Back is handled here only if that handler
		// declines it.
		if( PessProfileActivity.defaultOnKeyDown(keyCode, event) )
			return true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			startActivity(new Intent(getApplicationContext(), PessProfileActivity.class));
			overridePendingTransition(R.anim.effect_prev_enter, R.anim.effect_prev_exit);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	//----------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			startActivity(new Intent(getApplicationContext(), PessProfileActivity.class));
			overridePendingTransition(R.anim.effect_prev_enter, R.anim.effect_prev_exit);
			break;
		}
		// Returns true for every item, so no item reaches the superclass.
		return true;
	}
}
