/*
 * Shows the no-open hint on a fresh Robolectric activity and checks that pressing its confirm
 * button closes the dialog and finishes the activity.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.neptune.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CamHintDialogTest {

    @Test
    public void confirmClosesHintAndFinishesActivity() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        CamHintDialog.showNoOpenHint(activity);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.surebutton).performClick();
        // Lets the main looper run the click's posted work before the dialog and activity state
        // are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
