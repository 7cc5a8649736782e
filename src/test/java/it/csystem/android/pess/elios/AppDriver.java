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

    static final String MASTER_CODE = "001234";

    private AppDriver() {
    }

    /** Lets the main looper and the app's threads run until the condition holds (20 s at most). */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A central stand-in over a copy of stubs/central.json. */
    static CentralStandIn central() throws Exception {
        Path state = Files.createTempFile("central", ".json");
        Files.copy(Paths.get("stubs/central.json"), state, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new CentralStandIn(state);
    }

    /** Stores a direct profile that reaches the central on its LAN and WAN address. */
    static ProfileList.Profile addDirectProfile(String name, int port) {
        VarStorage.load(RuntimeEnvironment.getApplication());
        ProfileList.Profile profile = VarStorage.profileList.new Profile();
        profile.setName(name);
        profile.setProfileType(ProfileList.Profile.PROFILE_TYPE_DIRECT);
        profile.setLanAddrHost("127.0.0.1");
        profile.setLanAddrPort(port);
        profile.setWanAddrHost("127.0.0.1");
        profile.setWanAddrPort(port);
        VarStorage.profileList.addItem(profile);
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
        GvStandIn gv = new GvStandIn(state, Paths.get("src/main/res/raw/pessgv"), context.getString(R.string.server_keystore_type),
                context.getString(R.string.server_keystore_password).toCharArray());
        gv.start(context.getResources().getInteger(R.integer.gv_port), context.getResources().getInteger(R.integer.sm_port));
        return gv;
    }

    /**
     * Android creates the manifest's content providers when the process starts (ProcessLifecycleOwner
     * among them); Robolectric leaves that to the test.
     */
    static void installProviders() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class), provider.authority);
    }

    /** Opens the profile screen, taps the profile at position and types the code in its dialog. */
    static ActivityController<PessProfileActivity> login(int position, String code) throws Exception {
        installProviders();
        ActivityController<PessProfileActivity> controller = Robolectric.buildActivity(PessProfileActivity.class).setup();
        PessProfileActivity activity = controller.get();
        android.widget.ListView list = activity.findViewById(R.id.profile_list);
        shadowOf(list).performItemClick(position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return controller;
    }

    /** Waits for the activity to start the next one, and builds it from that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        idleUntil(() -> {
            Intent started = shadowOf(from).peekNextStartedActivity();
            return started != null && type.getName().equals(started.getComponent().getClassName());
        });
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
