/*
 * Holds one texture's id, name, icon and four shadow image paths, one for each frame shape. It
 * picks the path whose width/height ratio lies nearest a requested ratio. The paths are set one at
 * a time through setters. getAssetPath returns the nearest shape's path even when that path was
 * never set, in which case it is null.
 */
package unnamed;

import com.brinedor.starcamera.camera.model.ResType;

/**
 * A flash texture: its icon, and one shadow image for each frame shape 720x450, 720x720, 720x960
 * and 720x1280.
 */
public class FilterTexture {
    private int id;
    private String name;
    private String iconPath;
    private String shadowPath450;
    private String shadowPath720;
    private String shadowPath960;
    private String shadowPath1280;
    private ResType resType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setShadowPath450(String shadowPath450) {
        this.shadowPath450 = shadowPath450;
    }

    public void setShadowPath720(String shadowPath720) {
        this.shadowPath720 = shadowPath720;
    }

    public void setShadowPath960(String shadowPath960) {
        this.shadowPath960 = shadowPath960;
    }

    public void setShadowPath1280(String shadowPath1280) {
        this.shadowPath1280 = shadowPath1280;
    }

    public void setResType(ResType resType) {
        this.resType = resType;
    }

    /**
     * The shadow image whose shape (width / height) is nearest to the given ratio.
     */
    public String getAssetPath(float ratio) {
        String[] paths = {shadowPath450, shadowPath720, shadowPath960, shadowPath1280};
        // Width over height in the same order as paths: 1.6, 1.0, 0.75 and 0.5625.
        float[] ratios = {720f / 450, 720f / 720, 720f / 960, 720f / 1280};
        int nearest = 0;
        for (int i = 1; i < ratios.length; i++) {
            // Strict less-than keeps the earlier shape on a tie. For example, a ratio of 0.8 is
            // 0.05 from 0.75 and 0.2 from 1.0, so the 960 path wins.
            if (Math.abs(ratios[i] - ratio) < Math.abs(ratios[nearest] - ratio)) {
                nearest = i;
            }
        }
        return paths[nearest];
    }
}
