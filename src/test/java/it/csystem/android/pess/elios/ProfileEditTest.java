/*
 * Exercises the add and edit dialogs of the profile screen for direct and cloud profiles. Each
 * test opens the type dialog, picks a type, types values into the edit dialog's fields and reads
 * the toast that OK raises. A null toast means the entry was accepted, which is then checked in
 * the list rows, in VarStorage.profileList, in the stored presets and again after a restart. The
 * refusal tests pin which rule fires for each bad entry while the dialog stays open.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    /**
     * Field ids in the order fill expects its values: name, WAN host and port, then LAN host and
     * port.
     */
    private static final int[] DIRECT = {R.id.profileEditName, R.id.profileEditWanAddrHost, R.id.profileEditWanAddrPort,
            R.id.profileEditLanAddrHost, R.id.profileEditLanAddrPort};
    /**
     * Same order rule for the cloud dialog: name, central ID, user, password, server host and
     * port.
     */
    private static final int[] CLOUD = {R.id.profileEditName, R.id.profileEditCentralID, R.id.profileEditCloudUserName,
            R.id.profileEditCloudPassword, R.id.profileEditCloudServerHost, R.id.profileEditCloudServerPort};

    @Test
    public void addsADirectProfileThatIsKept() throws Exception {
        ActivityController<PessProfileActivity> screen = AppDriver.profiles();
        Dialog edit = addDialog(screen.get(), R.id.profile_type_direct);
        assertEquals(null, fill(edit, DIRECT, R.id.profileEditButtonOk, "Office", "office.example.com", "5000", "127.0.0.2", "5001"));

        // A direct row shows the name, then each configured address as host:port, WAN first.
        List<String> rows = List.of("Office | WAN: office.example.com:5000 - LAN: 127.0.0.2:5001");
        assertFalse(edit.isShowing());
        assertEquals(rows, AppDriver.rows(screen.get()));
        assertEquals(rows, AppDriver.rows(AppDriver.restart(screen).get()));
        // The flag is true because pickType ticks the quick-access box on every edit dialog.
        assertTrue(VarStorage.profileList.getItem(0).getAccessoRapidoFlg());
    }

    @Test
    public void theDirectDialogRefusesBadEntries() throws Exception {
        AppDriver.addDirectProfile("Home", 5000);
        PessProfileActivity screen = AppDriver.profiles().get();
        Dialog edit = addDialog(screen, R.id.profile_type_direct);
        int ok = R.id.profileEditButtonOk;
        // The name check comes first: this entry has a valid WAN address yet is refused for its
        // empty name.
        assertEquals("Please fill in all fields", fill(edit, DIRECT, ok, "", "nas.home", "5000", "", ""));
        assertEquals("A profile with this name already exists", fill(edit, DIRECT, ok, "Home", "nas.home", "5000", "", ""));
        // With neither address given the dialog asks for one; an empty WAN pair on its own is
        // allowed, as the LAN-only entry accepted below shows.
        assertEquals("Enter a LAN or a WAN address", fill(edit, DIRECT, ok, "Office", "", "", "", ""));
        assertEquals("Invalid WAN address", fill(edit, DIRECT, ok, "Office", "-nas.home", "5000", "", ""));
        // Port 0 is out of range, and a valid LAN address does not excuse a bad WAN one.
        assertEquals("Invalid WAN address", fill(edit, DIRECT, ok, "Office", "nas.home", "0", "127.0.0.2", "5000"));
        // A host without a port counts as an invalid address, not as a missing field.
        assertEquals("Invalid WAN address", fill(edit, DIRECT, ok, "Office", "nas.home", "", "", ""));
        // 65536 is one past the highest port, so the LAN address fails while the WAN one passes.
        assertEquals("Invalid LAN address", fill(edit, DIRECT, ok, "Office", "nas.home", "5000", "127.0.0.2", "65536"));
        // Likewise a LAN port with no host.
        assertEquals("Invalid LAN address", fill(edit, DIRECT, ok, "Office", "", "", "", "5000"));
        // Refusals leave the dialog open and add no row beyond Home.
        assertTrue(edit.isShowing());
        assertEquals(1, AppDriver.rows(screen).size());

        // 65535, the highest port, and a hyphen inside the host are accepted; a LAN-only row
        // leaves out the WAN part.
        assertEquals(null, fill(edit, DIRECT, ok, "Office", "", "", "nas-1.home", "65535"));
        assertEquals("Office | LAN: nas-1.home:65535", AppDriver.rows(screen).get(1));
    }

    @Test
    public void addsACloudProfileKeepingOnlyThePasswordHash() throws Exception {
        PessProfileActivity screen = AppDriver.profiles().get();
        Dialog edit = addDialog(screen, R.id.profile_type_cloud);
        assertEquals(null, fill(edit, CLOUD, R.id.profileCloudEditButtonOk, "Cloud", "CENTRAL0001", "demo", "demo1234", "cloud.example.com", "6000"));

        assertEquals(List.of("Cloud | CLOUD: cloud.example.com:6000"), AppDriver.rows(screen));
        ProfileList.Profile profile = VarStorage.profileList.getItem(0);
        assertEquals("CENTRAL0001 demo", profile.getCloudCentralID() + " " + profile.getCloudUserName());
        // Only the password hash is kept; BigInteger with signum 1 reads the bytes as a positive
        // number and %040x prints them as 40 zero-padded hex digits, so a leading zero byte is not
        // lost.
        assertEquals("6e477548ac346974c966d812e6519e70cdd1828b", String.format("%040x", new BigInteger(1, profile.getCloudPasswordHash())));
        // setCloudPassword returns true for the same password that was typed into the dialog.
        assertTrue(profile.setCloudPassword("demo1234"));
        assertTrue(profile.getAccessoRapidoFlg());
    }

    @Test
    public void theCloudDialogRefusesBadEntries() throws Exception {
        AppDriver.addDirectProfile("Home", 5000);
        PessProfileActivity screen = AppDriver.profiles().get();
        Dialog edit = addDialog(screen, R.id.profile_type_cloud);
        int ok = R.id.profileCloudEditButtonOk;
        // An empty password alone is enough for the missing-fields toast.
        assertEquals("Please fill in all fields", fill(edit, CLOUD, ok, "Cloud", "CENTRAL0001", "demo", "", "cloud.example.com", "6000"));
        assertEquals("A profile with this name already exists", fill(edit, CLOUD, ok, "Home", "CENTRAL0001", "demo", "demo1234", "cloud.example.com", "6000"));
        // Cloud entries share one toast for a host containing a space and for out-of-range ports.
        assertEquals("Invalid data", fill(edit, CLOUD, ok, "Cloud", "CENTRAL0001", "demo", "demo1234", "cloud example", "6000"));
        assertEquals("Invalid data", fill(edit, CLOUD, ok, "Cloud", "CENTRAL0001", "demo", "demo1234", "cloud.example.com", "65536"));
        // This port is beyond the int range, yet the tap still ends in the toast, so the failed
        // parse does not escape the click.
        assertEquals("Invalid data", fill(edit, CLOUD, ok, "Cloud", "CENTRAL0001", "demo", "demo1234", "cloud.example.com", "99999999999"));
        assertTrue(edit.isShowing());
        assertEquals(1, AppDriver.rows(screen).size());
    }

    @Test
    public void editsProfilesThroughTheContextMenu() throws Exception {
        AppDriver.addDirectProfile("Home", 5000);
        AppDriver.addCloudProfile("Cloud", 6000).setCloudServerHost("cloud.example.com");
        VarStorage.save(RuntimeEnvironment.getApplication());
        SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication());
        // The preset belongs to Cloud, so renaming that profile below must carry the preset over
        // to the new name.
        Preset preset = new Preset();
        preset.name = "Garden";
        preset.profile_name = "Cloud";
        db.addPreset(preset);
        ActivityController<PessProfileActivity> screen = AppDriver.profiles();

        Dialog edit = editDialog(screen.get(), 0, R.id.profile_type_direct);
        // The edit dialog opens filled with the stored values.
        assertEquals("5000", text(edit, R.id.profileEditWanAddrPort));
        // Keeping the name Home is not refused as a duplicate of the profile itself.
        assertEquals(null, fill(edit, DIRECT, R.id.profileEditButtonOk, "Home", "127.0.0.1", "5002", "127.0.0.1", "5000"));

        edit = editDialog(screen.get(), 1, R.id.profile_type_cloud);
        // These values are the ones addCloudProfile and setCloudServerHost stored; the password
        // field is not checked.
        assertEquals("CENTRAL0001 demo cloud.example.com 6000", text(edit, R.id.profileEditCentralID) + " " + text(edit, R.id.profileEditCloudUserName)
                + " " + text(edit, R.id.profileEditCloudServerHost) + " " + text(edit, R.id.profileEditCloudServerPort));
        assertEquals(null, fill(edit, CLOUD, R.id.profileCloudEditButtonOk, "Villa", "CENTRAL0001", "demo", "demo1234", "cloud.example.com", "6001"));

        List<String> rows = List.of("Home | WAN: 127.0.0.1:5002 - LAN: 127.0.0.1:5000", "Villa | CLOUD: cloud.example.com:6001");
        assertEquals(rows, AppDriver.rows(screen.get()));
        // The preset now answers to the new name Villa.
        assertEquals("Villa", db.allProfilePreset("Villa").get(0).profile_name);
        assertEquals(rows, AppDriver.rows(AppDriver.restart(screen).get()));
    }

    /** Adds a profile from the menu: the type dialog, then the edit dialog of the chosen type. */
    private static Dialog addDialog(PessProfileActivity screen, int type) {
        shadowOf(screen).clickMenuItem(R.id.action_add);
        return pickType(ShadowDialog.getLatestDialog(), type);
    }

    /** Edits a profile from its context menu; the type dialog shows the profile's type. */
    private static Dialog editDialog(PessProfileActivity screen, int position, int type) {
        AppDriver.contextMenu(screen, position, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((CompoundButton) dialog.findViewById(type)).isChecked());
        return pickType(dialog, type);
    }

    /**
     * Confirms the type dialog, which must then close, and returns the edit dialog it opened with
     * quick access ticked, so every profile saved through these helpers carries the flag.
     */
    private static Dialog pickType(Dialog dialog, int type) {
        ((CompoundButton) dialog.findViewById(type)).setChecked(true);
        dialog.findViewById(R.id.profileTypeButtonOk).performClick();
        assertFalse(dialog.isShowing());
        Dialog edit = ShadowDialog.getLatestDialog();
        ((CompoundButton) edit.findViewById(R.id.cbxAccessoRapido)).setChecked(true);
        return edit;
    }

    /** Types the values into the fields and taps OK; returns the toast that the tap shows, if any. */
    private static String fill(Dialog dialog, int[] fields, int ok, String... values) {
        // values must hold at least fields.length entries or the loop throws
        // ArrayIndexOutOfBoundsException; any extra values are ignored.
        for (int i = 0; i < fields.length; i++)
            ((TextView) dialog.findViewById(fields[i])).setText(values[i]);
        // Clearing earlier toasts makes the result null when this tap shows none, instead of a
        // toast left from a previous attempt.
        ShadowToast.reset();
        dialog.findViewById(ok).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
