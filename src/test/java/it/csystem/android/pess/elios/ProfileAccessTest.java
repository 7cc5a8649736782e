/*
 * Shows that a quick-access profile stores only an access code that logged in. A refused code
 * leaves the stored password empty, the accepted code is kept, and after a restart tapping the
 * profile reaches the menu with no password dialog. Each typed attempt goes through tapAndType,
 * which opens the first profile's dialog and submits a code.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class ProfileAccessTest extends WithCentral {
    @Test
    public void quickAccessKeepsTheCodeOfASuccessfulLoginOnly() throws Exception {
        // port is inherited from WithCentral; saving lets the screen built by AppDriver.profiles()
        // load this profile.
        AppDriver.addDirectProfile("Home", port).setAccessoRapidoFlg(true);
        VarStorage.save(RuntimeEnvironment.getApplication());
        ActivityController<PessProfileActivity> screen = AppDriver.profiles();

        tapAndType(screen.get(), "009999");
        String refused = screen.get().getString(R.string.toast_msg_invalid_access_code);
        AppDriver.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", VarStorage.profileList.getItem(0).getPassword());

        tapAndType(screen.get(), AppDriver.MASTER_CODE);
        AppDriver.next(screen.get(), PessMenuActivity.class);
        AppDriver.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());   // structure read done before the restart saves
        assertEquals(AppDriver.MASTER_CODE, VarStorage.profileList.getItem(0).getPassword());

        screen = AppDriver.restart(screen);
        shadowOf((ListView) screen.get().findViewById(R.id.profile_list)).performItemClick(0);
        AppDriver.next(screen.get(), PessMenuActivity.class);
        // The two dialogs counted are the two typed attempts; the tap after the restart opened
        // none, so the login ran on the kept code.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PessPasswordDialog).count());
    }

    /** Taps the first profile; its password dialog, titled with the profile's name, takes the code. */
    private static void tapAndType(PessProfileActivity screen, String code) {
        shadowOf((ListView) screen.findViewById(R.id.profile_list)).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title check ties the dialog to the tapped profile rather than to some other dialog
        // still open.
        assertEquals("Home", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
