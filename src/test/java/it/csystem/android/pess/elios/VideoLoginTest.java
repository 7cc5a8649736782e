/*
 * Drives the menu's video button through the gateway's life: with no gateway, a tap only shows a
 * toast. Once the gateway answers and the manager logs in, a tap starts PessVideoActivity. After
 * the gateway stops and comes back with another id, the manager logs in again and the camera list
 * fills. Each phase waits on the manager's state through AppDriver.idleUntil. Before each wait,
 * the main looper is moved 15 s ahead so that the retry falls due. The gateway is started inside
 * the test and kept in a field, so the After method can stop it whichever phase fails.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import it.csystem.android.pess.pessVideoverifica.PessConnectionFactory;
import it.csystem.android.pess.pessVideoverifica.PessConnectionNotFoundException;
import standin.GvStandIn;

@Config(qualifiers = "w360dp-h2000dp")
public class VideoLoginTest extends WithCentral {
    /**
     * Null until the test starts a gateway, and replaced on restart, so the After method stops the
     * latest one.
     */
    private GvStandIn gv;

    @After
    public void stopGateway() {
        // The gateway starts partway through the test, so a failure before that leaves the field
        // null.
        if (gv != null)
            gv.stop();
    }

    /**
     * A lookup that throws PessConnectionNotFoundException counts as gone; any value it returns
     * counts as still connected.
     */
    private static boolean gatewayConnectionGone() {
        try {
            PessConnectionFactory.getInstance(AppDriver.gvManager().getConnectionName());
            return false;
        } catch (PessConnectionNotFoundException e) {
            return true;
        }
    }

    @Test
    public void videoButtonOpensTheCamerasOnlyAfterTheGatewayLoginThatKeepAliveRenews() throws Exception {
        AppDriver.addCloudProfile("Cloud", port);
        // Logs in with the master code on the cloud profile just added, then takes the menu that
        // the login screen starts.
        PessMenuActivity menu = AppDriver.next(AppDriver.login(0, AppDriver.MASTER_CODE).get(), PessMenuActivity.class);
        menu.findViewById(R.id.btnVideo).performClick();
        // No gateway runs yet, so the tap shows the warning toast and starts no activity.
        assertEquals(menu.getString(R.string.warning_gateway_still_unavailable_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // The gateway comes up; get_gv is tried again 15 s later, its answer names the host to go on
        // with (a switch from isee.localhost), then connect_gv and login.
        gv = AppDriver.gateway();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Moving the clock only fires the retry; the login finishes later, so the test waits for
        // isLoggedIn rather than checking at once.
        AppDriver.idleUntil(() -> AppDriver.gvManager().isLoggedIn());
        menu.findViewById(R.id.btnVideo).performClick();
        // getNextStartedActivity consumes the intent, so the later tap in this test is checked on
        // its own.
        assertEquals(PessVideoActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // The gateway restarts (another id, no sessions): the next keep-alive finds the connection
        // closed and has the app get, connect to and log in to the gateway again.
        gv.stop();
        // The new gateway starts only after the old connection is gone, so the id awaited below
        // can come only from a fresh get and login.
        AppDriver.idleUntil(VideoLoginTest::gatewayConnectionGone);
        gv = AppDriver.gateway();
        // Set before the looper moves on, so the next answer carries the id that the wait below
        // looks for.
        gv.state.gateway.gvId = "GV-STANDIN-02";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppDriver.idleUntil(() -> "GV-STANDIN-02".equals(AppDriver.gvManager().getGVId()));
        // waitForLogin reports through a callback; the AtomicBoolean carries that value out for
        // idleUntil to poll.
        AtomicBoolean loggedIn = new AtomicBoolean();
        AppDriver.gvManager().waitForLogin(loggedIn::set);
        AppDriver.idleUntil(loggedIn::get);
        menu.findViewById(R.id.btnVideo).performClick();
        PessVideoActivity cameras = AppDriver.next(menu, PessVideoActivity.class);
        // A first camera row shows that the list loaded over the new login.
        AppDriver.idleUntil(() -> AppDriver.cameraRow(cameras, 0) != null);
    }
}
