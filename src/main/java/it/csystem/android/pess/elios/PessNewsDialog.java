package it.csystem.android.pess.elios;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Tells what is new in this version; once closed it is not shown again.
 */
public class PessNewsDialog extends AlertDialog {

    public PessNewsDialog(Activity parent) {
        super(parent);
        setTitle(R.string.news_title);
        setMessage(parent.getString(R.string.news_text));
        setButton(BUTTON_POSITIVE, parent.getString(android.R.string.ok), (dialog, which) -> dismiss());
        setOnDismissListener(dialog -> {
            VarStorage.verSave = BuildConfig.VERSION_CODE;
            VarStorage.save(parent);
        });
    }
}
