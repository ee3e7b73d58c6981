/*
 * Robolectric tests of ImagePickerActivity with a selection limit of one. In camera-only mode the
 * grid is hidden, and of two camera pictures only the second stays selected and is returned by
 * Done. Outside that mode the grid shows, and Cancel finishes with RESULT_CANCELED.
 */
package nl.solmerel.getsurveyapp;

import static nl.solmerel.getsurveyapp.SharedSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;

import nl.solmerel.polypicker.ImagePickerActivity;
import nl.solmerel.polypicker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /**
     * Fully sets up a picker with limit 1, passing the extras under their literal key strings.
     */
    private static ImagePickerActivity open(boolean onlyCamera) {
        Intent intent = new Intent(app(), ImagePickerActivity.class)
                .putExtra("nl.solmerel.changer.nl.polypicker.extra.selection_limit", 1)
                .putExtra("nl.solmerel.changer.nl.polypicker.extra.show_only_camera", onlyCamera);
        return Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
    }

    @Test
    public void returnsTheCameraPicturesUpToTheLimit() throws Exception {
        ImagePickerActivity picker = open(true);
        assertEquals(View.GONE, picker.findViewById(R.id.gallery_grid).getVisibility());
        // The first picture is taken only to be pushed out by the second under the limit of one.
        answerCamera(picker);
        File second = answerCamera(picker);
        // One thumbnail shows that the first picture was dropped rather than kept alongside.
        assertEquals(1, ((LinearLayout) picker.findViewById(R.id.selected_photos_container)).getChildCount());

        picker.findViewById(R.id.action_btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Parcelable[] uris = shadowOf(picker).getResultIntent()
                .getParcelableArrayExtra("nl.solmerel.changer.nl.polypicker.extra.selected_image_uris");
        assertEquals(1, uris.length);
        // The picker builds its uris with Uri.parse of the absolute path, so the same call here
        // must compare equal.
        assertEquals(Uri.parse(second.getAbsolutePath()), uris[0]);
    }

    @Test
    public void cancelReturnsNothing() {
        ImagePickerActivity picker = open(false);
        // Without camera-only mode, the grid stays visible.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.gallery_grid).getVisibility());
        picker.findViewById(R.id.action_btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }
}
