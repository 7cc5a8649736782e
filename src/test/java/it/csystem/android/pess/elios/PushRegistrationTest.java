/*
 * Checks that cloud profiles are registered with, and removed from, the push server under the
 * current token: when they are added, edited, deleted or used to log in, when a profile moves to
 * another server, and when a new token arrives. Two push servers started here record registrations
 * per token as strings built by registration(), and awaitRegistered idles until the main one holds
 * exactly the expected set for token T1. The last test checks on a plain HttpServer how
 * PessRestClient sends a POST that has parameters.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.csystem.android.pess.elios.push.PessFcmListenerService;
import it.csystem.android.pess.elios.push.PessRegistrationIntentService;
import it.csystem.android.pess.elios.push.PessRequestMethod;
import it.csystem.android.pess.elios.push.PessRestClient;
import standin.CentralStandIn;
import standin.PushStandIn;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PushStandIn push = new PushStandIn();
    /**
     * Runs on a second host so that moves between servers can be told apart.
     */
    private final PushStandIn otherServer = new PushStandIn();

    @Before
    public void startPush() throws Exception {
        // Both servers share port 80 and differ only by host.
        push.start(80);
        otherServer.start("127.0.0.2", 80);
    }

    @After
    public void stop() {
        push.stop();
        otherServer.stop();
    }

    /** What the push server keeps for one profile: central ID, user, password hash. */
    private static String registration(ProfileList.Profile profile) {
        return profile.getCloudCentralID() + "/" + profile.getCloudUserName() + "/" + PessRegistrationIntentService.bytesToHex(profile.getCloudPasswordHash());
    }

    private void awaitRegistered(String... expected) {
        // The T1 key stays present, so with no arguments this waits for an empty set rather than
        // for the key to vanish; set equality ignores order.
        Map<String, Set<String>> registered = Collections.singletonMap("T1", new LinkedHashSet<>(Arrays.asList(expected)));
        AppDriver.idleUntil(() -> {
            // Read while holding push's monitor, so each check sees a consistent map.
            synchronized (push) {
                return registered.equals(push.registrations);
            }
        });
    }

    /** The type dialog (cloud stays chosen), then the cloud profile dialog with these values. */
    private static void fillCloudDialogs(String name, String user) {
        // The type dialog is the latest one whether it came from the add menu or from the edit
        // item.
        Dialog type = ShadowDialog.getLatestDialog();
        ((RadioButton) type.findViewById(R.id.profile_type_cloud)).setChecked(true);
        type.findViewById(R.id.profileTypeButtonOk).performClick();
        Dialog cloud = ShadowDialog.getLatestDialog();
        ((EditText) cloud.findViewById(R.id.profileEditName)).setText(name);
        ((EditText) cloud.findViewById(R.id.profileEditCloudUserName)).setText(user);
        ((EditText) cloud.findViewById(R.id.profileEditCloudPassword)).setText("demo1234");
        ((EditText) cloud.findViewById(R.id.profileEditCentralID)).setText("CENTRAL0001");
        ((EditText) cloud.findViewById(R.id.profileEditCloudServerHost)).setText("127.0.0.1");
        ((EditText) cloud.findViewById(R.id.profileEditCloudServerPort)).setText("6000");
        cloud.findViewById(R.id.profileCloudEditButtonOk).performClick();
    }

    private static void useToken() {
        // Loading first means the save that follows starts from the stored values, with only the
        // token changed.
        VarStorage.load(RuntimeEnvironment.getApplication());
        VarStorage.CurrentToken = "T1";
        VarStorage.save(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addingEditingAndDeletingACloudProfileRegistersAndUnregistersIt() {
        useToken();
        PessProfileActivity profiles = Robolectric.buildActivity(PessProfileActivity.class).setup().get();

        shadowOf(profiles).clickMenuItem(R.id.action_add);
        fillCloudDialogs("Cloud", "demo");
        awaitRegistered(registration(VarStorage.profileList.getItem(0)));

        AppDriver.contextMenu(profiles, 0, 0);
        fillCloudDialogs("Cloud", "office");
        // The edit changed the user, so the old registration must be gone and only the new one
        // kept.
        awaitRegistered(registration(VarStorage.profileList.getItem(0)));

        AppDriver.contextMenu(profiles, 0, 1);
        // Deleting leaves T1 with no registrations.
        awaitRegistered();
    }

    @Test
    public void connectingWithACloudProfileRegistersIt() throws Exception {
        CentralStandIn central = AppDriver.central();
        try {
            ProfileList.Profile cloud = AppDriver.addCloudProfile("Cloud", central.start(0));
            useToken();
            // The login alone registers the profile; nothing went through the dialogs.
            AppDriver.login(0, AppDriver.MASTER_CODE);
            awaitRegistered(registration(cloud));
        } finally {
            // Runs even on failure, so the connection and the central do not carry into the next
            // test.
            TcpWorker.getInstance().disconnect();
            central.stop();
        }
    }

    @Test
    public void profileMovedToAnotherServerLeavesTheOldOneAndJoinsTheNewOne() {
        ProfileList.Profile old = AppDriver.addCloudProfile("Cloud", 6000);
        // The copy differs only in its server host, so RegisterPush must move the registration
        // from otherServer to push.
        old.setCloudServerHost("127.0.0.2");
        ProfileList.Profile moved = old.getCopy();
        moved.setCloudServerHost("localhost");
        otherServer.registrations.put("T1", new LinkedHashSet<>(Collections.singleton(registration(old))));
        useToken();
        PessRegistrationIntentService.RegisterPush(old, moved, false);
        // Checked with no waiting, so RegisterPush has finished both requests when it returns; the
        // old server keeps the token with an empty set.
        assertEquals(Collections.singletonMap("T1", Collections.emptySet()), otherServer.registrations);
        assertEquals(Collections.singletonMap("T1", Collections.singleton(registration(moved))), push.registrations);
    }

    @Test
    public void newTokenRegistersTheCloudProfilesByServerAndUnregistersServersNoLongerUsed() throws Exception {
        // The direct profile must not be registered; Home and Office differ only by user and share
        // one server.
        AppDriver.addDirectProfile("Lan", 6000);
        ProfileList.Profile home = AppDriver.addCloudProfile("Home", 6000);
        ProfileList.Profile office = AppDriver.addCloudProfile("Office", 6000);
        office.setCloudUserName("office");
        // Both servers are listed as removed, but one is still used by the cloud profiles: it
        // receives the registrations while the other is unregistered.
        VarStorage.removedServerList.addItem("localhost");
        VarStorage.removedServerList.addItem("127.0.0.2");
        VarStorage.CurrentToken = "T0";
        VarStorage.save(app);
        // otherServer still holds Home under the old token T0.
        otherServer.registrations.put("T0", new LinkedHashSet<>(Collections.singleton(registration(home))));
        // a new process, where no screen has loaded VarStorage
        VarStorage.initialized = false;
        VarStorage.profileList = null;

        PessFcmListenerService fcm = Robolectric.buildService(PessFcmListenerService.class).create().get();
        // The new token starts the registration service, whose intent is taken from the shadow and
        // run by hand.
        fcm.onNewToken("T1");
        Intent started = shadowOf(fcm).getNextStartedService();
        Robolectric.buildService(PessRegistrationIntentService.class, started).create().startCommand(0, 1);
        // The preference appears once the service has sent the token, marking the end of its work.
        AppDriver.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("sentTokenToServer"));

        assertEquals(Collections.singletonMap("T1", new LinkedHashSet<>(Arrays.asList(registration(home), registration(office)))), push.registrations);
        // The T0 entry is gone, replaced by T1 with nothing registered.
        assertEquals(Collections.singletonMap("T1", Collections.emptySet()), otherServer.registrations);
    }

    @Test
    public void aPostWithParametersOnlyGoesOutAsAPost() throws Exception {
        List<String> methods = new ArrayList<>();
        // Port 0 lets the system pick a free port; the handler records each request's method and
        // URI and answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            methods.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            PessRestClient client = new PessRestClient("http://127.0.0.1:" + server.getAddress().getPort() + "/SendNotificationMessage");
            client.AddParam("sMessage", "Alarm");
            client.Execute(PessRequestMethod.POST);
            assertEquals(200, client.getResponseCode());
            // The parameter travels in the query string while the method stays POST.
            assertEquals(Collections.singletonList("POST /SendNotificationMessage?sMessage=Alarm"), methods);
        } finally {
            server.stop(0);
        }
    }
}
