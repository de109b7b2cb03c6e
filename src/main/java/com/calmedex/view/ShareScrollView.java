/*
 * Builds a vertically scrolling panel of share buttons and reports which one the user taps. The
 * constructor reads the hideMomentItem attribute, then init puts a single vertical LinearLayout
 * inside the ScrollView and fills it with one row chosen by the default locale language: a
 * six-cell row from addItemChina for "zh", otherwise an eight-cell row from addItem. Each cell
 * gets a label, an icon, a tag string and a click listener. All listeners share mCurSelectedItem,
 * so only one cell stays selected across every row, and each tap passes the cell's tag to the
 * ShareActionListener set through setCallback. fillLayout and instragramNewView point into the row
 * built most recently.
 */
package com.calmedex.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.brinedor.starcamera.application.InstaCameraApplication;
import com.neptune.camera.R;

import java.util.Locale;

import unnamed.ShareActionListener;

public class ShareScrollView extends ScrollView {
    /**
     * Sole direct child of this ScrollView; every row built by addItem or addItemChina is placed
     * in it, stacked top to bottom.
     */
    private LinearLayout mLayout;

    /**
     * Tag strings stored on cells by init and handed back unchanged to
     * ShareActionListener.onShareAction when a cell is tapped; each value equals its constant's
     * name.
     */
    public static final String SHARE_FB = "SHARE_FB";
    public static final String SHARE_FB_MESSAGE = "SHARE_FB_MESSAGE";
    public static final String SHARE_TWITTER = "SHARE_TWITTER";
    public static final String SHARE_INSTAGRAM = "SHARE_INSTAGRAM";
    public static final String SHARE_TUMBLR = "SHARE_TUMBLR";

    //国际版
    public static final String SHARE_TALK = "SHARE_TALK";
    public static final String SHARE_LINE = "SHARE_LINE";

    //国内版
    public static final String SHARE_TIMELINE = "SHARE_TIMELINE";
    public static final String SHARE_WECHAT = "SHARE_WECHAT";
    public static final String SHARE_SINA = "SHARE_SINA";
    public static final String SHARE_QQ = "SHARE_QQ";

    private static final String TAG = "ShareScrollView";

    /**
     * Receiver of tap events; while it is null, taps still move the selection but nothing is
     * reported.
     */
    private ShareActionListener mCallback;

    /**
     * Cell currently in the selected state, shared by every click listener in every row so that
     * selecting one clears the previous one; null until the first tap.
     */
    private View mCurSelectedItem;

    /**
     * Can be called before or after rows are built, because each listener reads mCallback at click
     * time rather than capturing it.
     */
    public void setCallback(ShareActionListener callback) {
        mCallback = callback;
    }

    /**
     * Constructor used for XML inflation; it reads the custom attribute before init runs, so
     * addItemChina already sees the final hideMomentItem value.
     */
    public ShareScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // obtainStyledAttributes resolves this view's custom attribute set against attrs and the
        // current theme.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShareScrollView);

        // Field initializers have already run by this point, so the fallback passed here is false
        // when the attribute is absent from the XML.
        hideMomentItem = typedArray.getBoolean(R.styleable.ShareScrollView_hideMomentItem, hideMomentItem);
        // The TypedArray must be recycled once read; hideMomentItem keeps its own copy of the
        // boolean.
        typedArray.recycle();

