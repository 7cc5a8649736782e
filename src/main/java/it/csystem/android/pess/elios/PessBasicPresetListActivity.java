/*
 * Loads the presets saved for the current profile from the local SQLite database and lists them. A
 * tapped preset object is returned to the caller, and the screen closes.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PessBasicPresetListActivity extends PessInternalActivity implements PessPresetSelectedListener
{
    private SQLiteDatabaseHandler db;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pess_preset_list);

        db = new SQLiteDatabaseHandler(this);

        //set up the recycler view for Presets ****************************

        final List<Preset> allPresets;

        // Presets are looked up by the current profile's name.
        allPresets = db. allProfilePreset(VarStorage.profileList.getCurrentProfile().getName());

        List<Preset> presetList;

        // On a null result an empty list is assigned but no adapter is attached, so the list stays
        // blank; a non-null result is shown as it is, including when empty.
        if(allPresets == null)
            presetList = new ArrayList<>();
        else
        {
            presetList = allPresets;

            PessBasicPresetListAdapter adapter = new PessBasicPresetListAdapter(this, presetList, this, R.layout.basic_preset_item);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.basic_preset_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);

        }


    }

    @Override
    public void presetSelected(Preset preset)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("preset",preset);
                // The result code is the resource integer preset_selected_result_code, and the
                // whole Preset object travels in the "preset" extra.
                setResult
                (getResources().getInteger(R.integer.preset_selected_result_code), returnIntent);
        finish();
    }
}
