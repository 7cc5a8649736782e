/*
 * Binds preset names into a RecyclerView and passes the tapped Preset object to
 * PessPresetSelectedListener. The row layout is passed in as a resource id, and each bind looks up
 * the name view and sets a fresh click listener.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PessBasicPresetListAdapter extends RecyclerView.Adapter<PessBasicPresetListAdapter.BasicPresetViewHolder>
{

    private List<Preset> m_presetList;
    private Activity m_activity;
    private PessPresetSelectedListener m_pessPresetSelectedListener;
    private int m_viewRes;

    public PessBasicPresetListAdapter(Activity activity, List<Preset> presetList, PessPresetSelectedListener pessPresetSelectedListener, int viewRes)
    {
        m_activity = activity;
        m_presetList = presetList;
        m_pessPresetSelectedListener = pessPresetSelectedListener;
        m_viewRes = viewRes;
    }


    @Override
    public BasicPresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = m_activity.getLayoutInflater();
        // Rows are inflated with the parent for layout parameters but not attached, since
        // RecyclerView attaches them itself.
        View view = layoutInflater.inflate(m_viewRes, parent, false);
        return new BasicPresetViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull BasicPresetViewHolder holder, int position)
    {
        // Positions past the end of the list leave the holder as it was.
        if(position < m_presetList.size())
        {
            Preset preset = m_presetList.get(position);

            holder.bind(preset);
        }
    }

    @Override
    public int getItemCount()
    {
        return m_presetList.size();
    }

    class BasicPresetViewHolder extends RecyclerView.ViewHolder
    {
        private View m_view;

        BasicPresetViewHolder(View view)
        {
            super(view);
            m_view = view;
        }

        /**
         * The click listener is replaced on every bind, so a recycled row passes on the preset it
         * now shows.
         */
        void bind(Preset preset)
        {
            TextView presetNameTextView = (TextView)itemView.findViewById(R.id.preset_name);

            presetNameTextView.setText(preset.name);

            m_view.setOnClickListener(v -> m_pessPresetSelectedListener.presetSelected(preset));
        }
    }
}
