/*
 * Builds the share panel directly from a context and an attribute set under different default
 * locales, then checks which targets it lays out, which cells it hides, and how taps select a cell
 * and report it. Each test sets the default locale before building the panel, and the After hook
 * restores the JVM default so later tests in the same process are not affected. The three id
 * arrays let a test reach a target's icon, label or row cell by its index.
 */
package com.calmedex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.neptune.camera.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import unnamed.ShareActionListener;

@RunWith(RobolectricTestRunner.class)
public class ShareScrollViewTest {

    /**
     * Parallel arrays: index i in IMAGES and in TEXTS names the icon and label of the same target,
     * while CELLS names six row containers.
     */
    private static final int[] IMAGES = {R.id.shareImage1, R.id.shareImage2, R.id.shareImage3, R.id.shareImage4,
            R.id.shareImage5, R.id.shareImage6, R.id.shareImage7, R.id.shareImage8};
    private static final int[] TEXTS = {R.id.shareText1, R.id.shareText2, R.id.shareText3, R.id.shareText4,
            R.id.shareText5, R.id.shareText6, R.id.shareText7, R.id.shareText8};
    private static final int[] CELLS = {R.id.lineHorizLayout1, R.id.lineHorizLayout2, R.id.lineHorizLayout3,
            R.id.lineHorizLayout4, R.id.lineHorizLayout5, R.id.lineHorizLayout6};

    /**
     * Captured when the test instance is created, before the test changes the default.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private ShareScrollView build() {
        // Every panel here is built with hideMomentItem set to true, the setting under which the
        // Chinese test expects two cells to be gone.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.hideMomentItem, "true").build();
        return new ShareScrollView(RuntimeEnvironment.getApplication(), attrs);
    }

    private String label(View panel, int i) {
        return ((TextView) panel.findViewById(TEXTS[i])).getText().toString();
    }

    @Test
    public void englishRowHoldsTheEightTargets() {
        Locale.setDefault(Locale.US);
        ShareScrollView panel = build();

        String[] labels = {"Instagram", "Talk", "Line", "Twitter", "Facebook", "tumblr", "Messenger", "sina"};
        for (int i = 0; i < 8; i++) {
            assertEquals(labels[i], label(panel, i));
        }
        // The seventh icon carries the Messenger share type as its tag, and that tag is what a tap
        // reports.
        assertEquals(ShareScrollView.SHARE_FB_MESSAGE, panel.findViewById(R.id.shareImage7).getTag());
    }

    @Test
    public void chineseRowHoldsSixCellsWithTheHiddenOnesHidden() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        ShareScrollView panel = build();

        assertEquals("QQ", label(panel, 2));
        assertEquals(ShareScrollView.SHARE_FB, panel.findViewById(R.id.shareImage6).getTag());
        // The Chinese row has no seventh icon, so the lookup returns null.
        assertEquals(null, panel.findViewById(R.id.shareImage7));
        // Cells 2 and 4 are expected to be gone; the others stay visible.
        int[] visibility = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < 6; i++) {
            assertEquals(visibility[i], panel.findViewById(CELLS[i]).getVisibility());
        }
    }

    @Test
    public void tapSelectsOnlyThatCellAndReportsItsTag() {
        Locale.setDefault(Locale.US);
        ShareScrollView panel = build();
        View instagram = panel.findViewById(R.id.shareImage1);
        View twitter = panel.findViewById(R.id.shareImage4);

        // This tap comes before any callback is set, so selecting has to work without a listener.
        instagram.performClick();
        assertTrue(instagram.isSelected());

        final Object[] reported = new Object[2];
        panel.setCallback(new ShareActionListener() {
            @Override
            public void onShareAction(String shareType, Object source) {
                reported[0] = shareType;
                reported[1] = source;
            }
        });
        twitter.performClick();

        assertTrue(twitter.isSelected());
        assertFalse(instagram.isSelected());
        assertEquals(ShareScrollView.SHARE_TWITTER, reported[0]);
        // The panel reports itself as the source, not the view that was tapped.
        assertSame(panel, reported[1]);
    }
}
