/*
 * Tests FileSystemActivity, a folder browser that opens on the parent of the current save folder.
 * Setup builds a small tree in app storage: a save folder with one subfolder, an empty folder and
 * a dotted folder. The tests read rows straight from the list adapter, click them to move between
 * folders, create folders through a dialog and pick a save folder.
 */
package com.brinedor.starcamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.neptune.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.ImageFileUtil;

@RunWith(RobolectricTestRunner.class)
public class FileSystemActivityTest {

    private File pictures;
    private FileSystemActivity activity;

    @Before
    public void setUp() {
        pictures = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage/Pictures");
        // Pictures ends up holding NeptuneCamera/Trips, Empty and .thumbnails, and the dotted one
        // must never be listed.
        new File(pictures, "NeptuneCamera/Trips").mkdirs();
        new File(pictures, "Empty").mkdirs();
        new File(pictures, ".thumbnails").mkdirs();
        // The save folder is given with a trailing "/", yet the screen still opens on its parent,
        // Pictures, as the first test checks.
        ImageFileUtil.setSaveDir(new File(pictures, "NeptuneCamera").getAbsolutePath() + "/");
        // The activity is started only after the tree and save folder exist, so its first listing
        // already sees them.
        activity = Robolectric.setupActivity(FileSystemActivity.class);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.list_files);
    }

    /**
     * Builds each row afresh from the adapter rather than reading laid-out list children, and
     * returns the first row whose name matches. It throws AssertionError if none does. The tests
     * click these detached rows directly, so navigation runs from each row's own click listener.
     */
    private View row(String name) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            if (((TextView) row.findViewById(R.id.txt_file_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private int emptyTextVisibility() {
        return activity.findViewById(R.id.null_tv).getVisibility();
    }

    @Test
    public void listsTheSaveFoldersParentWithoutDottedNames() {
        assertEquals(pictures.getAbsolutePath(), ((TextView) activity.findViewById(R.id.txt_showfile)).getText().toString());
        // Only two rows appear, because .thumbnails is left out.
        assertEquals(2, list().getAdapter().getCount());
        row("NeptuneCamera");
        row("Empty");
        assertEquals(View.INVISIBLE, emptyTextVisibility());
    }

    @Test
    public void walksIntoAFolderAndBackUp() {
        row("NeptuneCamera").performClick();
        // Inside NeptuneCamera the only entry is Trips.
        assertEquals(1, list().getAdapter().getCount());
        row("Trips");

        activity.findViewById(R.id.btn_path_back).performClick();
        assertEquals(2, list().getAdapter().getCount());

        row("Empty").performClick();
        // An empty folder gives zero rows and shows the empty-folder text.
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, emptyTextVisibility());
    }

    private void createFolder(String folderName) {
        activity.findViewById(R.id.btn_new_folder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(folderName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the positive button before the test checks disk and list.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createsANewFolderOnce() {
        createFolder("Holidays");
        assertTrue(new File(pictures, "Holidays").isDirectory());
        row("Holidays");

        createFolder("Holidays");
        // A second folder with the same name gives the folder_exists toast, and the list keeps
        // three rows: NeptuneCamera, Empty and Holidays.
        assertEquals(activity.getString(R.string.folder_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void pickingAFolderSetsTheSaveFolder() {
        row("Empty").findViewById(R.id.btn_select_folder).performClick();

        // The picked folder becomes the save folder as an absolute path with no trailing "/".
        assertEquals(new File(pictures, "Empty").getAbsolutePath(), ImageFileUtil.getSaveDir());
        // The row is rebuilt after the pick, so its activated state comes from the adapter's
        // current save folder.
        assertTrue(row("Empty").isActivated());
    }
}
