package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionFromTheManifest() {
        PessAboutActivity activity = Robolectric.buildActivity(PessAboutActivity.class).setup().get();
        TextView version = activity.findViewById(R.id.text_version);
        assertEquals(activity.getString(R.string.about_app_version) + " 2.0.5", version.getText().toString());
    }
}
