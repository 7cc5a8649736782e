package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.GvStandIn;

@Config(qualifiers = "w360dp-h2000dp")
public class VideoCameraRemoveTest extends WithGateway {
    @Test
    public void aRemovedCameraLeavesTheGatewayAndTheList() throws Exception {
        PessVideoActivity cameras = AppDriver.openCameras(port);
        AppDriver.idleUntil(() -> AppDriver.cameraRow(cameras, 1) != null);
        AppDriver.cameraRow(cameras, 1).findViewById(R.id.remove_camera).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.idleUntil(() -> "Camera removed".equals(ShadowToast.getTextOfLatestToast()));

        List<Integer> stored = new ArrayList<>();
        for (GvStandIn.Camera camera : gv.state.cameras)
            stored.add(camera.cameraId);
        assertEquals(Arrays.asList(1, 3, 4, 5), stored);
        RecyclerView list = cameras.findViewById(R.id.camera_recycler_view);
        List<String> shown = new ArrayList<>();
        AppDriver.idleUntil(() -> {
            shown.clear();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++)
                shown.add(AppDriver.cameraRow(cameras, i) == null ? null
                        : ((TextView) AppDriver.cameraRow(cameras, i).findViewById(R.id.camera_name)).getText().toString());
            return !shown.contains(null);
        });
        assertEquals(Arrays.asList("Ingresso", "Giardino", "Magazzino", "Ufficio"), shown);
    }
}
