package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import standin.CentralStandIn;
import standin.GvStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoLoginTest {
    private CentralStandIn central;
    private GvStandIn gv;
    private int port;

    @Before
    public void startStandIns() throws Exception {
        central = AppDriver.central();
        port = central.start(0);
        gv = AppDriver.gateway();
    }

    @After
    public void stop() {
        TcpWorker.getInstance().disconnect();
        central.stop();
        gv.stop();
    }

    @Test
    public void videoButtonOpensTheCamerasAfterTheGatewayLogin() throws Exception {
        AppDriver.addCloudProfile("Cloud", port);
        PessProfileActivity profiles = AppDriver.login(0, AppDriver.MASTER_CODE).get();
        PessMenuActivity menu = AppDriver.next(profiles, PessMenuActivity.class);
        GVCommandsManager gvManager = (GVCommandsManager) CommandsManagerFactory.getInstance(menu.getString(R.string.gv_commands_manager_name));
        AppDriver.idleUntil(gvManager::isLoggedIn);
        menu.findViewById(R.id.btnVideo).performClick();
        assertEquals(PessVideoActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
