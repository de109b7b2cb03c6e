/*
 * Robolectric tests for SimpleDialogFragment, run inside a bare FragmentActivity. A helper shows
 * the fragment, optionally with a listener that appends a token per callback to a shared
 * StringBuilder. The tests then check the inflated view's texts and visibility and the order of
 * the recorded callbacks. Pending fragment transactions must run before getView returns the
 * layout.
 */
package com.brinedor.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.neptune.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimpleDialogFragmentTest {

    /**
     * Each callback appends a token ending in ';', so one string comparison checks both which
     * callbacks fired and their order. JUnit builds a new instance per test, so this starts empty
     * each time.
     */
    private final StringBuilder calls = new StringBuilder();

    /**
     * Returns a fragment that is already showing. With withListener false, no listener is set, so
     * no click can record anything.
     */
    private SimpleDialogFragment show(boolean withListener) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        if (withListener) {
            // The listener is assigned straight to the field before show(), so it is in place
            // before the buttons can be clicked.
            fragment.listener = new SimpleDialogFragment.ActionListener() {
                @Override
                public void onCancelClicked() {
                    calls.append("cancel;");
                }

                @Override
                public void onDownloadClicked() {
                    calls.append("download;");
                }
            };
        }
        fragment.show(activity.getSupportFragmentManager(), "simple");
        // show() only queues a transaction, and without this step getView() would still be null in
        // the tests.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Runs main-looper work posted during showing, giving one second of simulated time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return fragment;
    }

    @Test
    public void showsItsTextsAndReportsEachButtonAndCancel() {
        SimpleDialogFragment fragment = show(true);
        View root = fragment.getView();

        assertEquals(View.VISIBLE, root.findViewById(R.id.view_container).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.txt_title).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.txt_message).getVisibility());
        Button cancel = (Button) root.findViewById(R.id.cancelButton);
        Button download = (Button) root.findViewById(R.id.downloadButton);
        assertEquals("Cancel", cancel.getText().toString());
        assertEquals("Download", download.getText().toString());

        // The expected trace "download;cancel;cancel;" comes from this click, then the cancel
        // button, then the dialog's own cancel().
        download.performClick();
        cancel.performClick();
        // Cancels the dialog directly rather than through a button, and the test expects this path
        // to report onCancelClicked as a second "cancel;".
        fragment.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("download;cancel;cancel;", calls.toString());
    }

    @Test
    public void showsTheTextsItWasGivenAndCanHideTheTitle() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        // All four texts are set before show(), and the assertions below read them back from the
        // views.
        fragment.setTitleText("New filters");
        fragment.setMessageText("Get the pack?");
        fragment.setDownloadText("Get");
        fragment.setCancelText("Later");
        fragment.show(activity.getSupportFragmentManager(), "simple");
        activity.getSupportFragmentManager().executePendingTransactions();
        View root = fragment.getView();

        assertEquals("New filters", ((TextView) root.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Get the pack?", ((TextView) root.findViewById(R.id.txt_message)).getText().toString());
        assertEquals("Get", ((Button) root.findViewById(R.id.downloadButton)).getText().toString());
        assertEquals("Later", ((Button) root.findViewById(R.id.cancelButton)).getText().toString());

        // A second fragment with its own tag, shown in the same activity, checks the hidden-title
        // case apart from the texts.
        SimpleDialogFragment untitled = new SimpleDialogFragment();
        untitled.setTitleHidden(true);
        untitled.show(activity.getSupportFragmentManager(), "untitled");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.GONE, untitled.getView().findViewById(R.id.txt_title).getVisibility());
    }

    @Test
    public void withoutListenerButtonsDoNothing() {
        SimpleDialogFragment fragment = show(false);

        fragment.getView().findViewById(R.id.downloadButton).performClick();
        fragment.getView().findViewById(R.id.cancelButton).performClick();
        // With no listener, the clicks must leave the dialog showing and record nothing.
        assertTrue(fragment.getDialog().isShowing());
        assertEquals("", calls.toString());
    }
}
