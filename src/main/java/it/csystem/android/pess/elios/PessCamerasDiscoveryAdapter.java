/*
 * Backs the discovery list with one row per camera from the list passed by the activity, each row
 * showing model and address. Tapping a row finishes the hosting activity and opens
 * PessCameraEditActivity with the add-camera action. The camera's model, address and xaddr go
 * along as the extras cameraName, cameraIp and cameraXAddr. The list is kept as given and read at
 * bind time.
 */
package it.csystem.android.pess.elios;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.csystem.android.pess.pessVideoverifica.models.Camera;

import java.util.List;

public class PessCamerasDiscoveryAdapter extends RecyclerView.Adapter<PessCamerasDiscoveryAdapter.CameraDiscoveryViewHolder> {

    /**
     * The hosting activity, used to build the edit intent and finished when a row is tapped.
     */
    private PessInternalActivity m_context;
    /**
     * getItemCount and bind read this list directly, so it must not be null and positions index
     * straight into it.
     */
    private List<Camera> m_cameras;

    public PessCamerasDiscoveryAdapter(PessInternalActivity context, List<Camera> cameras) {
        this.m_context = context;
        this.m_cameras = cameras;
    }

    @NonNull
    @Override
    public PessCamerasDiscoveryAdapter.CameraDiscoveryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View cameraDiscoveryItemView = inflater.inflate(R.layout.discovery_item, parent, false);
        return new CameraDiscoveryViewHolder(cameraDiscoveryItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PessCamerasDiscoveryAdapter.CameraDiscoveryViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return m_cameras.size();
    }

    class CameraDiscoveryViewHolder extends RecyclerView.ViewHolder {

        private final TextView m_cameraModelTextView;
        private final TextView m_cameraIpTextView;

        CameraDiscoveryViewHolder(View itemView) {
            super(itemView);
            m_cameraModelTextView = itemView.findViewById(R.id.camera_model);
            m_cameraIpTextView = itemView.findViewById(R.id.camera_ip);
        }

        /**
         * The click listener is replaced on every bind, so a recycled row always opens the camera
         * it currently shows.
         */
        void bind(int position) {
            final Camera camera = m_cameras.get(position);
            m_cameraModelTextView.setText(camera.model);
            m_cameraIpTextView.setText(camera.address);
            itemView.setOnClickListener(v -> {
                Intent intent = new Intent(m_context, PessCameraEditActivity.class);
                intent.setAction(m_context.getString(R.string.add_camera_action_name));
                intent.putExtra("cameraName", camera.model);
                intent.putExtra("cameraIp", camera.address);
                intent.putExtra("cameraXAddr", camera.xaddr);
                // The discovery screen is finished so it is not left on the back stack beneath the
                // edit screen.
                m_context.finish();
                m_context.startActivity(intent);
            });
        }
    }
}
