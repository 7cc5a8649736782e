/*
 * Logs in through the profile screen against the central on `port`, with different profiles and
 * network types. The tests check which address the app connects to and what the user is told when
 * no address answers. A port with no listener makes an address unreachable. Robolectric's
 * ConnectivityManager shadow sets whether the phone is on Wi-Fi, which decides whether the LAN
 * address is tried at all. A successful login is read from TcpWorker's singleton, and a failed one
 * from the latest toast.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import it.csystem.android.pess.elios.pdu.common.PduRequestCloudConnectCmd;

import java.net.ServerSocket;
import java.util.Arrays;


public class CentralLoginTest extends WithCentral {
    /** A port where nothing listens. */
    private static int deadPort() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket at the end of the try block
        // leaves that port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The network the phone is on: Wi-Fi (the central's LAN may be reached) or mobile. */
    private static void network(int type) {
        // The shadow sets the active network as connected and available, of the given type, with
        // subtype 0.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static PessProfileActivity loginDirect(int lanPort, int wanPort, String code) throws Exception {
        // The profile's WAN address gets wanPort and its LAN address lanPort, and it is saved
        // before the login that picks profile 0.
        ProfileList.Profile profile = AppDriver.addDirectProfile("Home", wanPort);
        profile.setLanAddrPort(lanPort);
        VarStorage.save(RuntimeEnvironment.getApplication());
        return AppDriver.login(0, code).get();
    }

    @Test
    public void directProfileOnWifiLogsInOnTheLanAddress() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // Only the LAN port listens, so reaching the menu shows that the LAN address was used.
        PessMenuActivity menu = AppDriver.next(loginDirect(port, deadPort(), AppDriver.MASTER_CODE), PessMenuActivity.class);
        assertTrue(TcpWorker.getInstance().isAuth());
        assertNotNull(menu);
    }

    @Test
    public void directProfileFallsBackToTheWanAddressWhenTheLanIsDown() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // The LAN port is dead and the WAN port listens, so reaching the menu shows the WAN
        // fallback.
        AppDriver.next(loginDirect(deadPort(), port, AppDriver.MASTER_CODE), PessMenuActivity.class);
        assertTrue(TcpWorker.getInstance().isAuth());
    }

    @Test
    public void directProfileOffWifiTriesOnlyTheWanAddress() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // The LAN port listens, yet on mobile the login still fails with "unable to connect",
        // because only the dead WAN port is tried.
        PessProfileActivity profiles = loginDirect(port, deadPort(), AppDriver.MASTER_CODE);
        AppDriver.idleUntil(() -> profiles.getString(R.string.toast_msg_unable_connect).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TcpWorker.getInstance().isAuth());
    }

    @Test
    public void aProfileWithoutAddressFailsAndTheNextLoginStillConnects() throws Exception {
        // Clearing the private static mInst makes the failing login the first one on a new link.
        java.lang.reflect.Field inst = TcpWorker.class.getDeclaredField("mInst");
        inst.setAccessible(true);
        inst.set(null, null);                                              // the link as at process start
        network(ConnectivityManager.TYPE_MOBILE);
        // A null WAN host on a mobile network leaves the login no address to try.
        AppDriver.addDirectProfile("Home", port).setWanAddrHost(null);
        VarStorage.save(RuntimeEnvironment.getApplication());
        PessProfileActivity profiles = AppDriver.login(0, AppDriver.MASTER_CODE).get();
        AppDriver.idleUntil(() -> profiles.getString(R.string.toast_msg_unable_connect).equals(ShadowToast.getTextOfLatestToast()));

        // After the same profile is given an address and saved, the next login must succeed, so
        // the failed attempt left nothing that blocks it.
        VarStorage.profileList.getCurrentProfile().setWanAddrHost("127.0.0.1");
        VarStorage.save(RuntimeEnvironment.getApplication());
        AppDriver.next(AppDriver.login(0, AppDriver.MASTER_CODE).get(), PessMenuActivity.class);
        assertTrue(TcpWorker.getInstance().isAuth());
    }

    @Test
    public void cloudProfileLogsInThroughTheCloudServer() throws Exception {
        AppDriver.addCloudProfile("Cloud", port);
        AppDriver.next(AppDriver.login(0, AppDriver.MASTER_CODE).get(), PessMenuActivity.class);
        assertTrue(TcpWorker.getInstance().isAuth());

        // the request's password field holds 32 bytes: a hash of that size fills it
        byte[] hash = new byte[PduRequestCloudConnectCmd.MAX_PASSWORD_LEN];
        Arrays.fill(hash, (byte) 0x5A);
        PduRequestCloudConnectCmd connect = new PduRequestCloudConnectCmd();
        assertTrue(connect.setPasswordHash(hash));
        // Skipping raw's first byte, the last password byte sits at PASSWORD_OFFSET + 31, and a
        // full 32-byte hash is accepted and reaches it.
        assertEquals(0x5A, connect.getRaw()[1 + PduRequestCloudConnectCmd.PASSWORD_OFFSET + 31]);
    }

    @Test
    public void aWrongCodeIsRefusedWithTheInvalidCodeMessage() throws Exception {
        // Both addresses use the live port, so the refusal comes from the central: the
        // invalid-code toast appears, then the link closes unauthenticated.
        PessProfileActivity profiles = loginDirect(port, port, "009999");
        AppDriver.idleUntil(() -> profiles.getString(R.string.toast_msg_invalid_access_code).equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.idleUntil(() -> !TcpWorker.getInstance().isConnected());
        assertFalse(TcpWorker.getInstance().isAuth());
    }
}
