/*
 * Shows a list of cameras received in the starting intent and returns the tapped camera's id to
 * the caller. The adapter calls back cameraSelected, which sets the result and closes the screen.
 */
package it.csystem.android.pess.elios;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.csystem.android.pess.pessVideoverifica.models.Camera;

import java.util.ArrayList;

public class PessBasicCameraListActivity extends PessInternalActivity implements PessCameraSelectedListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pess_basic_camera_list);

        Intent prec_int = getIntent();

        // The list arrives as a serializable extra under "cameras"; without it the screen closes
        // with no result set.
        ArrayList<Camera> cameras = (ArrayList<Camera>)prec_int.getSerializableExtra("cameras");

        if(cameras == null)
            finish();
        else
        {
            PessBasicCameraListAdapter adapter = new PessBasicCameraListAdapter(this, cameras, this, R.layout.basic_camera_item);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.basic_camera_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);

        }
    }


    @Override
    public void cameraSelected(int cameraId)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("cameraId",cameraId);
        // The result code is the resource integer camera_selected_result_code, not RESULT_OK, so
        // the caller must compare against that value to read "cameraId".
        setResult
                (getResources().getInteger(R.integer.camera_selected_result_code), returnIntent);
        finish();
    }
}
