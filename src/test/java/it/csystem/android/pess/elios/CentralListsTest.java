/*
 * Drives the list screens against the central listening on `port`. Each test opens its screen from
 * the main menu with the master code and waits with AppDriver.runUntil for the polled data to
 * appear. It then taps rows or toggles and waits for `central.state` to change, or changes that
 * state itself and waits for the screen to follow. The row helpers read labels, badges and toggles
 * from the ListView's laid-out child views, so a row is seen only while it is on screen.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.CentralStandIn;

/** The list screens: inputs, outputs, 24-hour lines, anomalies, programs and the event log. */
public class CentralListsTest extends WithCentral {
    /**
     * Trimmed so padded labels compare equal to plain strings.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    /**
     * getChildAt counts laid-out children from the first visible row, not adapter positions, and
     * findViewById's generic return type lets the result be a ToggleButton without a cast.
     */
    private static ToggleButton toggle(ListView list, int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    /** Each row: its label, then the badges it shows (M memory, A alarm, T tamper, K masked, E excluded). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The space is always appended, so a row with no badge ends in a space, as "Hall PIR "
            // does.
            StringBuilder r = new StringBuilder(text(row, R.id.inItemName)).append(' ');
            // The ids follow the order of "MATKE", so a visible badge b appends that string's b-th
            // letter: alarm (index 1) and excluded (index 4) give "Garage PIR AE".
            int[] badges = {R.id.inItemStatusMemoria, R.id.inItemStatusAllarme, R.id.inItemStatusTamper, R.id.inItemStatusMascheramento, R.id.inItemStatusEscluso};
            for (int b = 0; b < badges.length; b++)
                if (row.findViewById(badges[b]).getVisibility() == View.VISIBLE) r.append("MATKE".charAt(b));
            rows.add(r.toString());
        }
        return rows;
    }

    /**
     * rows() reads only laid-out children, so the 1000dp height is what lets all six input rows be
     * counted.
     */
    @Test
    @Config(qualifiers = "h1000dp")                                         // every row on screen
    public void inputsAreListedSearchedShownAndExcludedAndIncluded() throws Exception {
        PessInActivity inputs = AppDriver.open(AppDriver.centralMenu(port, AppDriver.MASTER_CODE), R.id.button_in, PessInActivity.class);
        ListView list = inputs.findViewById(R.id.in_list);
        // Waiting for the memory badge, not just the label, shows that the input states have been
        // read as well as the names.
        AppDriver.runUntil(() -> rows(list).contains("Front door M"));
        assertEquals(List.of("Front door M", "Kitchen window T", "Hall PIR ", "Garage PIR AE", "Garden barrier ", "Bedroom window K"), rows(list));
        PessInAdapter adapter = (PessInAdapter) list.getAdapter();
        android.widget.Filter filter = adapter.getFilter();
        // performFiltering is protected, so it is reached by reflection; calling it directly
        // computes the filter's results without the publishing step.
        java.lang.reflect.Method filtering = filter.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        filtering.invoke(filter, "ga");                                   // the filter's own thread does this
        assertEquals(6, adapter.getCount());                              // the rows shown change only when published

        ((EditText) inputs.findViewById(R.id.txtInputSearch)).setText("ga");
        // Typing into the search box runs the filter through to publishing, so only the two labels
        // containing "ga" remain; the match ignores case, since both labels start with a capital
        // G.
        AppDriver.runUntil(() -> list.getChildCount() == 2);
        assertEquals(List.of("Garage PIR AE", "Garden barrier "), rows(list));

        // Row 0 of the filtered list is Garage PIR, so its detail screen shows the alarm and
        // excluded badges and an unchecked enable toggle.
        list.getChildAt(0).performClick();
        PessInDetailActivity detail = AppDriver.next(inputs, PessInDetailActivity.class);
        ToggleButton enabled = detail.findViewById(R.id.inItemButtonEna);
        AppDriver.runUntil(() -> detail.findViewById(R.id.inItemStatusEscluso).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.inItemStatusAllarme).getVisibility());
        assertFalse(enabled.isChecked());

        // Index 3 is Garage PIR, the fourth row of the unfiltered list.
        CentralStandIn.Input garagePir = central.state.inputs.get(3);
        // The first tap makes the central enable the excluded input, and the second tap excludes
        // it again.
        enabled.performClick();
        AppDriver.runUntil(() -> garagePir.enabled);
        AppDriver.settle();
        enabled.performClick();
        AppDriver.runUntil(() -> !garagePir.enabled);
    }

