package unnamed;

import android.app.Activity;
import android.view.Surface;

/**
 * How far the camera preview must turn for the screen as it is held.
 */
public class CameraOrientationHelper {

    public static int getDisplayOrientation(Activity activity, boolean frontFacing) {
        int[] degrees = {0, 90, 180, 270};
        // % 4 keeps the rotation inside the degrees table.
        int screen = degrees[activity.getWindowManager().getDefaultDisplay().getRotation() % 4];
        int sensor = CameraRotationHelper.getRotation(frontFacing);
        if (frontFacing) {
            // The front camera is mirrored, so its angle is taken the other way round. Example:
            // sensor 270 at screen 90 gives 0. A back camera with sensor 90 at screen 0 gives 90.
            return (360 - (sensor + screen) % 360) % 360;
        }
        return (sensor - screen + 360) % 360;
    }
}
