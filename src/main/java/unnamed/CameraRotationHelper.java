package unnamed;

import android.hardware.Camera;

/**
 * How far a camera's pictures must turn to stand upright.
 */
public class CameraRotationHelper {

    /** The sensor orientation of the first camera facing that way; 0 when there is none. */
    public static int getRotation(boolean frontFacing) {
        // One CameraInfo is reused, and each getCameraInfo call refills it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // Any camera that is not front-facing counts as back-facing, since facing is only
            // compared against front.
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == frontFacing) {
                return info.orientation;
            }
        }
        return 0;
    }
}
