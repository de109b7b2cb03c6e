package unnamed;

import com.brinedor.starcamera.application.InstaCameraApplication;
import com.brinedor.starcamera.camera.model.ResType;

import java.io.File;
import java.io.IOException;

/**
 * One filter of the camera's filter list.
 */
public class FilterItem {
    public int id;
    public String name;
    public String iconPath;
    public ResType resType = ResType.ASSET;

    /**
     * True when the icon is missing from where resType says it is.
     */
    public boolean isIconUnavailable() {
        // For any type but ASSET, iconPath is read as a file path.
        if (resType != ResType.ASSET) {
            return !new File(iconPath).isFile();
        }
        try {
            // Opened only to see whether the asset exists.
            InstaCameraApplication.appContext.getAssets().open(iconPath).close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
