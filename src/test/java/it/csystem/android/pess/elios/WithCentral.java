/*
 * Gives each Robolectric test its own central on a port the OS picks. Afterwards it drops the
 * app's TCP link and stops the central.
 */
package it.csystem.android.pess.elios;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CentralStandIn;

/** Tests run against a central stand-in of their own, on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithCentral {
    protected CentralStandIn central;
    protected int port;

    @Before
    public void startCentral() throws Exception {
        central = AppDriver.central();
        // Port 0 lets the OS choose a free port; subclasses hand the returned port to the app.
        port = central.start(0);
    }

    @After
    public void stopCentral() {
        TcpWorker.getInstance().disconnect();
        central.stop();
    }
}