    @Test
    public void outputsAreListedAndSwitchedOnAndOff() throws Exception {
        PessOutActivity outputs = AppDriver.open(AppDriver.centralMenu(port, AppDriver.MASTER_CODE), R.id.button_out, PessOutActivity.class);
        ListView list = outputs.findViewById(R.id.out_list);
        // Waiting for row 1 to read as checked, not just for three rows, ensures the output states
        // have arrived after the labels.
        AppDriver.runUntil(() -> list.getChildCount() == 3 && toggle(list, 1, R.id.outItemButtonEna).isChecked());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            rows.add(text(list.getChildAt(i), R.id.outItemName) + " " + toggle(list, i, R.id.outItemButtonEna).isChecked());
        assertEquals(List.of("Siren false", "Garden lights true", "Gate false"), rows);   // the RF socket is not read (RF outputs off)

        List<CentralStandIn.Output> out = central.state.outputs;
        // Gate (row 2) is switched on first, then Garden lights (row 1) off; the last assert shows
        // that the second write did not switch Gate back off.
        toggle(list, 2, R.id.outItemButtonEna).performClick();
        AppDriver.runUntil(() -> out.get(2).on);
        AppDriver.settle();
        toggle(list, 1, R.id.outItemButtonEna).performClick();
        AppDriver.runUntil(() -> !out.get(1).on);
        assertTrue(out.get(2).on);
    }

    @Test
    public void lines24hAreListedEnabledAndDisabled() throws Exception {
        PessAlarmActivity lines = AppDriver.open(AppDriver.centralMenu(port, AppDriver.MASTER_CODE), R.id.button_alarm24, PessAlarmActivity.class);
        ListView list = lines.findViewById(R.id.alarm_list);
        // Fire starts enabled and Flood disabled, so waiting for row 0 to be checked means the
        // line states have been read.
        AppDriver.runUntil(() -> list.getChildCount() == 2 && toggle(list, 0, R.id.alarmItemButtonEna).isChecked());
        assertEquals("Fire", text(list.getChildAt(0), R.id.alarmItemName));
        assertEquals("Flood", text(list.getChildAt(1), R.id.alarmItemName));
        assertFalse(toggle(list, 1, R.id.alarmItemButtonEna).isChecked());

        List<CentralStandIn.Line24h> l = central.state.lines24h;
        // Flood is enabled, then Fire is disabled; the last assert shows that disabling Fire left
        // Flood enabled.
        toggle(list, 1, R.id.alarmItemButtonEna).performClick();
        AppDriver.runUntil(() -> l.get(1).enabled);
        AppDriver.settle();
        toggle(list, 0, R.id.alarmItemButtonEna).performClick();
        AppDriver.runUntil(() -> !l.get(0).enabled);
        assertTrue(l.get(1).enabled);
    }

