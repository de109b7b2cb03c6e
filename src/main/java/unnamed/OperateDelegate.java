package unnamed;

import android.graphics.Bitmap;

/**
 * Receives the image that the editor's view has produced.
 */
public interface OperateDelegate {
    void onFilteredImageReady(Bitmap filtered);
}
