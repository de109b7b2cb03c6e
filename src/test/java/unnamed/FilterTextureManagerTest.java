/*
 * Checks the eleven textures FilterTextureManager provides: their ids, that each icon and shadow
 * asset loads, and which shadow size getAssetPath picks for a frame ratio.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterTextureManagerTest {

    @Test
    public void elevenTexturesWithTheirIconAndShadowAssets() {
        List<FilterTexture> textures = FilterTextureManager.getInstance().getTextures();

        assertEquals(11, textures.size());
        assertEquals(10000, textures.get(0).getId());
        assertNotNull(FilterConfigUtils.loadAssetBitmap(textures.get(0).getIconPath()));
        // Textures 1 to 10 have ids 10501 to 10510 and a shadow for each of the four frame ratios
        // 1.6, 1, 0.75 and 9/16; texture 0, id 10000, is checked for its icon only.
        for (int i = 1; i <= 10; i++) {
            FilterTexture texture = textures.get(i);
            assertEquals(10500 + i, texture.getId());
            assertNotNull(FilterConfigUtils.loadAssetBitmap(texture.getIconPath()));
            for (float ratio : new float[] {1.6f, 1f, 0.75f, 0.5625f}) {
                assertNotNull(FilterConfigUtils.loadAssetBitmap(texture.getAssetPath(ratio)));
            }
        }
    }

    @Test
    public void shadowIsTheOneNearestToTheFrameShape() {
        FilterTexture texture = FilterTextureManager.getInstance().getTextures().get(7);

        // The folder nearest the ratio wins: 1.5 is 0.1 from 720/450 = 1.6 but 0.5 from 1, and 0.9
        // is 0.1 from 1 but 0.15 from 0.75.
        assertEquals("texture_flash_shadow/flash_shadow_720_450/7.jpg", texture.getAssetPath(1.5f));
        assertEquals("texture_flash_shadow/flash_shadow_720_720/7.jpg", texture.getAssetPath(0.9f));
        assertEquals("texture_flash_shadow/flash_shadow_720_960/7.jpg", texture.getAssetPath(0.75f));
        assertEquals("texture_flash_shadow/flash_shadow_720_1280/7.jpg", texture.getAssetPath(9f / 16));
    }
}