        init();

    }

    /**
     * Programmatic constructor: no attributes are read, so hideMomentItem stays false and cell 4
     * of the six-cell row follows only the package-name rule.
     */
    public ShareScrollView(Context context) {
        super(context);
        init();
    }


    /**
     * Creates the container and adds the locale-specific default row; both constructors call it,
     * so every instance starts with one row unless building that row fails.
     */
    private final void init() {
        mLayout = new LinearLayout(getContext());
        // Width fills the ScrollView and height wraps the rows, which lets the ScrollView scroll
        // once the rows are taller than the view.
        mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLayout.setOrientation(LinearLayout.VERTICAL);

        // A ScrollView accepts only one direct child, so rows go into mLayout rather than into
        // this view.
        addView(mLayout);

        mLayout.removeAllViews();

        // Compares only the language part of the default locale: zh_CN and zh_TW both give "zh"
        // and take the six-cell branch, while en_US gives "en" and takes the eight-cell branch.
        // The check runs once at construction, so a later locale change does not rebuild the row.
        if (Locale.getDefault().getLanguage().compareTo("zh") == 0) {
            // Argument order fixes positions 1 to 6 in the six-cell layout; positions 2 and 4 are
            // the ones whose lineHorizLayout view addItemChina may hide.
            addItemChina(R.drawable.gr_share_weibo, SHARE_SINA, "新浪微博",
                    R.drawable.gr_share_wechat, SHARE_WECHAT, "微信好友",
                    R.drawable.gr_share_qq, SHARE_QQ, "QQ",
                    R.drawable.gr_share_timeline, SHARE_TIMELINE, "朋友圈",
                    R.drawable.gr_share_insta, SHARE_INSTAGRAM, "Instagram",
                    R.drawable.gr_share_fb, SHARE_FB, "Facebook");

        } else {
            // Eight cells fill every slot of share_row_eight_cells; none of these tags equals
            // "sync_instagram", so this row leaves instragramNewView unset.
            addItem(R.drawable.gr_share_insta, SHARE_INSTAGRAM, "Instagram",
                    R.drawable.gr_share_talk, SHARE_TALK, "Talk",
                    R.drawable.gr_share_line, SHARE_LINE, "Line",
                    R.drawable.gr_share_twitter, SHARE_TWITTER, "Twitter",
                    R.drawable.gr_share_fb, SHARE_FB, "Facebook",
                    R.drawable.gr_share_tumblr, SHARE_TUMBLR, "tumblr",
                    R.drawable.gr_share_fb_message, SHARE_FB_MESSAGE, "Messenger",
                    R.drawable.gr_share_weibo, SHARE_SINA, "sina"
            );
        }
    }

    /**
     * Root RelativeLayout of the row built last; every addItem or addItemChina call overwrites it,
     * and it stays null until a row has been inflated.
     */
    private RelativeLayout fillLayout;
    /**
     * Badge view of the last cell built whose tag equals "sync_instagram" ignoring case. It is
     * never cleared, so it can still refer to a row that addItemChina has since removed.
     */
    private View instragramNewView;

    /**
     * Has no effect until a row containing a "sync_instagram" cell has been built. Hiding uses
     * INVISIBLE, so the badge keeps its space in the layout.
     */
    public void setInstagramNewViewVisibility(boolean isShow) {
        if (instragramNewView != null) {
            instragramNewView.setVisibility(isShow ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Colors only the row built most recently, through fillLayout; a row must already exist,
     * because fillLayout is null before then.
     */
    public void setLayoutBackground(int color) {
        fillLayout.setBackgroundColor(color);
    }

    /**
     * Appends one row to mLayout using the eight-cell layout, filling only its first five slots;
     * the other slots keep what the layout file gives them. Each triple is an icon resource, a tag
     * string and a label. A null tag throws NullPointerException, which the catch below does not
     * handle.
     */
    public void addItem(int imageID1, String tag1, String text1,
                        int imageID2, String tag2, String text2,
                        int imageID3, String tag3, String text3,
                        int imageID4, String tag4, String text4,
                        int imageID5, String tag5, String text5) {
        try {
            // Inflated with no parent, so the root layout parameters from the XML are dropped and
            // mLayout.addView later gives the row LinearLayout defaults.
            View horizItemLayout = LayoutInflater.from(getContext()).inflate(R.layout.share_row_eight_cells, null);

            // Assigned before the row is known to succeed; if a later step throws, fillLayout
            // still points at this discarded row.
            fillLayout = (RelativeLayout) horizItemLayout.findViewById(R.id.relativelayout);
            View imageview1 = horizItemLayout.findViewById(R.id.shareImage1);
            TextView textView1 = (TextView) horizItemLayout.findViewById(R.id.shareText1);

            // The match ignores case, so "SYNC_INSTAGRAM" would also select flag_new1 as this
            // row's badge.
            if (tag1.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new1);
            }

            View verticalLine1 = horizItemLayout.findViewById(R.id.lineHorizLayout1);

            textView1.setText(text1);
            // The listener reads the tag back from the clicked view rather than capturing tag1, so
            // the value stored here is exactly what the callback receives.
            imageview1.setTag(tag1);

            // Selection rule shared by every cell: any other selected cell is deselected, the
            // tapped cell becomes mCurSelectedItem, and then the callback fires. Tapping the cell
            // that is already selected skips the swap but still reports it again.
            imageview1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // Identity comparison: only a different view object causes the old one to be
                    // deselected.
                    if (mCurSelectedItem != view) {

                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);

                        mCurSelectedItem = view;
                    }

                    view.setSelected(true);

                    if (mCallback != null) {
                        // The cast relies on the tag having been set with a String above; passing
                        // this ScrollView lets one listener serve several instances.
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });

            // ContextCompat.getDrawable throws Resources.NotFoundException for an unknown id,
            // which abandons the whole row through the catch below; the null check covers only a
            // null return, in which case the cell keeps its layout background.
            Drawable drawable = ContextCompat.getDrawable(getContext(), imageID1);
            if (drawable != null) {
                imageview1.setBackgroundDrawable(drawable);
            }

            // Each later match overwrites instragramNewView, so when several tags match, the badge
            // of the last matching cell wins.
            if (tag2.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new2);
            }

            View imageview2 = horizItemLayout.findViewById(R.id.shareImage2);
            TextView textView2 = (TextView) horizItemLayout.findViewById(R.id.shareText2);
            View verticalLine2 = horizItemLayout.findViewById(R.id.lineHorizLayout2);
            textView2.setText(text2);
            imageview2.setTag(tag2);
            imageview2.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });

            drawable = ContextCompat.getDrawable(getContext(), imageID2);
            if (drawable != null) {
                imageview2.setBackgroundDrawable(drawable);
            }

            if (tag3.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new3);
            }

            View imageview3 = horizItemLayout.findViewById(R.id.shareImage3);
            TextView textView3 = (TextView) horizItemLayout.findViewById(R.id.shareText3);
            View verticalLine3 = horizItemLayout.findViewById(R.id.lineHorizLayout3);
            textView3.setText(text3);
            imageview3.setTag(tag3);
            imageview3.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            drawable = ContextCompat.getDrawable(getContext(), imageID3);
            if (drawable != null) {
                imageview3.setBackgroundDrawable(drawable);
            }

            if (tag4.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new4);
            }

            View imageview4 = horizItemLayout.findViewById(R.id.shareImage4);

            TextView textView4 = (TextView) horizItemLayout.findViewById(R.id.shareText4);

            View verticalLine4 = horizItemLayout.findViewById(R.id.lineHorizLayout4);

            textView4.setText(text4);
            imageview4.setTag(tag4);
            imageview4.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            drawable = ContextCompat.getDrawable(getContext(), imageID4);
            if (drawable != null) {
                imageview4.setBackgroundDrawable(drawable);
            }

            // Slot 5 is the last one this overload fills.
            if (tag5.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new5);
            }

            View imageview5 = horizItemLayout.findViewById(R.id.shareImage5);

            TextView textView5 = (TextView) horizItemLayout.findViewById(R.id.shareText5);

            View verticalLine5 = horizItemLayout.findViewById(R.id.lineHorizLayout8);

            textView5.setText(text5);
            imageview5.setTag(tag5);
            imageview5.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            drawable = ContextCompat.getDrawable(getContext(), imageID5);
            if (drawable != null) {
                imageview5.setBackgroundDrawable(drawable);
            }
            // Added only after every cell is configured, so a resource failure partway through
            // never leaves a half-built row on screen.
            mLayout.addView(horizItemLayout);
        } catch (Resources.NotFoundException e) {
            // The exception goes to logcat and to Crashlytics as a non-fatal report; the method
            // then returns normally without adding the row.
            Log.e(TAG, e.getMessage());

            Crashlytics.logException(e);
        }
    }

    /**
     * When true, addItemChina hides the lineHorizLayout4 view whatever the package name. Only the
     * XML attribute read in the two-argument constructor sets it, and rows already built do not
     * react to it.
     */
    private boolean hideMomentItem = false;

    /**
     * Fills all eight slots of share_row_eight_cells, reusing one View and one TextView variable
     * for every cell; this works because each listener takes its cell from the onClick argument,
     * not from these variables.
     */
    public void addItem(int imageID1, String tag1, String text1,
                        int imageID2, String tag2, String text2,
                        int imageID3, String tag3, String text3,
                        int imageID4, String tag4, String text4,
                        int imageID5, String tag5, String text5,
                        int imageID6, String tag6, String text6,
                        int imageID7, String tag7, String text7,
                        int imageID8, String tag8, String text8
    ) {
        try {
            View horizItemLayout = LayoutInflater.from(getContext()).inflate(R.layout.share_row_eight_cells, null);

            fillLayout = (RelativeLayout) horizItemLayout.findViewById(R.id.relativelayout);
            View imageview = horizItemLayout.findViewById(R.id.shareImage1);
            TextView textView = (TextView) horizItemLayout.findViewById(R.id.shareText1);

            if (tag1.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new1);
            }

            View verticalLine = horizItemLayout.findViewById(R.id.lineHorizLayout1);

            textView.setText(text1);
            imageview.setTag(tag1);

            imageview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {

                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);

                        mCurSelectedItem = view;
                    }

                    view.setSelected(true);

                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });

            // Same drawable handling as the five-cell overload: an unknown id ends the row through
            // the catch, and a null result leaves the layout's background.
            Drawable drawable = ContextCompat.getDrawable(getContext(), imageID1);
            if (drawable != null) {
                imageview.setBackgroundDrawable(drawable);
            }

            if (tag2.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new2);
            }

            imageview = horizItemLayout.findViewById(R.id.shareImage2);
            textView = (TextView) horizItemLayout.findViewById(R.id.shareText2);
            verticalLine = horizItemLayout.findViewById(R.id.lineHorizLayout2);
            textView.setText(text2);
            imageview.setTag(tag2);
            imageview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });

            drawable = ContextCompat.getDrawable(getContext(), imageID2);
            if (drawable != null) {
                imageview.setBackgroundDrawable(drawable);
            }

            if (tag3.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new3);
            }

            imageview = horizItemLayout.findViewById(R.id.shareImage3);
            textView = (TextView) horizItemLayout.findViewById(R.id.shareText3);
            verticalLine = horizItemLayout.findViewById(R.id.lineHorizLayout3);
            textView.setText(text3);
            imageview.setTag(tag3);
            imageview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            drawable = ContextCompat.getDrawable(getContext(), imageID3);
            if (drawable != null) {
                imageview.setBackgroundDrawable(drawable);
            }

            if (tag4.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new4);
            }

            imageview = horizItemLayout.findViewById(R.id.shareImage4);
            textView = (TextView) horizItemLayout.findViewById(R.id.shareText4);
            verticalLine = horizItemLayout.findViewById(R.id.lineHorizLayout4);
            textView.setText(text4);
            imageview.setTag(tag4);
            imageview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            drawable = ContextCompat.getDrawable(getContext(), imageID4);
            if (drawable != null) {
                imageview.setBackgroundDrawable(drawable);
            }


            if (tag5.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new5);
            }

            imageview = horizItemLayout.findViewById(R.id.shareImage5);
            textView = (TextView) horizItemLayout.findViewById(R.id.shareText5);
            verticalLine = horizItemLayout.findViewById(R.id.lineHorizLayout5);
            textView.setText(text5);
            imageview.setTag(tag5);
            imageview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            drawable = ContextCompat.getDrawable(getContext(), imageID5);
            if (drawable != null) {
                imageview.setBackgroundDrawable(drawable);
            }

            if (tag6.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new6);
            }

            imageview = horizItemLayout.findViewById(R.id.shareImage6);
            textView = (TextView) horizItemLayout.findViewById(R.id.shareText6);
            verticalLine = horizItemLayout.findViewById(R.id.lineHorizLayout6);
            textView.setText(text6);
            imageview.setTag(tag6);
            imageview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });

            drawable = ContextCompat.getDrawable(getContext(), imageID6);
            if (drawable != null) {
                imageview.setBackgroundDrawable(drawable);
            }

            if (tag7.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new7);
            }

            imageview = horizItemLayout.findViewById(R.id.shareImage7);
            textView = (TextView) horizItemLayout.findViewById(R.id.shareText7);
            verticalLine = horizItemLayout.findViewById(R.id.lineHorizLayout7);
            textView.setText(text7);
            imageview.setTag(tag7);
            imageview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });

            drawable = ContextCompat.getDrawable(getContext(), imageID7);
            if (drawable != null) {
                imageview.setBackgroundDrawable(drawable);
            }

            // Slot 8 is the last one; a match here overrides any earlier match in this row.
            if (tag8.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = horizItemLayout.findViewById(R.id.flag_new8);
            }

            imageview = horizItemLayout.findViewById(R.id.shareImage8);
            textView = (TextView) horizItemLayout.findViewById(R.id.shareText8);
            verticalLine = horizItemLayout.findViewById(R.id.lineHorizLayout8);
            textView.setText(text8);
            imageview.setTag(tag8);
            imageview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });

            drawable = ContextCompat.getDrawable(getContext(), imageID8);
            if (drawable != null) {
                imageview.setBackgroundDrawable(drawable);
            }

            // Placed after any existing rows; this overload never clears mLayout, so calling it
            // again stacks another row below.
            mLayout.addView(horizItemLayout);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, e.getMessage());

            Crashlytics.logException(e);
        }
    }


    /**
     * Replaces all rows in mLayout with a single six-cell row from share_row_six_cells; unlike
     * addItem, it clears existing rows first. For cells 2 and 4 it also decides whether their
     * lineHorizLayout view stays visible.
     */
    public void addItemChina(int imageID1, String tag1, String text1,
                             int imageID2, String tag2, String text2,
                             int imageID3, String tag3, String text3,
                             int imageID4, String tag4, String text4,
                             int imageID5, String tag5, String text5,
                             int imageID6, String tag6, String text6) {
        // Cleared before inflation, so if inflation or a resource lookup throws, mLayout is left
        // empty rather than keeping the old rows.
        mLayout.removeAllViews();
        try {
            View localView = LayoutInflater.from(getContext()).inflate(R.layout.share_row_six_cells, null);

            fillLayout = (RelativeLayout) localView.findViewById(R.id.relativelayout);
            View view = localView.findViewById(R.id.shareImage1);
            TextView textView = (TextView) localView.findViewById(R.id.shareText1);

            if (tag1.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = localView.findViewById(R.id.flag_new1);
            }

            View horizontalView = localView.findViewById(R.id.lineHorizLayout1);
            textView.setText(text1);
            view.setTag(tag1);

            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {

                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);

                        mCurSelectedItem = view;
                    }

                    view.setSelected(true);

                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });

            Drawable drawable = ContextCompat.getDrawable(getContext(), imageID1);
            if (drawable != null) {
                view.setBackgroundDrawable(drawable);
            }

            if (tag2.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = localView.findViewById(R.id.flag_new2);
            }

            // From here on, each cell reuses view, textView and horizontalView; the listeners
            // still act on the right cell because they use the view passed to onClick.
            view = localView.findViewById(R.id.shareImage2);
            textView = (TextView) localView.findViewById(R.id.shareText2);
            horizontalView = localView.findViewById(R.id.lineHorizLayout2);

            // The application's package name decides cell 2's view: for the two listed packages it
            // keeps its inflated visibility, and for any other package it becomes GONE and takes
            // no space in the row. Any exception thrown here is only printed, leaving the view as
            // inflated while the row build continues.
            try {
                String pkgName = InstaCameraApplication.getInstance().getPackageName();
                // The empty branch is the keep-visible case; only the else branch changes
                // anything.
                if (pkgName.equalsIgnoreCase("com.brinedor.palette.paris") ||
                        pkgName.equalsIgnoreCase("com.brinedor.palette.summer")) {
                    //不隐藏
                } else {
                    horizontalView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            textView.setText(text2);
            view.setTag(tag2);

            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);

                        mCurSelectedItem = view;
                    }

                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });

            drawable = ContextCompat.getDrawable(getContext(), imageID2);
            if (drawable != null) {
                view.setBackgroundDrawable(drawable);
            }

            if (tag3.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = localView.findViewById(R.id.flag_new3);
            }

            view = localView.findViewById(R.id.shareImage3);
            textView = (TextView) localView.findViewById(R.id.shareText3);
            horizontalView = localView.findViewById(R.id.lineHorizLayout3);
            textView.setText(text3);
            view.setTag(tag3);
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            drawable = ContextCompat.getDrawable(getContext(), imageID3);
            if (drawable != null) {
                view.setBackgroundDrawable(drawable);
            }

            if (tag4.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = localView.findViewById(R.id.flag_new4);
            }

            view = localView.findViewById(R.id.shareImage4);

            textView = (TextView) localView.findViewById(R.id.shareText4);

            horizontalView = localView.findViewById(R.id.lineHorizLayout4);

            // Cell 4 has two rules, checked in order. If hideMomentItem is true, the view is
            // hidden without consulting the package. Otherwise the package rule from cell 2
            // applies: false with an unlisted package gives GONE, and false with a listed package
            // leaves the view visible.
            try {

                if (hideMomentItem) {
                    //在分享的时候支持隐藏微信朋友圈的分享项
                    horizontalView.setVisibility(View.GONE);
                } else {
                    String pkgName = InstaCameraApplication.getInstance().getPackageName();
                    if (pkgName.equalsIgnoreCase("com.brinedor.palette.paris") ||
                            pkgName.equalsIgnoreCase("com.brinedor.palette.summer")) {
                        //不隐藏
                    } else {
                        horizontalView.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            textView.setText(text4);
            view.setTag(tag4);
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            drawable = ContextCompat.getDrawable(getContext(), imageID4);
            if (drawable != null) {
                view.setBackgroundDrawable(drawable);
            }

            if (tag5.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = localView.findViewById(R.id.flag_new5);
            }

            view = localView.findViewById(R.id.shareImage5);

            textView = (TextView) localView.findViewById(R.id.shareText5);

            horizontalView = localView.findViewById(R.id.lineHorizLayout5);

            textView.setText(text5);
            view.setTag(tag5);
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            // This cell's icon is set directly rather than through ContextCompat.getDrawable, so there is no null
            // fallback. A missing resource throws NotFoundException, and the outer catch then
            // discards the whole row.
            view.setBackgroundResource(imageID5);

            // Sixth and last cell of the row; after it the row is attached.
            if (tag6.equalsIgnoreCase("sync_instagram")) {
                instragramNewView = localView.findViewById(R.id.flag_new6);
            }

            view = localView.findViewById(R.id.shareImage6);

            textView = (TextView) localView.findViewById(R.id.shareText6);
            horizontalView = localView.findViewById(R.id.lineHorizLayout6);
            textView.setText(text6);
            view.setTag(tag6);
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if (mCurSelectedItem != view) {
                        if (mCurSelectedItem != null)
                            mCurSelectedItem.setSelected(false);
                        mCurSelectedItem = view;
                    }
                    view.setSelected(true);
                    if (mCallback != null) {
                        mCallback.onShareAction((String) view.getTag(), ShareScrollView.this);
                    }
                }
            });
            drawable = ContextCompat.getDrawable(getContext(), imageID6);
            if (drawable != null) {
                view.setBackgroundDrawable(drawable);
            }

            // Becomes the only child of mLayout, because all views were removed at the start of
            // this method.
            mLayout.addView(localView);
        } catch (Resources.NotFoundException e) {
            // On a missing resource, the row is dropped after logging, and because mLayout was
            // already cleared, the panel shows no share buttons at all.
            Log.e(TAG, e.getMessage());
            Crashlytics.logException(e);
        }
    }
}
