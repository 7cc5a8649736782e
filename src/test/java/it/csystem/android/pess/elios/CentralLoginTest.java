package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CentralStandIn;

@RunWith(RobolectricTestRunner.class)
public class CentralLoginTest {
    private CentralStandIn central;
    private int port;

    @Before
    public void startCentral() throws Exception {
        central = AppDriver.central();
        port = central.start(0);
    }

    @After
    public void stop() {
        TcpWorker.getInstance().disconnect();
        central.stop();
    }

    @Test
    public void directProfileLogsInWithTheCode() throws Exception {
        AppDriver.addDirectProfile("Home", port);
        PessProfileActivity profiles = AppDriver.login(0, AppDriver.MASTER_CODE).get();
        PessMenuActivity menu = AppDriver.next(profiles, PessMenuActivity.class);
        assertTrue(TcpWorker.getInstance().isAuth());
        assertNotNull(menu);
    }
}
