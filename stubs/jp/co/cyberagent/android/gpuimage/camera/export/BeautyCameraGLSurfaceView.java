/*
 * Stand-in for the beauty camera view of the camera-and-GL-renderer library, which no package
 * registry serves: the plain camera view of CameraGLSurfaceView, placed from a layout.
 */
package jp.co.cyberagent.android.gpuimage.camera.export;

import android.content.Context;
import android.util.AttributeSet;

public class BeautyCameraGLSurfaceView extends CameraGLSurfaceView {

    public BeautyCameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
