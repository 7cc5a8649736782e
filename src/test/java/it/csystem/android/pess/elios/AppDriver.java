/*
 * Helpers that tests call to act as a user would, all running on Robolectric's single main looper.
 * Profiles are written to VarStorage, the launch screen is built, and a profile row is tapped with
 * a code typed into the row's dialog. Tests then wait for the next screen that starts. The waits
 * run the main looper's tasks and briefly sleep the test thread, so the app's network threads and
 * delayed posts can make progress. A full login therefore runs in a fixed order: the profile is
 * stored, providers are installed, the profile screen is built, the row is tapped, and the menu is
 * awaited.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.CentralStandIn;
import standin.GvStandIn;

/**
 * Drives the app as a user would, against the stand-ins: profiles, the login through the profile
 * screen, and waits that let the app's threads and the main looper run.
 */
final class AppDriver {

    /**
     * The code typed at login by videoLogin and by tests that call centralMenu with it.
     */
    static final String MASTER_CODE = "001234";

    private AppDriver() {
    }

    /** Lets the main looper and the app's threads run until the condition holds (20 s at most). */
    static void idleUntil(BooleanSupplier condition) {
        // Deadline of 20 s; once it passes, the assertTrue fails the test instead of looping
        // forever.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only the tasks already due on the main looper, and the sleep below gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs once more after the condition holds, so tasks posted by the change that satisfied
        // it are drained too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A central stand-in over a copy of stubs/central.json. */
    static CentralStandIn central() throws Exception {
        // Each call gets its own temporary copy, so every test starts from the same content of
        // stubs/central.json.
        Path state = Files.createTempFile("central", ".json");
        // createTempFile has already created the target file, so without REPLACE_EXISTING the copy
        // would throw FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/central.json"), state, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new CentralStandIn(state);
    }

    /** Stores a direct profile that reaches the central on its LAN and WAN address. */
    static ProfileList.Profile addDirectProfile(String name, int port) {
        // Reloads the stored list first, so the new profile is added alongside the profiles
        // already saved.
        VarStorage.load(RuntimeEnvironment.getApplication());
        // Profile is an inner class of ProfileList, so it has to be created through the list
        // instance.
        ProfileList.Profile profile = VarStorage.profileList.new Profile();
        profile.setName(name);
        profile.setProfileType(ProfileList.Profile.PROFILE_TYPE_DIRECT);
        // LAN and WAN both point to the same local port, so either address the app tries reaches
        // the same server.
        profile.setLanAddrHost("127.0.0.1");
        profile.setLanAddrPort(port);
        profile.setWanAddrHost("127.0.0.1");
        profile.setWanAddrPort(port);
        VarStorage.profileList.addItem(profile);
        // Saves the list, so the profile screen finds the profile when it reads from storage.
        VarStorage.save(RuntimeEnvironment.getApplication());
        return profile;
    }

    /** Stores a cloud profile whose cloud server is the central stand-in on localhost. */
    static ProfileList.Profile addCloudProfile(String name, int port) {
        VarStorage.load(RuntimeEnvironment.getApplication());
        ProfileList.Profile profile = VarStorage.profileList.new Profile();
        profile.setName(name);
        profile.setProfileType(ProfileList.Profile.PROFILE_TYPE_CLOUD);
        profile.setCloudCentralID("CENTRAL0001");
        profile.setCloudUserName("demo");
        profile.setCloudPassword("demo1234");
        profile.setCloudServerHost("localhost");
        profile.setCloudServerPort(port);
        VarStorage.profileList.addItem(profile);
        VarStorage.save(RuntimeEnvironment.getApplication());
        return profile;
    }

    /** The video stand-in on the gateway and stream ports that the app's resources name. */
    static GvStandIn gateway() throws Exception {
        Path state = Files.createTempFile("gv", ".json");
        Files.copy(Paths.get("stubs/gv.json"), state, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Uses the raw pessgv resource folder together with the keystore type and password that
        // the app itself reads from its string resources.
        GvStandIn gv = new GvStandIn(state, Paths.get("src/main/res/raw/pessgv"), context.getString(R.string.server_keystore_type),
                context.getString(R.string.server_keystore_password).toCharArray());
        // Listens on the two ports named by the integer resources gv_port and sm_port, which are
        // the same values the app reads.
        gv.start(context.getResources().getInteger(R.integer.gv_port), context.getResources().getInteger(R.integer.sm_port));
        return gv;
    }

    /**
     * Android creates the manifest's content providers when the process starts (ProcessLifecycleOwner
     * among them); Robolectric leaves that to the test.
     */
    static void installProviders() throws Exception {
        // Robolectric keeps the statics of one test for the next: androidx's lifecycle dispatcher,
        // set up once per process, is set up again for this test's application.
        java.lang.reflect.Field started = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        // The field is private and static, so reflection must open it before it can be read
        // through get(null).
        started.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) started.get(null)).set(false);
        // Clearing the flag before the providers are installed lets the lifecycle provider's
        // initialisation run again for this test's application.
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Asks the package manager for the providers declared for this package and creates and
        // registers each one under its authority, as process start would.
        for (android.content.pm.ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class), provider.authority);
    }

    /** Opens the profile screen, taps the profile at position and types the code in its dialog. */
    static ActivityController<PessProfileActivity> login(int position, String code) throws Exception {
        // Providers must exist before the first activity is created, because lifecycle observers
        // depend on them.
        installProviders();
        // setup drives the activity through create, start and resume, so the profile list is laid
        // out before the tap.
        ActivityController<PessProfileActivity> controller = Robolectric.buildActivity(PessProfileActivity.class).setup();
        PessProfileActivity activity = controller.get();
        android.widget.ListView list = activity.findViewById(R.id.profile_list);
        // Position counts the list's rows as shown, so callers pass 0 for the first stored
        // profile.
        shadowOf(list).performItemClick(position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns the controller rather than the activity, so callers can still pause, stop or
        // destroy the screen.
        return controller;
    }

    /** Waits for the activity to start the next one, and builds it from that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // peekNextStartedActivity leaves the intent queued and checks only the head of the queue;
        // an earlier intent for another screen at the head makes this wait time out.
        idleUntil(() -> {
            Intent started = shadowOf(from).peekNextStartedActivity();
            return started != null && type.getName().equals(started.getComponent().getClassName());
        });
        // Building the activity from the started intent carries over the extras the app put in it;
        // getNextStartedActivity also removes the intent from the queue.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The gateway's commands manager that the cloud login creates. */
    static it.csystem.android.pess.pessVideoverifica.GVCommandsManager gvManager() {
        // Looks the manager up by the name in the string resource; the result stays null until the
        // login has created one, which is why videoLogin checks for null first.
        return (it.csystem.android.pess.pessVideoverifica.GVCommandsManager) it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory
                .getInstance(RuntimeEnvironment.getApplication().getString(R.string.gv_commands_manager_name));
    }

    /** Logs in with a cloud profile on the central stand-in and waits for the gateway login. */
    static PessMenuActivity videoLogin(int centralPort) throws Exception {
        addCloudProfile("Cloud", centralPort);
        // Position 0 assumes the cloud profile just added is the first row of the profile list.
        PessMenuActivity menu = next(login(0, MASTER_CODE).get(), PessMenuActivity.class);
        idleUntil(() -> gvManager() != null && gvManager().isLoggedIn());
        return menu;
    }

    /**
     * Like idleUntil, but the main looper's clock follows real time, so delayed posts (the screens'
     * polls, which also keep the TCP session alive) run as on a device.
     */
    static void runUntil(BooleanSupplier condition) {
        // Allows 30 s here, compared with 20 s in idleUntil, because the waits cover several poll
        // cycles.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the looper's clock by 10 ms while the sleep lets 10 ms of real time
            // pass, so posts delayed by N ms run after about N ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Drains whatever became due between the last check and the moment the condition held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in with the code on a direct profile and waits on the menu until the structure is read. */
    static PessMenuActivity centralMenu(int centralPort, String code) throws Exception {
        addDirectProfile("Home", centralPort);
        // Position 0 assumes the direct profile just added is the first row of the profile list.
        PessMenuActivity menu = next(login(0, code).get(), PessMenuActivity.class);
        // Assumes the menu shows a dialog while it reads the structure; waiting here with runUntil
        // lets the polls run until that dialog has been dismissed.
        runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return menu;
    }

    /** Taps the menu button and builds the screen it starts. */
    static <T extends Activity> T open(Activity menu, int button, Class<T> type) {
        menu.findViewById(button).performClick();
        return next(menu, type);
    }

    /**
     * Lets the app run through its next 2-second poll: a state read sent before a write has landed
     * and a read after it has redrawn the screen (each write carries the whole state the app holds).
     */
    static void settle() {
        // 2.5 s covers one full 2-second poll, plus 500 ms of margin for the reply to be drawn.
        long end = System.currentTimeMillis() + 2500;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /** Starts the profile screen as at process start (also in the second test of a class). */
    static ActivityController<PessProfileActivity> profiles() throws Exception {
        // Providers are installed again because the statics of an earlier test in the same class
        // would otherwise be left over.
        installProviders();
        return Robolectric.buildActivity(PessProfileActivity.class).setup();
    }

    /** Leaves the profile screen as Android does (pause saves), and starts it again. */
    static ActivityController<PessProfileActivity> restart(ActivityController<PessProfileActivity> screen) {
        // The order pause, stop, destroy matches the way Android leaves a screen, so the save done
        // on pause happens before the new screen reads the storage.
        screen.pause().stop().destroy();
        return Robolectric.buildActivity(PessProfileActivity.class).setup();
    }

    /** The profile screen's rows as shown: "name | description". */
    static java.util.List<String> rows(Activity profiles) {
        // Idles first, so adapter changes that are still posted are laid out before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = profiles.findViewById(R.id.profile_list);
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Reads only the rows laid out as ListView children, which are the rows on screen, not
        // every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.profileItemName)).getText() + " | "
                    + ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.profileItemDesc)).getText());
        return rows;
    }

    /** Long-presses the profile row and picks an item of its context menu (0 edit, 1 delete). */
    static void contextMenu(Activity profiles, int position, int item) {
        android.widget.ListView list = profiles.findViewById(R.id.profile_list);
        // A long click on a row shows the row's menu as an AlertDialog, which is then read back as
        // the latest dialog.
        list.getChildAt(position).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // Idles so the handler of the chosen item runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After the video login, opens the camera list from the menu's video button and waits for its rows. */
    static PessVideoActivity openCameras(int centralPort) throws Exception {
        PessMenuActivity menu = videoLogin(centralPort);
        menu.findViewById(R.id.btnVideo).performClick();
        PessVideoActivity cameras = next(menu, PessVideoActivity.class);
        // The camera rows arrive asynchronously, so the wait ends only when row 0 has been laid
        // out.
        idleUntil(() -> cameraRow(cameras, 0) != null);
        return cameras;
    }

    /** The camera list's row at position, once laid out (null before). */
    static android.view.View cameraRow(PessVideoActivity cameras, int position) {
        androidx.recyclerview.widget.RecyclerView list = cameras.findViewById(R.id.camera_recycler_view);
        // Returns null both before the list is inflated and before the layout manager has placed
        // the row at that position.
        return list == null ? null : list.getLayoutManager().findViewByPosition(position);
    }

    /** From the menu, opens the inputs screen and the detail of the input with this label. */
    static PessInDetailActivity inputDetail(PessMenuActivity menu, String label) {
        PessInActivity inputs = open(menu, R.id.button_in, PessInActivity.class);
        android.widget.ListView list = inputs.findViewById(R.id.in_list);
        // Waits until the input list's rows have been laid out before comparing labels.
        idleUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (label.equals(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.inItemName)).getText().toString().trim()))
                list.getChildAt(i).performClick();
        return next(inputs, PessInDetailActivity.class);
    }
}
