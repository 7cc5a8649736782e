package it.csystem.android.pess.elios;

import android.widget.CompoundButton;
import android.widget.Toast;

import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.models.Result;

/**
 * Completes an association request made from a toggle in PessInAdapter.
 */
class AssociationAddHandler implements PessResultHandler {
    final PessInAdapter adapter;
    final CenState.CenStateIn inStateClick;
    final CompoundButton compoundButton;
    final int position;

    AssociationAddHandler(PessInAdapter adapter, CenState.CenStateIn inStateClick, CompoundButton compoundButton, int position) {
        this.adapter = adapter;
        this.inStateClick = inStateClick;
        this.compoundButton = compoundButton;
        this.position = position;
    }

    @Override
    public void handleResult(Result result) {
        // Recorded as cfgId + 1, matching how PessInAdapter checks toggles on rebind.
        adapter.m_linked.add(inStateClick.cfgId + 1);
    }

    @Override
    public void handleIOFailure() {
        // Unchecks the toggle and names, in a toast, the input at the stored position of the
        // filtered list. On the UI thread, since failures come on the connection's threads.
        adapter.m_context.runOnUiThread(() -> {
            compoundButton.setChecked(false);
            Toast.makeText(adapter.m_context, adapter.m_context.getString(R.string.association_to_zone_failed,
                    adapter.m_lstInputsFilter.get(position).cfgLabel), Toast.LENGTH_SHORT).show();
        });
    }
}
