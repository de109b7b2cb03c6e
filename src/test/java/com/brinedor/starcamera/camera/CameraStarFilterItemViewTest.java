/*
 * Tests CameraStarFilterItemView: the name label shows except for the "more filters" item, an
 * asset-backed FilterItem loads its icon, and the selection mask follows setIsSelected.
 */
package com.brinedor.starcamera.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.starcamera.camera.model.ResType;
import com.neptune.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FilterItem;

@RunWith(RobolectricTestRunner.class)
public class CameraStarFilterItemViewTest {

    /**
     * Built on the application context with no attributes, and JUnit creates a new one for each
     * test.
     */
    private final CameraStarFilterItemView view = new CameraStarFilterItemView(RuntimeEnvironment.getApplication(), null);

    @Test
    public void namesShowExceptMore() {
        view.setFilterName("Haze");
        assertEquals("Haze", view.getFilterName());
        assertEquals(View.VISIBLE, view.findViewById(R.id.filter_name).getVisibility());

        view.setFilterName("more filters");
        // The "more filters" name hides the label as INVISIBLE, so it still takes up layout space.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.filter_name).getVisibility());
    }

    @Test
    public void loadsAssetIconAndShowsMaskWhenSelected() {
        FilterItem item = new FilterItem();
        item.iconPath = "filtericon/filter_haze.jpg";
        // ASSET makes the icon load from the app's assets at this path, and the test expects the
        // decoded bitmap to be 64 pixels wide.
        item.resType = ResType.ASSET;

        view.setFilterIcon(item);
        view.setIsSelected(true);

        ImageView icon = (ImageView) view.findViewById(R.id.filter_icon);
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, view.findViewById(R.id.filter_mask).getVisibility());
        view.setIsSelected(false);
        // Deselecting hides the mask as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.filter_mask).getVisibility());
    }
}
