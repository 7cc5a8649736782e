/*
 * Opens the recording history twice: from the first camera's row and from the detail of the Hall
 * PIR input. `rows` rereads the list's bound rows on every pass until the expected number is bound
 * and each row has its snapshot answer. `shown` returns null for a row whose image view has no
 * bitmap yet, which makes the pass repeat. Each row reads as its visible texts, each followed by "
 * | ", then the picture, then any visible notice.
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

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@Config(qualifiers = "w360dp-h2000dp")
public class VideoHistoryTest extends WithGateway {
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view adds nothing. This is why the camera name is missing from the rows opened
        // from a camera and present in those opened from an input.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString().trim() + " | " : "";
    }

    /** Event, zone, camera (when shown), the snapshot's size or the no-preview picture, and any notice. */
    private static String shown(View row) {
        Drawable snapshot = ((ImageView) row.findViewById(R.id.camera_snapshot)).getDrawable();
        Bitmap bitmap = snapshot instanceof BitmapDrawable ? ((BitmapDrawable) snapshot).getBitmap() : null;
        // The no-preview picture is also a bitmap, so its resource id is checked before the size
        // is used.
        String picture = bitmap == null ? null : shadowOf(snapshot).getCreatedFromResId() == R.drawable.ic_icone_pess_no_preview
                ? "no preview" : bitmap.getWidth() + "x" + bitmap.getHeight();
        return picture == null ? null : text(row, R.id.event_msg) + text(row, R.id.zone_name) + text(row, R.id.camera_name) + picture
                + (row.findViewById(R.id.issue_msg).getVisibility() == View.VISIBLE ? " | " + text(row, R.id.issue_msg).replace(" | ", "") : "");
    }

    /** The history's rows once each has its snapshot answer. */
    static List<String> rows(PessHistoryActivity history, int count) {
        List<String> rows = new ArrayList<>();
        AppDriver.idleUntil(() -> {
            rows.clear();
            RecyclerView list = history.findViewById(R.id.history_recycler_view);
            // The list may not be inflated yet; a null list gives no rows, and the wait tries
            // again.
            for (int i = 0; list != null && i < list.getChildCount(); i++)
                rows.add(shown(list.getChildAt(i)));
            return rows.size() == count && !rows.contains(null);
        });
        return rows;
    }

    @Test
    public void historyOfOneCameraAndOfOneZoneListsTheRecordingsWithTheirSnapshots() throws Exception {
        PessMenuActivity menu = AppDriver.videoLogin(port);
        PessVideoActivity cameras = AppDriver.open(menu, R.id.btnVideo, PessVideoActivity.class);
        AppDriver.idleUntil(() -> AppDriver.cameraRow(cameras, 0) != null);
        AppDriver.cameraRow(cameras, 0).findViewById(R.id.view_history).performClick();
        // A recording that is not available shows the no-preview picture and a notice; the other
        // two rows show 160x90 snapshots.
        assertEquals(Arrays.asList(
                "Allarme zona 1 (registrazione non disponibile) | Front door | no preview | Recording not available",
                "Allarme zona 2 | Kitchen window | 160x90",
                "Allarme zona 1 | Front door | 160x90"), rows(AppDriver.next(cameras, PessHistoryActivity.class), 3));

        PessInDetailActivity hall = AppDriver.inputDetail(menu, "Hall PIR");
        hall.findViewById(R.id.show_playbacks).performClick();
        // Opened from an input, the rows also name the camera, and both events belong to zone 3.
        assertEquals(Arrays.asList(
                "Manomissione zona 3 | Hall PIR | Garage | 160x90",
                "Allarme zona 3 | Hall PIR | Garage | 160x90"), rows(AppDriver.next(hall, PessHistoryActivity.class), 2));
    }
}
