/*
 * Checks the about screen reached from the profile screen's menu. It checks the version text and,
 * for each link, taps it and reads the address of the view intent that the tap starts. It also
 * checks that the home button leads back to the profile screen. Each link check consumes the
 * started intent, so the next check sees only the activity started after it.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionAndOpensItsLinks() throws Exception {
        PessProfileActivity profiles = AppDriver.profiles().get();
        shadowOf(profiles).clickMenuItem(R.id.action_about);
        // next waits until the profile screen has started the about screen, then builds that
        // screen from the started intent.
        PessAboutActivity about = AppDriver.next(profiles, PessAboutActivity.class);

        assertEquals("Version 2.0.5", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        assertEquals("http://www.example.com", link(about, R.id.text_company_url));
        assertEquals("http://www.example.com", link(about, R.id.text_config_url));
        assertEquals(about.getString(R.string.manual_url), link(about, R.id.text_manual_url));

        // The up arrow in the action bar reports android.R.id.home, not an id from the app's own
        // menu.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(PessProfileActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the link and returns the address that the view intent opens. */
    private static String link(PessAboutActivity about, int id) {
        about.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so the following link check sees
        // only the intent its own tap started.
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }
}
