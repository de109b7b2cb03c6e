/*
 * Checks how CameraFilterManager handles its saved filter list under cameraFilterCommon: a first
 * run saves fourteen defaults, a later run reads the saved JSON back and drops entries whose icon
 * asset will not load, a one-item saved list leaves the defaults in place, and name lookup ignores
 * case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brinedor.beautyui.secnewui.filter.CameraFilterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraFilterManagerTest {

    private String storedList() {
        // Null when nothing is saved yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CameraFilter", Context.MODE_PRIVATE)
                .getString("cameraFilterCommon", null);
    }

    private void storeList(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("CameraFilter", Context.MODE_PRIVATE)
                .edit().putString("cameraFilterCommon", json).commit();
    }

    @Test
    public void firstRunSavesTheFourteenDefaults() {
        CameraFilterManager manager = new CameraFilterManager();

        assertTrue(manager.needsDefaults);
        assertEquals(14, manager.filterItems.size());
        assertEquals("Natural", manager.filterItems.get(0).filterName);
        assertEquals("B&W", manager.filterItems.get(13).filterName);
        for (CameraFilterItem item : manager.filterItems) {
            // The icon path is the failure message, so a missing asset names itself.
            assertNotNull(item.iconPath, FilterConfigUtils.loadAssetBitmap(item.iconPath));
        }
        assertTrue(storedList().contains("\"filterName\":\"Haze\""));
    }

    @Test
    public void nextStartReadsTheSavedListAndDropsItemsWithoutIcon() {
        new CameraFilterManager();
        // The first construction saved the defaults; this edit sets every stored level of 0.9 to
        // 0.5 and points the B&W icon at an absent asset.
        storeList(storedList().replace("\"filterLevel\":0.9", "\"filterLevel\":0.5")
                .replace("filtericon/filter_bw.jpg", "filtericon/missing.jpg"));

        CameraFilterManager manager = new CameraFilterManager();

        assertEquals(false, manager.needsDefaults);
        // Dropping B&W leaves 13 items, so Serene, still at index 12, carries the edited 0.5
        // level.
        assertEquals(13, manager.filterItems.size());
        assertEquals("Serene", manager.filterItems.get(12).filterName);
        assertEquals(0.5f, manager.filterItems.get(12).filterLevel, 0f);
    }

    @Test
    public void invalidCacheKeepsTheDefaults() {
        storeList("[{\"filterName\":\"Only\",\"iconPath\":\"filtericon/filter_haze.jpg\"}]");

        CameraFilterManager manager = new CameraFilterManager();

        // The single saved item is rejected; the defaults are kept and written back.
        assertEquals(14, manager.filterItems.size());
        assertTrue(storedList().contains("\"filterName\":\"Natural\""));
    }

    @Test
    public void findByNameIgnoresCase() {
        CameraFilterManager manager = CameraFilterManager.getInstance();

        // Index 2 of the defaults is Haze; lookup returns that same object, and null when no name
        // matches.
        assertSame(manager.filterItems.get(2), manager.findByName("hAZE"));
        assertNull(manager.findByName("Nothing"));
    }
}
