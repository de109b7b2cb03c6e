package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.neptune.camera.R;

/**
 * Tells the user that a video cannot be recorded.
 */
public class RecordErrorHelper {

    /** Shows the message, or the default one about the microphone when it is null. */
    public static void showRecordError(Activity activity, String message) {
        // Needs the main thread and an activity that is still showing. OK only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message != null ? message : activity.getString(R.string.record_mic_unavailable))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
