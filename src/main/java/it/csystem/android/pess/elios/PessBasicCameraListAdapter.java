/*
 * Binds camera names into a RecyclerView and sends a tap back as the camera's id through
 * PessCameraSelectedListener. The row layout is passed in as a resource id, so one adapter can
 * serve different row designs. Each bind looks up the name view and sets a fresh click listener.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.csystem.android.pess.pessVideoverifica.models.Camera;

import java.util.List;

public class PessBasicCameraListAdapter extends RecyclerView.Adapter<PessBasicCameraListAdapter.BasicCameraViewHolder>
{
    private List<Camera> m_cameras;
    private Activity m_activity;
    private PessCameraSelectedListener m_pessCameraSelectedListener;
    private int m_viewRes;

    public PessBasicCameraListAdapter(Activity activity, List<Camera> cameras, PessCameraSelectedListener pessCameraSelectedListener, int viewRes)
    {
        m_activity = activity;
        m_cameras = cameras;
        m_pessCameraSelectedListener = pessCameraSelectedListener;
        m_viewRes = viewRes;

    }


    @Override
    public BasicCameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = m_activity.getLayoutInflater();
        // Rows are inflated with the parent for layout parameters but not attached, since
        // RecyclerView attaches them itself.
        View view = layoutInflater.inflate(m_viewRes, parent, false);
        return new BasicCameraViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull BasicCameraViewHolder holder, int position)
    {
        // Positions past the end of the list leave the holder as it was.
        if(position < m_cameras.size())
        {
            Camera camera = m_cameras.get(position);

            holder.bind(camera);
        }
    }

    @Override
    public int getItemCount()
    {
        return m_cameras.size();
    }

    class BasicCameraViewHolder extends RecyclerView.ViewHolder
    {
        private View m_view;

        BasicCameraViewHolder(View view)
        {
            super(view);
            m_view = view;
        }

        /**
         * The click listener is replaced on every bind, so a recycled row reports the id of the
         * camera it now shows, not the one it first held.
         */
        void bind(Camera camera)
        {
            TextView cameraNameTextView = (TextView)itemView.findViewById(R.id.camera_name);

            cameraNameTextView.setText(camera.cameraName);

            m_view.setOnClickListener(v -> m_pessCameraSelectedListener.cameraSelected(camera.cameraId));
        }
    }
}
