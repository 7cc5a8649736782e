/*
 * Waits for the camera list to bind five rows and for rows 0, 1 and 4 to get their bitmaps, then
 * reads each row as one line: name, status, live button and picture. The picture part tells three
 * cases apart: no bitmap at all, the no-preview drawable, or a fetched snapshot reported by its
 * size.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@Config(qualifiers = "w360dp-h2000dp")
public class VideoCameraListTest extends WithGateway {
    private static Bitmap bitmap(View row) {
        Drawable shown = ((ImageView) row.findViewById(R.id.camera_snapshot)).getDrawable();
        // Returns null when the image view has no drawable or a drawable that is not a bitmap;
        // `shown` then reports "nothing".
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    /** Name, status, the live button if shown, and the snapshot's size or the no-preview picture. */
    private static String shown(View row) {
        Bitmap bitmap = bitmap(row);
        // The resource id is checked before the size, because the no-preview picture is a bitmap
        // as well and its size alone would not set it apart from a snapshot.
        String picture = bitmap == null ? "nothing"
                : shadowOf(((ImageView) row.findViewById(R.id.camera_snapshot)).getDrawable()).getCreatedFromResId() == R.drawable.ic_icone_pess_no_preview
                ? "no preview" : bitmap.getWidth() + "x" + bitmap.getHeight();
        return ((TextView) row.findViewById(R.id.camera_name)).getText() + " " + ((TextView) row.findViewById(R.id.cameraStatus)).getText()
                + (row.findViewById(R.id.camera_play_live).getVisibility() == View.VISIBLE ? " live " : " ") + picture;
    }

    @Test
    public void listsEachCameraWithItsStatusAndSnapshot() throws Exception {
        PessVideoActivity cameras = AppDriver.openCameras(port);
        // Rows 2 and 3 are left out of the bitmap wait: the expected list gives one the no-preview
        // picture and the other no picture at all.
        AppDriver.idleUntil(() -> AppDriver.cameraRow(cameras, 4) != null && bitmap(AppDriver.cameraRow(cameras, 0)) != null
                && bitmap(AppDriver.cameraRow(cameras, 1)) != null && bitmap(AppDriver.cameraRow(cameras, 4)) != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            rows.add(shown(AppDriver.cameraRow(cameras, i)));
        assertEquals(Arrays.asList("Ingresso Online live 160x90", "Garage Online live 160x90", "Giardino Offline no preview",
                "Magazzino Online live nothing", "Ufficio Online live 160x90"), rows);
    }
}
