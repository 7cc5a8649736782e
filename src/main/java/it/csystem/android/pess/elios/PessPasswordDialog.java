package it.csystem.android.pess.elios;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the access code of a profile, titled with the profile's name.
 */
public class PessPasswordDialog extends AlertDialog {

    public interface PasswordDialogListener {
        void onOkClick(String password);
    }

    public PessPasswordDialog(Activity parent, String profileName, PasswordDialogListener listener) {
        super(parent);
        final EditText code = new EditText(parent);
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setTitle(profileName);
        setView(code);
        setButton(BUTTON_POSITIVE, parent.getString(android.R.string.ok), (dialog, which) -> listener.onOkClick(code.getText().toString()));
        setButton(BUTTON_NEGATIVE, parent.getString(android.R.string.cancel), (dialog, which) -> dismiss());
    }
}