    @Test
    public void anomaliesAreListedFromTheCentralStatus() throws Exception {
        // Set before the screen opens, and in an order that differs from the one the screen shows.
        central.state.anomalies = new ArrayList<>(List.of("overload", "pow", "tamper", "sirFuse", "dateTime"));
        PessAnomActivity anomalies = AppDriver.open(AppDriver.centralMenu(port, AppDriver.MASTER_CODE), R.id.button_anom, PessAnomActivity.class);
        ListView list = anomalies.findViewById(R.id.anom_list);
        AppDriver.runUntil(() -> list.getChildCount() == 5);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) shown.add(text(list.getChildAt(i), R.id.anomItemName));
        List<String> expected = new ArrayList<>();
        // overload is listed first at the central but comes last on screen, so the screen puts
        // anomalies in its own fixed order rather than the central's.
        for (int id : new int[]{R.string.anom_pow, R.string.anom_tamper, R.string.anom_sir_fuse, R.string.anom_datetime, R.string.anom_overload})
            expected.add(anomalies.getString(id));
        assertEquals(expected, shown);
    }

    /**
     * Taking the toast count before the tap lets the wait notice a new toast even when its text
     * repeats the previous one, as the two "command executed" toasts below do.
     */
    private static void tapAndWaitForToast(ToggleButton program, String toast) {
        int before = ShadowToast.shownToastCount();
        program.performClick();
        AppDriver.runUntil(() -> ShadowToast.shownToastCount() > before);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void programsRunAndAbortWithTheCentralsThreeAnswers() throws Exception {
        PessProgramActivity programs = AppDriver.open(AppDriver.centralMenu(port, AppDriver.MASTER_CODE), R.id.button_program, PessProgramActivity.class);
        ListView list = programs.findViewById(R.id.program_list);
        AppDriver.runUntil(() -> list.getChildCount() == 3);
        assertEquals("Night", text(list.getChildAt(0), R.id.programItemName));
        assertEquals("Service", text(list.getChildAt(2), R.id.programItemName));

        // Tapping Night (row 0) makes the central report program 0 as running.
        tapAndWaitForToast(toggle(list, 0, R.id.programItemButtonExecute), programs.getString(R.string.command_executed));
        assertEquals(0, central.state.runningProgram);
        // Waits for the poll to show Night checked and Holiday's toggle disabled.
        AppDriver.runUntil(() -> toggle(list, 0, R.id.programItemButtonExecute).isChecked()
                && !toggle(list, 1, R.id.programItemButtonExecute).isEnabled());     // one program at a time
        // A second tap on the running program aborts it, which the central records as -1.
        tapAndWaitForToast(toggle(list, 0, R.id.programItemButtonExecute), programs.getString(R.string.command_executed));
        assertEquals(-1, central.state.runningProgram);

        central.state.codes.get(0).programs.remove(Integer.valueOf(1));     // the central no longer lets this code run it
        // With no program running the toggles are enabled again, so the tap reaches the central,
        // which answers "not enabled".
        AppDriver.runUntil(() -> toggle(list, 1, R.id.programItemButtonExecute).isEnabled());
        tapAndWaitForToast(toggle(list, 1, R.id.programItemButtonExecute), programs.getString(R.string.command_not_enabled));

        // A program started on the central's side shows up through the poll as a checked toggle;
        // the tap is answered "not abortable" and the program keeps running.
        central.state.runningProgram = 2;
        AppDriver.runUntil(() -> toggle(list, 2, R.id.programItemButtonExecute).isChecked());
        tapAndWaitForToast(toggle(list, 2, R.id.programItemButtonExecute), programs.getString(R.string.program_not_abortable));
        assertEquals(2, central.state.runningProgram);
    }

    @Test
    public void eventLogShowsTheFirstPageAndTheNextAtTheEndOfTheList() throws Exception {
        PessLogActivity log = AppDriver.open(AppDriver.centralMenu(port, AppDriver.MASTER_CODE), R.id.button_log, PessLogActivity.class);
        ListView list = log.findViewById(R.id.log_list);
        // The first page holds 20 events, and the loading footer is gone once they are in.
        AppDriver.runUntil(() -> list.getCount() == 20 && list.getFooterViewsCount() == 0);
        View first = list.getChildAt(0);
        assertEquals("14/03/24 19:02|DISARM|Area Ground floor  User Master",
                text(first, R.id.logItemDate) + "|" + text(first, R.id.logItemName) + "|" + text(first, R.id.logItemDesc));

        // Selecting the page's last row brings the footer back while the next page is fetched.
        list.setSelection(19);
        AppDriver.runUntil(() -> list.getFooterViewsCount() == 1);
        // Once a footer is added, the ListView wraps the log adapter in a HeaderViewListAdapter,
        // so the adapter is unwrapped before it is read.
        PessLogAdapter adapter = (PessLogAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // m_nEventLogIndex is private; the loop below reads it every 5 ms for up to 4000 rounds,
        // about 20 s, until it reaches 40.
        java.lang.reflect.Field index = PessLogAdapter.class.getDeclaredField("m_nEventLogIndex");
        index.setAccessible(true);
        for (int i = 0; i < 4000 && index.getInt(adapter) < 40; i++) Thread.sleep(5);   // the loader's last request is answered,
        Thread.sleep(100);                                                 // and its batch handed to the main looper, not run yet
        assertEquals(20, adapter.getCount());                             // the count changes together with the notification
        // The second page adds 5 events, 25 in all, and the footer is removed.
        AppDriver.runUntil(() -> list.getCount() == 25 && list.getFooterViewsCount() == 0);
        list.setSelection(24);
        // Scrolling to position 24 lays out the last entry of the second page as the final child.
        AppDriver.runUntil(() -> list.getLastVisiblePosition() == 24);
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("07/03/24 08:00|SYSTEM", text(last, R.id.logItemDate) + "|" + text(last, R.id.logItemName));
    }
}
