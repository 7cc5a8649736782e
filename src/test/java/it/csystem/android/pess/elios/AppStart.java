/*
 * Finds the activity the manifest declares as the launch entry, builds it from the launch intent,
 * and installs the providers first just as a real process start would. It then walks the window's
 * view tree and prints the action-bar title followed by one line per ListView row. Each row line
 * holds the texts of that row's TextViews joined with " | ". The printed lines are its only
 * output; it asserts nothing.
 */
package it.csystem.android.pess.elios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a start (run by stubs/start, skipped by the normal test run): launches the
 * activity that the manifest's MAIN/LAUNCHER names, as Android does, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity declared with MAIN and LAUNCHER in this
        // package's manifest.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppDriver.installProviders();
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs tasks posted during setup, so the list adapters have filled their rows before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        // Casts to AppCompatActivity, because only that class offers the support action bar that
        // holds the title.
        System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        List<ListView> lists = new ArrayList<>();
        // Starting from the decor view covers the whole window, including views that are not in
        // the activity's content layout.
        collect(activity.getWindow().getDecorView(), ListView.class, lists);
        for (ListView list : lists)
            for (int i = 0; i < list.getChildCount(); i++) {
                List<TextView> texts = new ArrayList<>();
                collect(list.getChildAt(i), TextView.class, texts);
                List<String> row = new ArrayList<>();
                for (TextView text : texts)
                    row.add(text.getText().toString());
                System.out.println("row: " + String.join(" | ", row));
            }
    }

    /**
     * Searches depth-first, checking a view before its children, so a matching ViewGroup is added
     * and its children are searched as well; for each row, the output follows the row's view
     * order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
