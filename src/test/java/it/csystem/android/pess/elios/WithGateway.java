/*
 * Adds a gateway before each test and stops it afterwards. JUnit runs this After method before the
 * one in WithCentral, so the gateway goes down before the central.
 */
package it.csystem.android.pess.elios;

import org.junit.After;
import org.junit.Before;

import standin.GvStandIn;

/** Tests run against a central and the video stand-in on the app's gateway ports. */
public abstract class WithGateway extends WithCentral {
    protected GvStandIn gv;

    @Before
    public void startGateway() throws Exception {
        gv = AppDriver.gateway();
    }

    @After
    public void stopGateway() {
        gv.stop();
    }
}
