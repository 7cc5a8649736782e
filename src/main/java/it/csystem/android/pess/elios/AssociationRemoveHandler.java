package it.csystem.android.pess.elios;

import android.widget.CompoundButton;
import android.widget.Toast;

import it.csystem.android.pess.pessVideoverifica.PessResultHandler;
import it.csystem.android.pess.pessVideoverifica.models.Result;

class AssociationRemoveHandler implements PessResultHandler {
    final PessInAdapter adapter;
    final CenState.CenStateIn inStateClick;
    final CompoundButton compoundButton;
    final int position;

    AssociationRemoveHandler(PessInAdapter adapter, CenState.CenStateIn inStateClick, CompoundButton compoundButton, int position) {
        this.adapter = adapter;
        this.inStateClick = inStateClick;
        this.compoundButton = compoundButton;
        this.position = position;
    }

    @Override
    public void handleResult(Result result) {
        // The Integer cast selects remove(Object). For cfgId 2 it removes the value 3 rather than
        // the element at index 3.
        adapter.m_linked.remove((Integer) (inStateClick.cfgId + 1));
    }

    @Override
    public void handleIOFailure() {
        // Re-checks the toggle and names, in a toast, the input at the stored position of the
        // filtered list. On the UI thread, since failures come on the connection's threads.
        adapter.m_context.runOnUiThread(() -> {
            compoundButton.setChecked(true);
            Toast.makeText(adapter.m_context, adapter.m_context.getString(R.string.disassociation_to_zone_failed,
                    adapter.m_lstInputsFilter.get(position).cfgLabel), Toast.LENGTH_SHORT).show();
        });
    }
}
