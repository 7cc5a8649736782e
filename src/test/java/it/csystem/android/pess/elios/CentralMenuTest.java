/*
 * Checks the main menu against the central: the structure read at login and on refresh, the check
 * of the central's model, the polled status icons and anomaly count, the long-press arm and
 * disarm, and the return to the profiles when the link is lost. The tests change `central.state`
 * and wait for the next poll to show the change. They read what the app stored through the current
 * profile's CenState, or what the screen shows.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import standin.CentralStandIn;

public class CentralMenuTest extends WithCentral {
    /**
     * CenState is reached through the current profile, so it holds data only after a login has set
     * that profile.
     */
    private static CenState cen() {
        return VarStorage.profileList.getCurrentProfile().getCenState();
    }

    private static List<String> labels(int n, IntFunction<String> label) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(label.apply(i).trim());       // labels keep the central's zero padding
        return l;
    }

    @Test
    public void structureIsReadAtLoginAndAgainFromTheRefreshItem() throws Exception {
        PessMenuActivity menu = AppDriver.centralMenu(port, AppDriver.MASTER_CODE);
        CenState cen = cen();
        assertEquals(List.of("Ground floor", "Bedrooms", "Garage", "Garden"), labels(cen.getAreaCnt(), i -> cen.getArea(i).cfgLabel));
        List<String> inputs = new ArrayList<>();
        // Only inputs with manageFlg set are compared; any input without it is left out.
        for (int i = 0; i < cen.getInCnt(); i++) if (cen.getIn(i).manageFlg) inputs.add(cen.getIn(i).cfgLabel.trim());
        assertEquals(List.of("Front door", "Kitchen window", "Hall PIR", "Garage PIR", "Garden barrier", "Bedroom window"), inputs);
        assertEquals(List.of("Siren", "Garden lights", "Gate"), labels(cen.getOutCnt(), i -> cen.getOut(i).cfgLabel));
        assertEquals(List.of("Fire", "Flood"), labels(cen.getAlarmCnt(), i -> cen.getAlarm(i).cfgLabel));
        assertEquals(List.of("Night", "Holiday", "Service"), labels(cen.getProgramCnt(), i -> cen.getProgram(i).cfgLabel));
        assertEquals(0, cen.getFuncCnt());                                 // the Sophie has no functions

        // Area 0 is renamed and Service is dropped at the central, then the menu's refresh item is
        // used; the latest dialog being hidden marks the end of the read.
        central.state.areas.get(0).label = "Hall";
        central.state.programs.remove(2);
        shadowOf(menu).clickMenuItem(R.id.action_structure_refresh);
        AppDriver.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Hall", cen.getArea(0).cfgLabel.trim());
        assertEquals(List.of("Night", "Holiday"), labels(cen.getProgramCnt(), i -> cen.getProgram(i).cfgLabel));
    }

    @Test
    public void anotherCentralModelIsNotSupported() throws Exception {
        // The central reports another model; the menu finishes and shows the "not supported"
        // toast.
        central.state.centralType = 80;
        AppDriver.addDirectProfile("Home", port);
        PessMenuActivity menu = AppDriver.next(AppDriver.login(0, AppDriver.MASTER_CODE).get(), PessMenuActivity.class);
        AppDriver.runUntil(menu::isFinishing);
        assertEquals(menu.getString(R.string.warning_central_model_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePollStartsAgainWhenTheMenuIsLeftDuringTheFirstStructureRead() throws Exception {
        AppDriver.addDirectProfile("Home", port);
        PessProfileActivity profiles = AppDriver.login(0, AppDriver.MASTER_CODE).get();
        // Waits for the profile screen to start the menu, then builds the menu from that intent
        // here so that it can be paused and resumed during its first read.
        AppDriver.idleUntil(() -> shadowOf(profiles).peekNextStartedActivity() != null);
        PessMenuActivity menu = Robolectric.buildActivity(PessMenuActivity.class, shadowOf(profiles).getNextStartedActivity())
                .setup().pause().resume().get();                          // the read is cancelled, then started again
        TextView anomalies = menu.findViewById(R.id.text_anom2);
        // An anomaly count of 1 appearing after the resume shows the poll running again.
        AppDriver.runUntil(() -> "1".equals(anomalies.getText().toString()));
    }

    @Test
    public void aShrunkLabelGetsItsSizeBackWithAShorterText() {
        // Sizes are in pixels, so 40 compares directly with getTextSize; resizeText(30, 10)
        // shrinks the text, and a shorter text must bring the 40 px back.
        SizeAdjustingTextView label = new SizeAdjustingTextView(RuntimeEnvironment.getApplication());
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 40);
        label.setText("Inputs and outputs");
        label.resizeText(30, 10);
        assertTrue(label.getTextSize() < 40);
        label.setText("In");
        assertEquals(40, label.getTextSize(), 0.01);
    }

    private static int icon(Activity a, int button) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so each icon is
        // compared by its resource id.
        return shadowOf(((ImageView) a.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusIconsAndAnomalyCountFollowThePolledState() throws Exception {
        PessMenuActivity menu = AppDriver.centralMenu(port, AppDriver.MASTER_CODE);
        TextView anomalies = menu.findViewById(R.id.text_anom2);
        // An anomaly count of 1 marks the first poll; the icons below show the starting state.
        AppDriver.runUntil(() -> "1".equals(anomalies.getText().toString()));
        assertEquals(R.drawable.ic_menu_aree_on_parziale_1, icon(menu, R.id.button_area));
        assertEquals(R.drawable.ic_menu_ingressi_on, icon(menu, R.id.button_in));
        assertEquals(R.drawable.ic_menu_uscite_on, icon(menu, R.id.button_out));
        assertEquals(R.drawable.ic_menu_allarmi24_on, icon(menu, R.id.button_alarm24));
        assertEquals(R.drawable.ic_menu_programmi_off, icon(menu, R.id.button_program));
        assertEquals(R.drawable.ic_menu_anomalie_on, icon(menu, R.id.button_anom));

        // Changes everything the icons follow at once: three anomalies, all areas disarmed with
        // surveillance on, no input memory, all outputs off, Flood enabled and Night running.
        CentralStandIn.State s = central.state;
        s.anomalies = new ArrayList<>(List.of("pow", "bat", "rf"));
        for (CentralStandIn.Area a : s.areas) a.armed = false;
        s.surveillance = true;
        for (CentralStandIn.Input in : s.inputs) in.memory = false;
        for (CentralStandIn.Output o : s.outputs) o.on = false;
        s.lines24h.get(1).enabled = true;
        s.runningProgram = 0;
        // Waits until the count and these three icons all show the new state before the area and
        // program icons are checked.
        AppDriver.runUntil(() -> "3".equals(anomalies.getText().toString()) && icon(menu, R.id.button_in) == R.drawable.ic_menu_ingressi_off
                && icon(menu, R.id.button_out) == R.drawable.ic_menu_uscite_off && icon(menu, R.id.button_alarm24) == R.drawable.ic_menu_allarmi24_off);
        assertEquals(R.drawable.ic_menu_aree_srv, icon(menu, R.id.button_area));
        assertEquals(R.drawable.ic_menu_programmi_on, icon(menu, R.id.button_program));

        // An empty anomaly list must hide the count, and surveillance off must turn the area icon
        // off.
        s.anomalies = new ArrayList<>();
        s.surveillance = false;
        AppDriver.runUntil(() -> anomalies.getVisibility() != android.view.View.VISIBLE);
        assertEquals(R.drawable.ic_menu_anomalie_off, icon(menu, R.id.button_anom));
        assertEquals(R.drawable.ic_menu_aree_off, icon(menu, R.id.button_area));
    }

    @Test
    public void longPressOnAreasDisarmsAllThenArmsAll() throws Exception {
        PessMenuActivity menu = AppDriver.centralMenu(port, AppDriver.MASTER_CODE);
        // Waits until area 1's enaFlg is set in CenState, so the first long press starts from a
        // known state and disarms every area.
        AppDriver.runUntil(() -> cen().getArea(1).enaFlg);
        menu.findViewById(R.id.button_area).performLongClick();
        AppDriver.runUntil(() -> !central.state.areas.get(1).armed);
        assertEquals(menu.getString(R.string.disinserimento), ShadowToast.getTextOfLatestToast());
        AppDriver.settle();

        // With all areas disarmed, the second long press arms them all.
        menu.findViewById(R.id.button_area).performLongClick();
        AppDriver.runUntil(() -> central.state.areas.get(0).armed);
        assertEquals(menu.getString(R.string.inserimento), ShadowToast.getTextOfLatestToast());
        List<Boolean> armed = new ArrayList<>();
        for (CentralStandIn.Area a : central.state.areas) armed.add(a.armed);
        assertEquals(List.of(true, true, false, true), armed);     // area 2 is not ready
    }

    @Test
    public void everyScreenGoesBackToTheProfilesWhenTheSessionIsLost() throws Exception {
        PessMenuActivity menu = AppDriver.centralMenu(port, AppDriver.MASTER_CODE);
        List<Activity> screens = new ArrayList<>(List.of(menu,
                AppDriver.open(menu, R.id.button_area, PessAreaActivity.class),
                AppDriver.open(menu, R.id.button_in, PessInActivity.class),
                AppDriver.open(menu, R.id.button_out, PessOutActivity.class),
                AppDriver.open(menu, R.id.button_alarm24, PessAlarmActivity.class),
                AppDriver.open(menu, R.id.button_anom, PessAnomActivity.class),
                AppDriver.open(menu, R.id.button_program, PessProgramActivity.class),
                AppDriver.open(menu, R.id.button_log, PessLogActivity.class)));
        // The input detail screen is built directly, with input "0" in its intent.
        screens.add(Robolectric.buildActivity(PessInDetailActivity.class,
                new Intent().putExtra(PessInAdapter.EXTRA_MESSAGE, "0")).setup().get());
        // Stopping the central ends the session under every open screen at once.
        central.stop();
        for (Activity screen : screens) {
            AppDriver.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent back = shadowOf(screen).getNextStartedActivity();
            // The screen's simple name is the failure message; every screen must start the profile
            // screen with exactly FLAG_ACTIVITY_CLEAR_TOP.
            assertEquals(screen.getClass().getSimpleName(), PessProfileActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        }
        assertFalse(TcpWorker.getInstance().isAuth());
    }
}
