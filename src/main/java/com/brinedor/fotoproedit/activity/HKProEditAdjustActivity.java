/*
 * Runs the photo editing screen: it loads one image (from the shared ImageCache after a capture,
 * or from a content URI), shows it in an AdjustGLSurfaceView, and applies LUT filters, texture
 * blends, tone sliders, rotation and flips before saving and sharing. Filter and blend renders run
 * on plain threads over a copy of baseBitmap and return to the UI thread to replace the GL view's
 * image; tone sliders set values on the GL view directly. Frames read back from the GL view arrive
 * in onFilteredImageReady, which saves and shares them when saveRequested is set and otherwise
 * makes them the new base. Thumbnails render one at a time, each result posted through a Handler
 * that starts the next.
 */
package com.brinedor.fotoproedit.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.flurry.android.FlurryAgent;
import com.brinedor.fotoproedit.activity.adjust.AdjustButtomItemView;
import com.brinedor.fotoproedit.activity.adjust.AdjustGLSurfaceView;
import com.brinedor.fotoproedit.view.TextureItemView;
import com.brinedor.starcamera.application.InstaCameraApplication;
import com.brinedor.starcamera.camera.model.FilterInfo;
import com.brinedor.starcamera.camera.model.FilterInfoManager;
import com.brinedor.starcamera.main.FullscreenActivity;
import com.neptune.camera.R;
import com.calmedex.view.ShareScrollView;
import com.calmedex.view.TFilterListScrollView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.data.BlendFilterInfo;

import unnamed.AppRater;
import unnamed.BitmapUtils;
import unnamed.DensityUtil;
import unnamed.DialogHelper;
import unnamed.EventLogger;
import unnamed.FilterConfigUtils;
import unnamed.FilterFactory;
import unnamed.FilterRecipe;
import unnamed.FilterRenderer;
import unnamed.FilterTexture;
import unnamed.FilterTextureManager;
import unnamed.ImageCache;
import unnamed.ImageFileUtil;
import unnamed.ImageProcessor;
import unnamed.OperateDelegate;
import unnamed.PrefsUtils;
import unnamed.ProgressDialogHelper;
import unnamed.ShareActionListener;
import unnamed.ShareHelper;
import unnamed.TrackingUtil;

/**
 * Serves as the callback target for four sources: texture item taps (onTextureSelected), filter
 * list taps (onFilterSelected), GL output (onFilteredImageReady) and share panel actions
 * (onShareAction). Nearly all state lives in plain fields. Worker threads write only sourceBitmap,
 * baseBitmap and editedBitmap, then hop back with runOnUiThread or a Handler before touching
 * views, so view work in new code should follow the same pattern.
 */
public class HKProEditAdjustActivity extends FullscreenActivity implements TextureItemView.Listener, TFilterListScrollView.Callback, OperateDelegate, ShareActionListener {
    /**
     * Extra keys read once in onCreate. A caller either passes EXTRA_IMAGE_URI as a URI string, or
     * sets EXTRA_FROM_CAMERA to true so the bitmap is taken from ImageCache instead; the camera
     * flag wins when both are present. Missing extras fall back to level 0.7, id 10000 and
     * watermark on.
     */
    public static String EXTRA_IMAGE_URI = "SelectedImageUri";
    public static String EXTRA_FROM_CAMERA = "FromCamera";
    public static String EXTRA_SELECTED_FILTER_ID = "SelectedFilterId";
    public static String EXTRA_SELECTED_FILTER_LEVEL = "SelectedFilterLevel";
    public static String EXTRA_SELECTED_TEXTURE_LEVEL = "SelectedTextureLevel";
    public static String EXTRA_SELECTED_BLEND_ID = "SelectedBlendId";
    public static String EXTRA_USE_DATE_WATERMARK = "useDateWaterMark";
    private String logTag = "HKProEditAdjustActivity";
    /**
     * sourceBitmap is the image as loaded (rotated first for camera images) and is what the GL
     * view starts with and what the press-and-hold preview shows. baseBitmap is the committed
     * image every new filter or blend starts from. editedBitmap holds the latest filter, blend,
     * rotate or flip result.
     */
    private Bitmap sourceBitmap;
    private Bitmap baseBitmap;
    private Bitmap editedBitmap;
    /**
     * Both stay null until a save has written a file in onFilteredImageReady; every share path
     * checks one of them first, so share buttons do nothing before the first save.
     */
    private Bitmap shareBitmap;
    private Uri shareUri;

    private AdjustButtomItemView brightnessButton;
    private AdjustButtomItemView balanceButton;
    private AdjustButtomItemView sharpenButton;
    private AdjustButtomItemView contrastButton;
    private AdjustButtomItemView saturationButton;
    private AdjustButtomItemView shadowButton;
    private AdjustButtomItemView colorTempButton;
    private AdjustButtomItemView highlightButton;
    private FrameLayout glContainer;

    private FrameLayout backButton;
    private FrameLayout saveButton;
    private FrameLayout closeAdjustButton;
    private FrameLayout completeAdjustButton;
    private FrameLayout rotateRightButton;
    private FrameLayout flipHorizontalButton;
    private FrameLayout flipVerticalButton;
    private TextView adjustTitleText;
    private ImageView previewImageView;
    private ImageButton filterTabButton;
    private ImageButton adjustTabButton;
    private FrameLayout filterPanel;
    private FrameLayout adjustPanel;
    private FrameLayout texturePanel;
    private TFilterListScrollView filterListView;

    /**
     * Ids, not list positions: they are compared with FilterInfo.id and FilterTexture.getId().
     * Save and "done" put the filter id back to 10000, the same value onCreate uses when the extra
     * is absent.
     */
    private int selectedFilterId;
    private int selectedTextureId;

    /**
     * Downscaled copy of baseBitmap that every filter thumbnail is rendered from; setupFilterList
     * builds it at 50dp square and resetFilterSelection rebuilds it at 40dp from the current base.
     */
    private Bitmap thumbBitmap;

    private SeekBar filterSeekBar;
    private SeekBar adjustSeekBar;
    private SeekBar textureSeekBar;
    private FrameLayout adjustSeekLayout;
    private FrameLayout filterSeekLayout;
    private FrameLayout textureSeekLayout;
    private LinearLayout rotateLayout;
    private FrameLayout shareLayout;

    private FrameLayout filterDoneButton;
    private ImageView filterDoneIcon;
    private TextView adjustProgressText;
    private TextView filterProgressText;
    private TextView textureProgressText;
    private ImageButton shareFacebookButton;
    private ImageButton shareInstagramButton;
    private ImageButton shareLineButton;
    private ImageButton shareTwitterButton;
    private ImageButton shareMessengerButton;
    private ImageButton shareWeiboButton;
    private ShareScrollView shareScrollView;
    private HorizontalScrollView textureScrollView;
    private ImageButton textureTabButton;


    FrameLayout dateContainer;
    LinearLayout closeDateLayout;
    LinearLayout noDateLayout;
    LinearLayout dateDetailLayout;
    ImageView noDatePointIcon;
    ImageView watermarkBoundIcon;
    ImageView dateDetailPointIcon;
    TextView waterMarkText;
    TextView yearText;
    TextView monthText;
    TextView dayText;
    FrameLayout watermarkContainer;
    ImageView noWatermarkIcon;

    /**
     * Loads the picked photo; its result comes back through textureLoadListener.
     */
    ImageProcessor textureLoader;

    LinearLayout textureRow;

    /**
     * Filled by setupTextureList in the same order as textures, so setTextureIcon can treat
     * position i as textures[i] and onTextureSelected can clear the mask on every other item.
     */
    ArrayList<TextureItemView> textureViews = new ArrayList<>();


    /**
     * Gets a bitmap of the watermark text view through FilterConfigUtils.captureView, so what is
     * burned into the photo follows the view's current text, font and visibility.
     */
    private Bitmap captureWatermarkBitmap() {
        return FilterConfigUtils.captureView(waterMarkText);
    }

    /**
     * Slides the date picker panel up by animating its bottom margin from minus its height to zero
     * over 200 ms; it returns at once if the panel is already visible, so repeated taps do not
     * start overlapping animations.
     */
    private void showDateContainer() {
        if (dateContainer.getVisibility() == View.VISIBLE) return;

        int height = dateContainer.getHeight();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, height);
        valueAnimator.setDuration(200);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dateContainer.getLayoutParams();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer animatedValue = (Integer) animation.getAnimatedValue();
                // Example: with a 300 px tall panel the margin runs -300, -150, 0, moving the
                // panel from fully below its resting place to fully shown; requestLayout is needed
                // because changing the params object alone does not trigger a new layout.
                params.bottomMargin = -height + animatedValue;
                dateContainer.requestLayout();
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                dateContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                dateContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    /**
     * Reverse of showDateContainer: the bottom margin goes from 0 to minus the height. The panel
     * stays VISIBLE until the animation ends, so a show request during those 200 ms returns early
     * and the panel still ends up hidden.
     */
    private void hideDateContainer() {
        if (dateContainer.getVisibility() != View.VISIBLE) return;
        int height = dateContainer.getHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, height);
        valueAnimator.setDuration(200);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dateContainer.getLayoutParams();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer animatedValue = (Integer) animation.getAnimatedValue();
                params.bottomMargin = 0 - animatedValue;
                dateContainer.requestLayout();
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE rather than GONE keeps the panel measured, so getHeight() still gives
                // the real height the next time showDateContainer animates.
                dateContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    /**
     * Values accepted for the "ori" extra. applyExifRotation turns them into rotations: 1 gives
     * 270°, 3 gives 90°, 6 gives 0° and 8 gives 180°; any other value leaves the camera bitmap as
     * it is. The default 6 therefore means no turn.
     */
    private final int exifOrientation6 = 6;
    private final int exifOrientation3 = 3;
    private final int exifOrientation1 = 1;
    private final int exifOrientation8 = 8;
    private int exifOrientation = exifOrientation6;

    /**
     * Each key is both a view tag and a key into adjustValues. applyAdjustValue and the click
     * handlers compare keys with ==, which matches only because currentAdjustKey is taken from the
     * tag through String.toString(), which returns the same object, so the tag has to be set from
     * these very fields.
     */
    private String brightnessKey = "adjust_brightness";

    private String balanceKey = "adjust_balance";

    private String contrastKey = "adjust_constrait";

    private String sharpnessKey = "adjust_Sharpness";

    private String saturationKey = "adjust_saturation";

    private String highlightKey = "adjust_highlight";
    private String shadowKey = "adjust_sshadow";
    private String colorTempKey = "adjust_colortemp";
    private String cornerKey = "adjust_corner";
    private String exposureKey = "adjust_exposure";
    private String rotateKey = "adjust_rotate";
    /**
     * filterModeActive is true while the filter tab shows and makes applyAdjustValue ignore input.
     * saveRequested tells the next onFilteredImageReady that the frame is a save, not an adjust
     * commit. filterThumbsFresh is false once the base has changed and thumbnails need a rebuild.
     */
    private boolean filterModeActive = true;
    private boolean saveRequested = false;
    private boolean filterThumbsFresh = false;
    private ArrayList<FilterInfo> filterInfos = new ArrayList<>();
    private ArrayList<FilterTexture> textures = new ArrayList<>();
    /**
     * Filter strength from 0 to 1; the filter seek bar shows it multiplied by 100, so 0.7 appears
     * as 70.
     */
    private float filterLevel = 0.7f;
    private boolean useDateWatermark;
    private float textureLevel = 0.7f;
    /**
     * Key of the adjust tool last opened; it stays null until an adjust button is tapped, and it
     * also names the timed tracking event that is started on open and ended on commit.
     */
    private String currentAdjustKey;

    private AdjustGLSurfaceView glSurfaceView;
    /**
     * Slider value when the adjust panel opened. Close re-applies it to undo a drag; an adjust
     * commit re-applies it after the base is replaced.
     */
    private int savedAdjustProgress;
    private int selectedFilterIndex = 0;
    private int selectedTextureIndex = 0;


    /**
     * Last slider value per adjust key, so reopening a tool puts its slider back where the user
     * left it.
     */
    private HashMap<String, Integer> adjustValues;

    /**
     * Rotates or flips editedBitmap and shows the result. Each tap works on the previous result,
     * so four rotations return to the starting orientation. The base is not touched here; close in
     * the rotate panel restores baseBitmap, and only a commit makes the change permanent.
     */
    private View.OnClickListener transformClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bitmap newBitmap = null;
            switch (v.getId()) {
                case R.id.btn_rotate_right:
                    newBitmap = rotateBitmap(editedBitmap, 90);
                    break;
                case R.id.btn_flip_h:
                    newBitmap = flipBitmap(editedBitmap, 0);
                    break;
                case R.id.btn_flip_v:
                    newBitmap = flipBitmap(editedBitmap, 1);
                    break;
            }
            // flipBitmap returns null for an unknown mode, and that case is skipped here, so the
            // GL view keeps its current image.
            if (newBitmap != null && newBitmap != baseBitmap) {
                editedBitmap = newBitmap;
                glSurfaceView.updateOriImage(editedBitmap);
            }
        }
    };

    /**
     * Starts a save: it marks saveRequested and asks the GL view for its frame, then at once
     * resets the filter UI to "no filter" and counts the save for the rating prompt. The file is
     * written later in onFilteredImageReady.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveRequested = true;

            Bitmap unmarkedBitmap = editedBitmap;
            if (useDateWatermark) {
                Bitmap capture = captureWatermarkBitmap();
                // The watermark is burned into editedBitmap only for the GL save, and the plain
                // image is put back after it, so later edits and saves do not carry it. The saved
                // file comes from the GL frame in onFilteredImageReady, not from this bitmap.
                editedBitmap = FilterConfigUtils.addWatermark(HKProEditAdjustActivity.this, editedBitmap, capture);
            }
            glSurfaceView.saveImage();
            editedBitmap = unmarkedBitmap;

            logFilterSaved();
            logEvent("Saved_Photo");

            // The latest result becomes the base, so a filter picked after saving is applied on
            // top of the saved look rather than on the earlier base.
            if (editedBitmap != null) {
                baseBitmap = editedBitmap;
            }

            filterSeekLayout.setVisibility(View.INVISIBLE);
            textureSeekLayout.setVisibility(View.INVISIBLE);

            // Puts the filter state back to its starting values: strength 70, id 10000, no item
            // selected, and thumbnails rebuilt from the new base.
            filterSeekBar.setProgress(70);
            filterLevel = 0.7f;
            selectedFilterId = 10000;

            filterListView.cancelSelected();
            resetFilterSelection();

            // Running count of saves, reset to 0 when the rating dialog is dismissed;
            // showRatingDialog needs it to reach 3.
            PrefsUtils.putInt("SavePhotoTimes", PrefsUtils.getInt("SavePhotoTimes", 0) + 1);

            // The one-second delay gives the save flow time to open its processing dialog and
            // share panel before the rating dialog is checked.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRatingDialog();
                }
            }, 1000);
        }
    };

    /**
     * Routes each share button to its helper. All targets but one take the saved bitmap copy; the
     * messenger target needs the FileProvider URI of the saved file instead.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_share_instagram:
                    if (shareBitmap != null) shareInstagram(shareBitmap);
                    break;
                case R.id.btn_share_line:
                    if (shareBitmap != null) shareLine(shareBitmap);
                    break;
                case R.id.btn_share_twitter:
                    if (shareBitmap != null) shareTwitter(shareBitmap);
                    break;
                case R.id.btn_share_fb:
                    if (shareBitmap != null) shareFacebook(shareBitmap);
                    break;
                case R.id.btn_share_fb_message:
                    if (shareUri != null) shareFacebookMessenger(shareUri);
                    break;
                case R.id.btn_share_weibo:
                    if (shareBitmap != null) shareWeibo(shareBitmap);
                    break;

            }
        }
    };

    /**
     * Close and complete both dismiss the adjust panel, but differ in what they do to the image
     * first.
     */
    private View.OnClickListener adjustPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_close:
                    // Rotation changes are undone by reloading the committed base; other tools are
                    // undone by re-applying the value the slider had when the panel opened.
                    if (currentAdjustKey == rotateKey) {
                        glSurfaceView.updateOriImage(baseBitmap);
                    } else {
                        applyAdjustValue(savedAdjustProgress);
                    }
                    break;
                case R.id.btn_complet:
                    // saveImage is called without saveRequested, so the frame it yields takes the
                    // commit branch of onFilteredImageReady and becomes the new base.
                    glSurfaceView.saveImage();
                    break;
            }
            toggleAdjustPanel(false);
        }
    };

    /**
     * Opens the adjust panel for the tapped tool, whose tag names its key. The rotate tool shows
     * the rotate and flip buttons in place of the slider; every other tool loads its stored value
     * into the slider.
     */
    private View.OnClickListener adjustItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            currentAdjustKey = v.getTag().toString();
            trackEventStart(currentAdjustKey);
            adjustTitleText.setText(((AdjustButtomItemView) v).getText());
            if (currentAdjustKey == rotateKey) {
                rotateLayout.setVisibility(View.VISIBLE);

                adjustSeekBar.setVisibility(View.INVISIBLE);

            } else {
                rotateLayout.setVisibility(View.INVISIBLE);
                adjustSeekBar.setVisibility(View.VISIBLE);

                // The map value is unboxed to int, so every key a button carries must have an
                // entry from setupAdjustButtons. setProgress also fires adjustSeekBarListener,
                // which re-applies the stored value to the GL view.
                int progress = adjustValues.get(currentAdjustKey);
                savedAdjustProgress = progress;
                adjustSeekBar.setProgress(progress);
            }
            toggleAdjustPanel(true);
        }
    };
    private ProgressDialogHelper processingDialog;
    /**
     * Handles the three bottom tabs and all watermark controls. Each tab shows its own panel,
     * hides the other two and sets the selected state of all three buttons; only the filter tab
     * sets filterModeActive, which blocks applyAdjustValue.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_filter:
                    setFilterPanelVisible(true);
                    setAdjustPanelVisible(false);
                    setTexturePanelVisible(false);
                    filterModeActive = true;
                    filterTabButton.setSelected(true);

                    textureSeekLayout.setVisibility(View.INVISIBLE);

                    adjustTabButton.setSelected(false);
                    textureTabButton.setSelected(false);

                    // Thumbnails are rebuilt only after the base image changed, which sets
                    // filterThumbsFresh to false; a rendering chain still running keeps its
                    // position.
                    if (!filterThumbsFresh) {
                        filterThumbsFresh = true;
                        filterPos = 1;
                        resetFilterSelection();
                    }

                    break;
                // Opening the adjust or texture tab marks thumbnails as fresh; an adjust commit
                // clears the flag again, so a later return to the filter tab rebuilds them from
                // the new base.
                case R.id.btn_adjust:
                    filterThumbsFresh = true;
                    setFilterPanelVisible(false);
                    setTexturePanelVisible(false);
                    setAdjustPanelVisible(true);
                    filterSeekLayout.setVisibility(View.INVISIBLE);
                    textureSeekLayout.setVisibility(View.INVISIBLE);
                    filterModeActive = false;
                    filterTabButton.setSelected(false);
                    textureTabButton.setSelected(false);
                    adjustTabButton.setSelected(true);

                    break;
                case R.id.btn_texture:
                    filterThumbsFresh = true;
                    setFilterPanelVisible(false);
                    setAdjustPanelVisible(false);
                    setTexturePanelVisible(true);
                    filterSeekLayout.setVisibility(View.INVISIBLE);
                    filterModeActive = false;
                    filterTabButton.setSelected(false);
                    adjustTabButton.setSelected(false);
                    textureTabButton.setSelected(true);

                    break;
                // The watermark box toggles the date panel; its inner rows set useDateWatermark,
                // which decides whether a save burns the date text into the file.
                case R.id.fl_watermark_container:
                    showDateContainer();
                    break;
                case R.id.ll_close_date:
                    hideDateContainer();
                    break;
                // The row and its point icon do the same thing, so tapping either gives the same
                // five visibilities and flag.
                case R.id.ll_no_date:
                    noDatePointIcon.setVisibility(View.VISIBLE);
                    dateDetailPointIcon.setVisibility(View.GONE);
                    waterMarkText.setVisibility(View.GONE);
                    noWatermarkIcon.setVisibility(View.VISIBLE);
                    watermarkBoundIcon.setVisibility(View.GONE);
                    useDateWatermark = false;
                    break;
                case R.id.ll_date_detail:
                    noDatePointIcon.setVisibility(View.GONE);
                    dateDetailPointIcon.setVisibility(View.VISIBLE);
                    waterMarkText.setVisibility(View.VISIBLE);
                    noWatermarkIcon.setVisibility(View.GONE);
                    watermarkBoundIcon.setVisibility(View.VISIBLE);
                    useDateWatermark = true;
                    break;
                case R.id.ll_no_date_point:
                    noDatePointIcon.setVisibility(View.VISIBLE);
                    dateDetailPointIcon.setVisibility(View.GONE);
                    waterMarkText.setVisibility(View.GONE);
                    noWatermarkIcon.setVisibility(View.VISIBLE);
                    watermarkBoundIcon.setVisibility(View.GONE);
                    useDateWatermark = false;
                    break;
                case R.id.ll_date_detail_point:
                    noDatePointIcon.setVisibility(View.GONE);
                    dateDetailPointIcon.setVisibility(View.VISIBLE);
                    waterMarkText.setVisibility(View.VISIBLE);
                    noWatermarkIcon.setVisibility(View.GONE);
                    watermarkBoundIcon.setVisibility(View.VISIBLE);
                    useDateWatermark = true;
                    break;
            }
        }
    };

    /**
     * Receives the photo decoded by loadTextures. Only the first bitmap of the list is read. A
     * null bitmap means the load failed: the user sees a toast and the screen closes, as it has
     * nothing to show.
     */
    ImageProcessor.Listener textureLoadListener = new ImageProcessor.Listener() {
        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onLoaded(ArrayList<Bitmap> bitmaps, int pageId) {
            Bitmap bitmap = bitmaps.get(0);
            if (bitmap == null) {
                dismissProcessingDialog();
                Toast.makeText(getApplicationContext(), R.string.photo_load_fail, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                sourceBitmap = bitmap;
                // The base is a mutable ARGB_8888 copy, so filter work on baseBitmap never changes
                // sourceBitmap, which the preview keeps showing as the original.
                baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                if (sourceBitmap != null) {
                    dismissProcessingDialog();
                    showEditedImage();
                }
            }
        }
    };


    /**
     * Reads the launch extras, binds every view and listener, and fills the date texts, then
     * starts the image load; the image-dependent setup (GL view, filter and texture lists,
     * watermark position) waits until the load finishes and calls showEditedImage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pro_edit_adjust);

        String loadUri = null;
        boolean fromCamera = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Orientation code for camera images, read before loading because applyExifRotation
            // uses it on the worker thread.
            exifOrientation = intent.getIntExtra("ori", exifOrientation6);
            selectedFilterId = intent.getIntExtra(EXTRA_SELECTED_FILTER_ID, 10000);
            filterLevel = intent.getFloatExtra(EXTRA_SELECTED_FILTER_LEVEL, 0.7f);
            textureLevel = intent.getFloatExtra(EXTRA_SELECTED_TEXTURE_LEVEL, 0.7f);
            selectedTextureId = intent.getIntExtra(EXTRA_SELECTED_BLEND_ID, 10000);
            useDateWatermark = intent.getBooleanExtra(EXTRA_USE_DATE_WATERMARK, true);
            fromCamera = intent.getBooleanExtra(EXTRA_FROM_CAMERA, false);
            loadUri = intent.getStringExtra(EXTRA_IMAGE_URI);
        }

        balanceButton = (AdjustButtomItemView) findViewById(R.id.btn_balance);
        brightnessButton = (AdjustButtomItemView) findViewById(R.id.btn_brightness);
        sharpenButton = (AdjustButtomItemView) findViewById(R.id.btn_sharpen);
        saturationButton = (AdjustButtomItemView) findViewById((R.id.btn_saturation));
        contrastButton = (AdjustButtomItemView) findViewById(R.id.btn_comtrait);
        highlightButton = (AdjustButtomItemView) findViewById(R.id.btn_hightlight);
        colorTempButton = (AdjustButtomItemView) findViewById(R.id.btn_colotemp);
        shadowButton = (AdjustButtomItemView) findViewById(R.id.btn_shadow);

        adjustSeekBar = (SeekBar) findViewById(R.id.adjust_seekbar);
        filterSeekBar = (SeekBar) findViewById(R.id.filter_seekbar);
        textureSeekBar = (SeekBar) findViewById(R.id.texture_seekbar);
        adjustSeekLayout = (FrameLayout) findViewById(R.id.ly_seek_adjust);
        filterSeekLayout = (FrameLayout) findViewById(R.id.ly_seek_filter);
        textureSeekLayout = (FrameLayout) findViewById(R.id.ly_seek_texture);
        rotateLayout = (LinearLayout) findViewById(R.id.ly_rotate);

        backButton = (FrameLayout) findViewById(R.id.btn_pre);
        saveButton = (FrameLayout) findViewById(R.id.btn_save);
        closeAdjustButton = (FrameLayout) findViewById(R.id.btn_close);
        completeAdjustButton = (FrameLayout) findViewById(R.id.btn_complet);
        rotateRightButton = (FrameLayout) findViewById(R.id.btn_rotate_right);
        flipHorizontalButton = (FrameLayout) findViewById(R.id.btn_flip_h);
        flipVerticalButton = (FrameLayout) findViewById(R.id.btn_flip_v);
        filterDoneButton = (FrameLayout) findViewById(R.id.btn_filter_done);
        filterDoneIcon = (ImageView) findViewById(R.id.iv_filter_done);

        adjustProgressText = (TextView) findViewById(R.id.txt_progress);
        filterProgressText = (TextView) findViewById(R.id.txt_filter_progress);
        textureProgressText = (TextView) findViewById(R.id.txt_texture_progress);

        shareScrollView = (ShareScrollView) findViewById((R.id.share_scroll_view));
        shareFacebookButton = (ImageButton) findViewById(R.id.btn_share_fb);
        shareInstagramButton = (ImageButton) findViewById(R.id.btn_share_instagram);
        shareLineButton = (ImageButton) findViewById(R.id.btn_share_line);
        shareTwitterButton = (ImageButton) findViewById(R.id.btn_share_twitter);
        shareMessengerButton = (ImageButton) findViewById(R.id.btn_share_fb_message);
        shareWeiboButton = (ImageButton) findViewById(R.id.btn_share_weibo);
        shareScrollView.setCallback(this);

        adjustTitleText = (TextView) findViewById(R.id.tv_adjust_fun);

        // These views are bound before setupListeners runs, because it attaches click listeners to
        // closeShareButton and shareLayout.
        shareLayout = (FrameLayout) findViewById(R.id.layout_share);
        shareBottomContainer = (FrameLayout) findViewById(R.id.bottom_share_container);
        shareTipsLayout = (FrameLayout) findViewById(R.id.ly_share_tips);
        closeShareButton = (FrameLayout) findViewById(R.id.btn_close_share);

        glContainer = (FrameLayout) findViewById(R.id.gl_container);

        // Needs the buttons found above; the seek bar listeners are set later by
        // setupAdjustButtons, after the bars are found.
        setupListeners();

        setupAdjustButtons();

        filterTabButton = (ImageButton) findViewById(R.id.btn_filter);
        adjustTabButton = (ImageButton) findViewById(R.id.btn_adjust);
        textureScrollView = (HorizontalScrollView) findViewById(R.id.texture_scroll_view);
        textureTabButton = (ImageButton) findViewById(R.id.btn_texture);
        // Uses textureScrollView and textureSeekBar, so it must come after both findViewById
        // calls.
        setupTextureSeekBar();

        textureTabButton.setOnClickListener(tabClickListener);
        filterTabButton.setOnClickListener(tabClickListener);
        adjustTabButton.setOnClickListener(tabClickListener);
        filterTabButton.setSelected(true);
        adjustPanel = (FrameLayout) findViewById(R.id.ly_adjust);
        filterPanel = (FrameLayout) findViewById(R.id.ly_filter);
        texturePanel = (FrameLayout) findViewById(R.id.fl_texture);
        filterListView = (TFilterListScrollView) findViewById(R.id.filter_list_view);

        dateContainer = (FrameLayout) findViewById(R.id.date_container);
        closeDateLayout = (LinearLayout) findViewById(R.id.ll_close_date);
        noDateLayout = (LinearLayout) findViewById(R.id.ll_no_date);
        dateDetailLayout = (LinearLayout) findViewById(R.id.ll_date_detail);
        findViewById(R.id.ll_no_date_point).setOnClickListener(tabClickListener);
        findViewById(R.id.ll_date_detail_point).setOnClickListener(tabClickListener);
        noDateLayout.setOnClickListener(tabClickListener);
        dateDetailLayout.setOnClickListener(tabClickListener);
        noDatePointIcon = (ImageView) findViewById(R.id.iv_no_date_point);
        watermarkBoundIcon = (ImageView) findViewById(R.id.iv_watermark_bound);

        dateDetailPointIcon = (ImageView) findViewById(R.id.iv_date_detail_point);
        waterMarkText = (TextView) findViewById(R.id.tv_water_mark);
        noWatermarkIcon = (ImageView) findViewById(R.id.iv_no_watermark);

        watermarkContainer = (FrameLayout) findViewById(R.id.fl_watermark_container);
        watermarkContainer.setOnClickListener(tabClickListener);

        yearText = (TextView) findViewById(R.id.tv_year);
        monthText = (TextView) findViewById(R.id.tv_month);
        dayText = (TextView) findViewById(R.id.tv_day);

        // The same typeface goes on the watermark text and the three date fields, so the burned-in
        // watermark matches what the panel shows.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/UnidreamLED.ttf");
        dayText.setTypeface(typeface);
        monthText.setTypeface(typeface);
        yearText.setTypeface(typeface);
        waterMarkText.setTypeface(typeface);

        closeDateLayout.setOnClickListener(tabClickListener);

        // The watermark text uses the two-digit year and three spaces between fields; for example
        // a date of 5 March in a year ending 24 renders as "24   03   05".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy   MM   dd");
        Date date = new Date();
        String format = simpleDateFormat.format(date);
        Calendar calendar = Calendar.getInstance();
        waterMarkText.setText(format);
        String year = calendar.get(Calendar.YEAR) + "";
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; March gives 2 + 1 = 3, which
        // the padding below shows as "03".
        String month = calendar.get(Calendar.MONTH) % 12 + 1 + "";
        String day = calendar.get(Calendar.DATE) + "";

        Log.i(logTag, "onCreate: " + year + month + day);

        yearText.setText(year);
        // Single-digit month and day get a leading zero, for example 7 becomes "07"; the year is
        // the full four-digit value.
        monthText.setText(month.length() <= 1 ? "0" + month : month);
        dayText.setText(day.length() > 1 ? day : "0" + day);

        // With neither the camera flag nor a URI, nothing is loaded and the screen stays without
        // an image; the GL view is then never created, which the null checks in onPause, onResume
        // and applyAdjustValue cover.
        if (fromCamera) {
            loadCameraImage();
        } else if (loadUri != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(Uri.parse(loadUri));

            loadTextures(uris);
        }
    }

    /**
     * Places the 71dp watermark box near the bottom-left corner of the shown image, using the same
     * centring rules as showEditedImage, and syncs its icons with useDateWatermark.
     */
    private void updateWatermarkPosition(Point point) {
        if (watermarkContainer.getVisibility() != View.VISIBLE) {
            watermarkContainer.setVisibility(View.VISIBLE);
        }

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                DensityUtil.dpToPx(this, 71), DensityUtil.dpToPx(this, 71));
        // Example on a 1080 px wide screen at density 3 with a 1032 px wide image: the image's
        // left edge is at (1080 - 1032) / 2 = 24 px, and the box sits 36 px (12dp) to the left of
        // it, at -12 px.
        layoutParams.leftMargin = (screenWidth - point.x) / 2 - DensityUtil.dpToPx(this, 12);
        // Image top (same formula as showEditedImage) plus image height gives the image's bottom
        // edge; the box's own height and 20dp more are subtracted so it sits just inside that
        // edge. getHeight() is 0 until the box has been laid out once.
        layoutParams.topMargin =
                (screenHeight - DensityUtil.dpToPx(this, 184) - point.y) / 2 + DensityUtil.dpToPx(this, 44) + point.y - watermarkContainer.getHeight() - DensityUtil.dpToPx(this, 20);
        watermarkContainer.setLayoutParams(layoutParams);
        watermarkContainer.requestLayout();

        if (useDateWatermark) {
            noDatePointIcon.setVisibility(View.GONE);
            dateDetailPointIcon.setVisibility(View.VISIBLE);
            watermarkBoundIcon.setVisibility(View.VISIBLE);
            waterMarkText.setVisibility(View.VISIBLE);
            noWatermarkIcon.setVisibility(View.GONE);
        } else {
            noDatePointIcon.setVisibility(View.VISIBLE);
            dateDetailPointIcon.setVisibility(View.GONE);
            watermarkBoundIcon.setVisibility(View.GONE);
            waterMarkText.setVisibility(View.GONE);
            noWatermarkIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds an empty horizontal row to the texture scroll view and wires the texture strength
     * slider. The slider applies only on release, because each change re-runs a full blend on a
     * worker thread.
     */
    private void setupTextureSeekBar() {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // This placeholder row is removed by setupTextureList, which clears the scroll view before
        // adding the real list, since a HorizontalScrollView may hold only one child.
        textureScrollView.addView(linearLayout, params);
        textureSeekBar.setProgress((int) (textureLevel * 100));

        textureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateTextureLabel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                textureProgressText.setText(String.valueOf(seekBar.getProgress()));
                textureProgressText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Example: releasing at 45 sets textureLevel to 0.45 before applyCurrentFilter
                // re-runs the blend.
                textureLevel = progress / 100f;

                applyCurrentFilter();
                textureProgressText.setVisibility(View.INVISIBLE);
            }


        });
    }

    /**
     * Wires touch, navigation, save, transform, done and share controls. All views used here must
     * already be bound in onCreate, or the calls fail with a NullPointerException.
     */
    private void setupListeners() {
        // Holding a finger on the image shows previewImageView, which carries sourceBitmap, over
        // the GL view for a before/after look; moves keep it shown and any other action, such as
        // up or cancel, hides it. Returning true keeps the stream of events coming to this
        // listener.
        glContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (previewImageView != null) {
                            previewImageView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        if (previewImageView != null) {
                            previewImageView.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
                return true;
            }
        });

        closeAdjustButton.setOnClickListener(adjustPanelClickListener);
        completeAdjustButton.setOnClickListener(adjustPanelClickListener);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        saveButton.setOnClickListener(saveClickListener);

        rotateRightButton.setOnClickListener(transformClickListener);
        flipHorizontalButton.setOnClickListener(transformClickListener);
        flipVerticalButton.setOnClickListener(transformClickListener);

        filterDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilterDone();
            }
        });

        closeShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSharePanel(false);
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dismiss share panel if user clicks empty area.

                toggleSharePanel(false);
            }
        });
        shareFacebookButton.setOnClickListener(shareClickListener);
        shareInstagramButton.setOnClickListener(shareClickListener);
        shareMessengerButton.setOnClickListener(shareClickListener);
        shareLineButton.setOnClickListener(shareClickListener);
        shareTwitterButton.setOnClickListener(shareClickListener);
        shareWeiboButton.setOnClickListener(shareClickListener);
    }

    /**
     * Commits the shown filter result as the new base and resets the filter UI to "no filter", the
     * same reset the save handler does.
     */
    private void onFilterDone() {
        logFilterSelected();
        // With no filtered image yet (none selected), the base stays as it is.
        if (editedBitmap != null) {
            baseBitmap = editedBitmap;
        }
        // Reloading the base also drops any live filter preview, since the GL view now shows
        // exactly what new filters will start from.
        glSurfaceView.updateOriImage(baseBitmap);

        filterSeekLayout.setVisibility(View.INVISIBLE);
        filterSeekBar.setProgress(70);
        filterLevel = 0.7f;
        selectedFilterId = 10000;

        filterListView.cancelSelected();
        resetFilterSelection();
    }

    /**
     * Takes the captured bitmap from the shared ImageCache on a worker thread, orients it and
     * makes a mutable base copy there, then builds the editor on the UI thread. A missing or
     * recycled bitmap closes the screen.
     */
    private void loadCameraImage() {
        showProcessingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                sourceBitmap = ImageCache.getInstance().getCachedBitmap();

                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    applyExifRotation();
                    baseBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HKProEditAdjustActivity.this.showEditedImage();
                            dismissProcessingDialog();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProcessingDialog();
                            HKProEditAdjustActivity.this.finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Turns sourceBitmap by the angle chosen from exifOrientation, using createBitmap with
     * filtering. Each branch makes a new bitmap, even the 0° one. If creation throws, for example
     * on low memory, the stack trace is printed and sourceBitmap keeps its last value.
     */
    private void applyExifRotation() {
        try {
            Matrix mtx = new Matrix();
            if (exifOrientation == exifOrientation1) {
                mtx.postRotate(270);
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), mtx, true);
            } else if (exifOrientation == exifOrientation3) {
                mtx.postRotate(90);
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), mtx, true);
            } else if (exifOrientation == exifOrientation6) {
                mtx.postRotate(0);
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), mtx, true);
            } else if (exifOrientation == exifOrientation8) {
                mtx.postRotate(180);
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), mtx, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the filter strip with one item per FilterInfo, each starting with the same plain
     * thumbnail, then starts the render chain that replaces items 1 onward one by one and marks
     * the preselected filter.
     */
    private void setupFilterList() {
        filterInfos = FilterInfoManager.getInstance().getFilterInfos();
        thumbBitmap = BitmapUtils.scale(baseBitmap, DensityUtil.dpToPx(this, 50), DensityUtil.dpToPx(this, 50));
        selectedFilterIndex = 0;
        int i = 0;
        for (FilterInfo filterInfo : filterInfos) {
            // Finds the list position of the id from the intent; with several matches the last
            // wins, and with none the first item (index 0) stays selected.
            if (selectedFilterId == filterInfo.id) {
                selectedFilterIndex = i;
            }
            i++;
            filterListView.addFilterItem(thumbBitmap, filterInfo.name);
        }

        filterListView.setCallback(this);
        processNextFilterThumb();

        filterListView.setItemSelected(selectedFilterIndex, true);
    }

    /**
     * Sets starting slider values, tags, icons and listeners for the eight adjust buttons. Tone
     * tools centred on 50 show 0 in the label; shadow and highlight start at 0 and their label
     * shows the raw value.
     */
    private void setupAdjustButtons() {
        adjustValues = new HashMap<String, Integer>();
        adjustValues.put(brightnessKey, 50);
        adjustValues.put(balanceKey, 50);
        adjustValues.put(contrastKey, 50);
        adjustValues.put(sharpnessKey, 50);
        adjustValues.put(exposureKey, 50);
        adjustValues.put(saturationKey, 50);
        adjustValues.put(colorTempKey, 50);
        adjustValues.put(shadowKey, 0);
        adjustValues.put(highlightKey, 0);
        adjustValues.put(cornerKey, 50);
        balanceButton.setOnClickListener(adjustItemClickListener);
        sharpenButton.setOnClickListener(adjustItemClickListener);
        brightnessButton.setOnClickListener(adjustItemClickListener);
        contrastButton.setOnClickListener(adjustItemClickListener);
        saturationButton.setOnClickListener(adjustItemClickListener);
        colorTempButton.setOnClickListener(adjustItemClickListener);
        shadowButton.setOnClickListener(adjustItemClickListener);
        highlightButton.setOnClickListener(adjustItemClickListener);

        sharpenButton.setTag(sharpnessKey);
        balanceButton.setTag(balanceKey);
        brightnessButton.setTag(brightnessKey);
        contrastButton.setTag(contrastKey);
        saturationButton.setTag(saturationKey);
        colorTempButton.setTag(colorTempKey);
        shadowButton.setTag(shadowKey);
        highlightButton.setTag(highlightKey);

        brightnessButton.setSelected(false);
        saturationButton.setSelected(false);
        contrastButton.setSelected(false);
        sharpenButton.setSelected(false);
        colorTempButton.setSelected(false);
        shadowButton.setSelected(false);
        highlightButton.setSelected(false);
        balanceButton.setSelected(false);

        sharpenButton.setData(R.drawable.gr_color_sharpen, R.string.sharpen);
        contrastButton.setData(R.drawable.gr_color_contrast, R.string.contrast);
        balanceButton.setData(R.drawable.gr_color_wb, R.string.white_balance);
        saturationButton.setData(R.drawable.gr_color_saturation, R.string.saturation);
        brightnessButton.setData(R.drawable.gr_color_gamma, R.string.brightness);
        colorTempButton.setData(R.drawable.gr_color_temperature, R.string.color_temperature);
        shadowButton.setData(R.drawable.gr_color_shadow, R.string.shadow);
        highlightButton.setData(R.drawable.gr_color_highlight, R.string.highlight);
        // Both bars run from 0 to 100, which is what the progress-to-value formulas in
        // applyAdjustValue and the /100f conversions assume.
        adjustSeekBar.setMax(100);
        adjustSeekBar.setProgress(50);

        updateAdjustLabel(50);

        adjustSeekBar.setOnSeekBarChangeListener(adjustSeekBarListener);
        filterSeekBar.setMax(100);
        filterSeekBar.setProgress((int) (filterLevel * 100));
        filterSeekBar.setOnSeekBarChangeListener(filterSeekBarListener);
    }

    /**
     * Filter strength slider: the label follows every move, but the filter is re-rendered only on
     * release, as each render copies and processes the full base on a worker thread.
     */
    private SeekBar.OnSeekBarChangeListener filterSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateFilterLabel(progress);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            filterProgressText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // Example: releasing at 30 sets filterLevel to 0.3 and re-runs the current filter or
            // blend with it.
            filterLevel = progress / 100f;
            applyCurrentFilter();
            filterProgressText.setVisibility(View.INVISIBLE);
        }

    };

    /**
     * Unlike the filter slider, this one applies on every progress change, since applyAdjustValue
     * only sets values on the GL view and does no bitmap work.
     */
    private SeekBar.OnSeekBarChangeListener adjustSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            adjustProgressText.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            adjustProgressText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateAdjustLabel(progress);
            applyAdjustValue(progress);

        }

    };

    /**
     * Each handler holds only a weak reference to this activity, so a pending thumbnail message
     * does not keep a finished screen alive; once the activity is gone the chain stops.
     */
    FilterHandler filterHandler = new FilterHandler(this);
    private Bitmap textureBitmap = null;
    private Bitmap lutBitmap = null;
    TextureHandler textureHandler = new TextureHandler(this);


    /**
     * Renders a filter recipe over a copy of baseBitmap on a worker thread and shows the result; a
     * pass-through recipe just reloads the base. A null recipe does nothing.
     */
    private void applyFilterAsync(final FilterRecipe filterRecipe, String filterName) {
        if (filterRecipe != null) {
            try {
                Log.d("EditDebug", "start  do filter operation:" + filterName);
                if (filterRecipe.passThrough) {
                    glSurfaceView.updateOriImage(baseBitmap);
                } else {
                    showProcessingDialog();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Working on a copy keeps baseBitmap unchanged, so choosing
                                // another filter or strength always starts from the committed
                                // image rather than stacking filters.
                                Bitmap tempBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                editedBitmap = FilterRenderer.applyFilter(HKProEditAdjustActivity.this, tempBitmap, filterRecipe, filterLevel);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        glSurfaceView.updateOriImage(editedBitmap);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProcessingDialog();
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the picked photo through ImageProcessor, capped at
     * FilterConfigUtils.getMaxImageSize(1); the decoded list comes back in
     * textureLoadListener.onLoaded. A setup failure only prints the stack trace, leaving the
     * screen without an image.
     */
    private void loadTextures(ArrayList<Uri> uris) {
        try {
            textureLoader = new ImageProcessor();
            textureLoader.setListener(textureLoadListener);
            textureLoader.setUris(uris);
            textureLoader.setMaxImageSize(FilterConfigUtils.getMaxImageSize(1));
            textureLoader.executeTask(new ArrayList[]{uris});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the editing area once an image is loaded: it sizes and centres the GL container,
     * creates the GL view with sourceBitmap, adds the preview overlay, then fills the filter and
     * texture lists, places the watermark and applies the filter chosen at launch.
     */
    private void showEditedImage() {
        Point colorFillSize = fitImageSize();
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.width = colorFillSize.x;
        layoutParams.height = colorFillSize.y;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.leftMargin = (screenWidth - colorFillSize.x) / 2;
        // The area for the image is the screen height less 184dp of bars; the image is centred in
        // it and moved down by 44dp. Example at density 3 on a 1920 px screen with a 774 px tall
        // image: (1920 - 552 - 774) / 2 + 132 = 429 px.
        layoutParams.topMargin =
                (screenHeight - DensityUtil.dpToPx(this, 184) - colorFillSize.y) / 2 + DensityUtil.dpToPx(this, 44);
        glContainer.setLayoutParams(layoutParams);

        // The GL view is created here rather than in onCreate because setOriImage needs the loaded
        // bitmap; until then glSurfaceView is null.
        glSurfaceView = new AdjustGLSurfaceView(this);
        glSurfaceView.setBackgroundColor(0xffffff);
        glSurfaceView.setOriImage(sourceBitmap);
        glSurfaceView.setOperateDelegate(this);

        glContainer.addView(glSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The preview view is added after the GL view so it is drawn on top when the touch
        // listener makes it visible.
        if (previewImageView == null) {
            previewImageView = new ImageView(this);
            previewImageView.setScaleType(ImageView.ScaleType.FIT_START);
            glContainer.addView(previewImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        previewImageView.setImageBitmap(sourceBitmap);
        previewImageView.setVisibility(View.INVISIBLE);

        // Picks the white icon when the image is wide and tall enough to almost fill its area
        // (within 60dp of the width and 214dp of the height), and the dark icon otherwise.
        if (colorFillSize.x >= screenWidth - DensityUtil.dpToPx(this, 60) && colorFillSize.y >= screenHeight - DensityUtil.dpToPx(this, 214)) {
            filterDoneIcon.setImageResource(R.drawable.gr_filter_done_white);
        } else {
            filterDoneIcon.setImageResource(R.drawable.gr_filter_done_dark);
        }

        // Order matters: the filter list needs baseBitmap for thumbnails, the texture list needs
        // sourceBitmap for the aspect ratio, and applyCurrentFilter needs the GL view created
        // above.
        setupFilterList();

        setupTextureList();

        updateWatermarkPosition(colorFillSize);
        applyCurrentFilter();
    }

    /**
     * Builds one TextureItemView per texture in a fresh row and preloads the bitmap of the texture
     * chosen at launch, so applyCurrentFilter takes the blend path when one was preselected.
     */
    private void setupTextureList() {
        textures = FilterTextureManager.getInstance().getTextures();
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // A HorizontalScrollView accepts a single direct child, so the placeholder row from
        // setupTextureSeekBar has to go first.
        textureScrollView.removeAllViews();
        textureScrollView.addView(linearLayout, params);
        textureRow = linearLayout;
        for (FilterTexture texture : textures) {
            TextureItemView textureItemView = new TextureItemView(this);
            if (texture.getId() == selectedTextureId) {
                // The asset is chosen by the image's width-to-height ratio; for a 4000 × 3000
                // photo getAssetPath receives 1.333.
                textureBitmap = FilterConfigUtils.loadAssetBitmap(texture.getAssetPath(
                        sourceBitmap.getWidth() * 1.0f / sourceBitmap.getHeight() * 1.0f));
                textureItemView.showMask(true);
            }
            textureItemView.setmInfo(texture);
            textureItemView.setListener(this);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams1.gravity = Gravity.LEFT | Gravity.BOTTOM;
            linearLayout.addView(textureItemView, layoutParams1);
            textureViews.add(textureItemView);
        }
    }

    /**
     * List position of the next texture thumbnail to render; it starts at 1, so item 0 is never
     * rendered by the chain.
     */
    int texturePos = 1;

    /**
     * Renders one texture thumbnail per call on a worker thread and posts it to textureHandler,
     * whose handler sets the icon and calls this method again, so thumbnails are made one after
     * another until texturePos reaches the end of the list.
     */
    private void processNextTexture() {
        if (texturePos < textures.size()) {
            Log.i(logTag, "texturePos: " + texturePos);
            final FilterTexture filterTexture = textures.get(texturePos);
            texturePos++;
            final FilterRecipe recipe = FilterFactory.getInstance(this).createTextureRecipe(
                    filterTexture, glSurfaceView.getWidth() * 1.0f / glSurfaceView.getHeight() * 1.0f);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap tempBitmap = thumbBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    BlendFilterInfo blendFilterInfo = new BlendFilterInfo();
                    blendFilterInfo.e = filterLevel;
                    blendFilterInfo.d = recipe.lutBitmap;
                    blendFilterInfo.a = BlendFilterInfo.EnumBlendType.BLEND_TYPE_SCREEN;
                    blendFilterInfo.b = recipe.textureBitmap;

                    Bitmap bitmap = FilterRenderer.applyBlend(HKProEditAdjustActivity.this, tempBitmap, blendFilterInfo, 0);
                    Message msg = Message.obtain(textureHandler, 0, bitmap);
                    textureHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Receives each rendered texture thumbnail and continues the chain on the UI thread. A null
     * bitmap ends the chain, since nothing posts the next render.
     */
    static class TextureHandler extends Handler {

        private WeakReference<HKProEditAdjustActivity> activityRef;

        public TextureHandler(HKProEditAdjustActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final HKProEditAdjustActivity activity = activityRef.get();
            if (activity == null || msg == null) return;

            final Bitmap bitmap = (Bitmap) msg.obj;
            if (bitmap != null) {
                // Posting to glContainer runs the icon update on the UI thread after any pending
                // layout work for that view.
                activity.glContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.setTextureIcon(bitmap);
                        activity.processNextTexture();
                    }
                });
            }
        }
    }

    /**
     * Scales the image to fit inside the screen less 16dp of width and 184dp of height, keeping
     * its ratio. At density 3 on a 1080 × 1920 screen the box is 1032 × 1368; a 4000 × 3000 photo
     * is wider than the box, so ratio = 4000 / 1032 ≈ 3.88 and the result is 1032 × 774.
     */
    private Point fitImageSize() {
        float screenWidth = getResources().getDisplayMetrics().widthPixels - DensityUtil.dpToPx(this, 16);

        float screenHeight = getResources().getDisplayMetrics().heightPixels - DensityUtil.dpToPx(this, 184);

        float imageWidth = sourceBitmap.getWidth();
        float imageHeight = sourceBitmap.getHeight();

        float ratio = imageWidth / screenWidth;

        // A taller-than-box image is fitted by height instead: for 3000 × 4000, 0.75 < 0.754, so
        // ratio = 4000 / 1368 ≈ 2.92 and the result is about 1026 × 1368.
        if (imageWidth / imageHeight < screenWidth / screenHeight) {
            ratio = imageHeight / screenHeight;
        }

        Point point = new Point();
        point.x = (int) (imageWidth / ratio);
        point.y = (int) (imageHeight / ratio);
        return point;
    }


    /**
     * Turns a 0–100 slider value into the GL view's value for the current tool and stores it in
     * adjustValues. It does nothing before the GL view exists or while the filter tab is active.
     */
    private void applyAdjustValue(int progress) {
        if (glSurfaceView == null) return;
        if (filterModeActive) return;

        adjustValues.put(currentAdjustKey, progress);

        if (currentAdjustKey == exposureKey) {
            float exposure_v = 1.0f;
            if (progress > 50) {

                exposure_v = 1.0f + (progress - 50) / 50.0f * 0.5f;
            } else {
                exposure_v = 0.7f + progress / 50.0f * 0.3f;
            }
            Log.e(logTag, "exposure:" + exposure_v);
        }
        // Piecewise mapping with 50 as neutral: 0 gives 0.7, 50 gives 0.7 + 0.3 = 1.0, 75 gives
        // 1.25 and 100 gives 1.5.
        if (currentAdjustKey == balanceKey) {
            float whiteBalance_v = 1.0f;
            if (progress > 50) {

                whiteBalance_v = 1.0f + (progress - 50) / 50.0f * 0.5f;
            } else {
                whiteBalance_v = 0.7f + progress / 50.0f * 0.3f;
            }

            Log.e(logTag, "balance:" + whiteBalance_v);
            glSurfaceView.setWhiteblance(whiteBalance_v);
        }

        // Gamma runs the other way to the slider: 0 gives 3.0, 25 gives 2.0, 50 gives 1.0 and 100
        // gives 1.0 - 0.7 = 0.3, so moving right lowers gamma.
        if (currentAdjustKey == brightnessKey) {
            float brightness_v = 1.0f;
            if (progress < 50) {
                brightness_v = 3.0f - progress / 50.0f * 2.0f;
            } else {
                brightness_v = 1.0f - (progress - 50) / 50.0f * 0.7f;
            }

            Log.e(logTag, "brightness:" + brightness_v);
            glSurfaceView.setGamma(brightness_v);
        }
        // Linear from 0 to 2: 0 gives 0, 50 gives 1.0 and 100 gives 2.0.
        if (currentAdjustKey == saturationKey) {
            float Saturation_v = 1.0f;
            Saturation_v = 0.0f + progress / 100.0f * 2.0f;

            Log.e(logTag, "saturation:" + Saturation_v);
            glSurfaceView.setSaturation(Saturation_v);
        }
        // Linear from -1 to 1: 0 gives -1, 50 gives 0 and 100 gives 1.
        if (currentAdjustKey == sharpnessKey) {
            float Sharpness_v = 0.0f;
            Sharpness_v = -1.0f + progress / 100.0f * 2.0f;
            Log.e(logTag, "sharpeness:" + Sharpness_v);
            glSurfaceView.setSharpness(Sharpness_v);
        }
        // Linear from 0.5 to 1.5: 50 gives 1.0 and 80 gives 1.3.
        if (currentAdjustKey == contrastKey) {
            float Constrait_v = 0.0f;
            Constrait_v = 0.5f + progress / 100.0f * 1.0f;

            Log.e(logTag, "constait:" + Constrait_v);
            glSurfaceView.setContrast(Constrait_v);
        }
        // Straight fraction: 40 gives 0.4.
        if (currentAdjustKey == shadowKey) {
            float Shadow_v = 0.0f;
            Shadow_v = progress / 100.0f;

            Log.e(logTag, "Shadow:" + Shadow_v);
            glSurfaceView.setShadow(Shadow_v);
        }
        // Inverted fraction: 0 gives 1.0 and 30 gives 0.7, so the starting value of 0 in
        // adjustValues sends 1.0.
        if (currentAdjustKey == highlightKey) {
            float Highlight_v = 0.0f;
            Highlight_v = (100 - progress) / 100.0f;

            Log.e(logTag, "Highlight:" + Highlight_v);
            glSurfaceView.setHighlight(Highlight_v);
        }
        // Two linear pieces meeting at 6600 for 50: 0 gives 1000, 25 gives 3800, 75 gives 6600 +
        // 0.5 × 33400 = 23300 and 100 gives 40000.
        if (currentAdjustKey == colorTempKey) {
            float Colortemprature = 0.0f;
            if (progress > 50) {
                Colortemprature = 6600.0f + (progress - 50) / 50.0f * 33400.0f;
            } else {
                Colortemprature = 1000.0f + progress / 50.0f * 5600.0f;
            }

            Log.e(logTag, "Colortemprature:" + Colortemprature);
            glSurfaceView.setColortemprature(Colortemprature);
        }

        if (currentAdjustKey == cornerKey) {
        }
    }

    /**
     * Returns a new bitmap turned by the given degrees with filtering; for 90° a W × H bitmap
     * comes back as H × W.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Mirrors with a negative scale matrix: mode 0 negates x for a left-right flip and mode 1
     * negates y for a top-bottom flip. Any other mode returns null, which the caller skips.
     */
    private Bitmap flipBitmap(Bitmap bitmap, int mode) {
        float[] values = null;
        Bitmap flipped = null;
        switch (mode) {
            case 0:
                values = new float[]{-1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
                break;
            case 1:
                values = new float[]{1.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
                break;
        }
        if (values != null) {
            Matrix matrix = new Matrix();
            matrix.setValues(values);
            flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return flipped;
    }

    /**
     * Shows at most one processing dialog: while one is open further calls do nothing, so nested
     * shows need just one dismiss. A cancel by the user clears the field so the next call can open
     * a new one.
     */
    private void showProcessingDialog() {
        String message = InstaCameraApplication.appContext.getResources().getString(R.string.processing_tip);

        if (processingDialog == null) {
            processingDialog = ProgressDialogHelper.show(this, message, true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    dismissProcessingDialog();
                }
            }, false);
        }
    }

    /**
     * Nulling the field after dismiss is what lets showProcessingDialog open a new dialog next
     * time.
     */
    private void dismissProcessingDialog() {
        if (processingDialog != null) {
            processingDialog.dismiss();
            processingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the bitmap cached by the camera flow; the screen owns it once it has been opened.
        ImageCache.getInstance().clear();
        dismissProcessingDialog();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The GL view gets the activity's pause and resume; it is null until an image has loaded,
        // hence the checks.
        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.onPageView();
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }
    }

    /**
     * Receives a frame read back from the GL view, on whatever thread it was delivered, and
     * handles it on the UI thread: with saveRequested set it writes the file and opens the share
     * panel, otherwise the frame becomes the new base and editedBitmap.
     */
    @Override
    public void onFilteredImageReady(final Bitmap filtered) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filtered == null || filtered.isRecycled()) return;

                // A callback carrying sourceBitmap itself is ignored, so the untouched original
                // never becomes the base or gets saved through here.
                if (filtered == sourceBitmap) return;

                if (saveRequested) {
                    // Cleared first so that only this one frame is treated as a save; any later
                    // frame takes the commit branch.
                    saveRequested = false;

                    Bitmap capture = FilterConfigUtils.captureView(waterMarkText);

                    // shareBitmap is a copy so the share helpers keep their own bitmap even after
                    // the GL view moves on; the watermark is drawn onto this copy, and the file is
                    // written from it only when the date watermark is on.
                    shareBitmap = filtered.copy(Bitmap.Config.ARGB_8888, true);

                    Bitmap watermarked = FilterConfigUtils.addWatermark(HKProEditAdjustActivity.this, shareBitmap, capture);

                    showProcessingDialog();
                    final File file = ImageFileUtil.saveBitmap(useDateWatermark ? watermarked : filtered);
                    if (file == null) {
                        dismissProcessingDialog();
                        Toast.makeText(HKProEditAdjustActivity.this, R.string.photo_share_save_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        Log.i("share_bug", " BuildConfig.APPLICATION_ID.fileProvider com.kuji.camera.fileProvider");

                        // The authority has to match a FileProvider declared in the manifest whose
                        // paths cover the saved file, or getUriForFile throws
                        // IllegalArgumentException.
                        shareUri = FileProvider.getUriForFile(HKProEditAdjustActivity.this, "com.kuji.camera.fileProvider", file);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The media scan runs off the UI thread; the processing dialog
                                // stays up until it returns, and only then does the share panel
                                // open.
                                ImageFileUtil.notifyMediaScanner(file.getAbsolutePath(), HKProEditAdjustActivity.this);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProcessingDialog();

                                        Log.v("EditDebug", " ----- save image succeed.");

                                        //打开分享面板
                                        toggleSharePanel(true);
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    // Commit path, reached from the adjust panel's complete button: the GL frame
                    // with all slider values baked in becomes both base and current result, and
                    // thumbnails are marked for a rebuild.
                    filterThumbsFresh = false;
                    baseBitmap = filtered;
                    editedBitmap = filtered;
                    glSurfaceView.updateOriImage(filtered);

                    // Re-sends the value the slider had when the panel opened to the GL view for
                    // the current tool, after the committed frame has been loaded.
                    applyAdjustValue(savedAdjustProgress);
                    trackEventEnd(currentAdjustKey);
                }
            }
        });
    }

    /**
     * Back closes the topmost layer first: share panel, then adjust panel, then the screen. Any
     * open processing dialog is dismissed in every case.
     */
    @Override
    public void onBackPressed() {
        dismissProcessingDialog();

        if (shareLayout.getVisibility() == View.VISIBLE) {
            toggleSharePanel(false);
        } else if (adjustSeekLayout.getVisibility() == View.VISIBLE) {
            toggleAdjustPanel(false);
        } else {
            finish();
        }
    }

    /**
     * Shows the slider value relative to 50 for centred tools, for example 70 shows "20" and 30
     * shows "-20", and the raw value for shadow and highlight; the label is moved along the bar to
     * follow the thumb.
     */
    private void updateAdjustLabel(int progress) {
        String displayValue = "", rawValue;
        if (progress > 50) {
            displayValue = String.valueOf(progress - 50);
        } else if (progress < 50) {
            displayValue = "-" + String.valueOf(50 - progress);
        } else if (progress == 50) {
            displayValue = "0";
        }

        rawValue = String.valueOf(progress);

        // Reference comparison, which works because currentAdjustKey is the same String object as
        // the key fields.
        if (currentAdjustKey == shadowKey || currentAdjustKey == highlightKey) {
            displayValue = rawValue;
        }

        adjustProgressText.setText(displayValue);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adjustProgressText.getLayoutParams();
        // Offset grows linearly with progress: at 50 it is 18dp plus half of the bar width less
        // 3dp. A bar not yet laid out has width 0, so the label then stays at 18dp.
        params.leftMargin = DensityUtil.dpToPx(this, 18) + (int) ((filterSeekBar.getWidth() - DensityUtil.dpToPx(this, 3)) * progress / 100.0f);
        adjustProgressText.requestLayout();

        Log.d("EditDebug", "adjust bar width:" + adjustSeekBar.getWidth());
    }

    /**
     * Same idea as updateAdjustLabel for the filter bar, with a 16dp start and 33dp taken off the
     * width; the value shown is the raw 0–100 progress.
     */
    private void updateFilterLabel(int progress) {
        filterProgressText.setText(String.valueOf(progress));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) filterProgressText.getLayoutParams();
        params.leftMargin = DensityUtil.dpToPx(this, 16) + (int) ((filterSeekBar.getWidth() - DensityUtil.dpToPx(this, 33)) * progress / 100.0f);
        filterProgressText.requestLayout();
    }

    /**
     * Same as updateFilterLabel but with a 51dp start, matching where the texture bar sits in its
     * layout.
     */
    private void updateTextureLabel(int progress) {
        textureProgressText.setText(String.valueOf(progress));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureProgressText.getLayoutParams();
        params.leftMargin = DensityUtil.dpToPx(this, 51) + (int) ((textureSeekBar.getWidth() - DensityUtil.dpToPx(this, 33)) * progress / 100.0f);
        textureProgressText.requestLayout();
    }

    /**
     * Fades the panel in over 300 ms only when it is not already visible, so re-selecting the
     * current tab does not flash it; hiding is immediate.
     */
    private void setFilterPanelVisible(boolean visible) {
        if (visible) {
            if (filterPanel.getVisibility() != View.VISIBLE) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterPanel, "alpha", 0.0f, 1.0f);
                objectAnimator.setDuration(300);
                objectAnimator.start();
                filterPanel.setVisibility(View.VISIBLE);
            }
        } else {
            filterPanel.setVisibility(View.INVISIBLE);
        }
    }

    private void setAdjustPanelVisible(boolean visible) {
        if (visible) {
            if (adjustPanel.getVisibility() != View.VISIBLE) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(adjustPanel, "alpha", 0.0f, 1.0f);
                objectAnimator.setDuration(300);
                objectAnimator.start();
                adjustPanel.setVisibility(View.VISIBLE);
            }
        } else {
            adjustPanel.setVisibility(View.INVISIBLE);
        }
    }

    private void setTexturePanelVisible(boolean visible) {
        if (visible) {
            if (texturePanel.getVisibility() != View.VISIBLE) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(texturePanel, "alpha", 0.0f, 1.0f);
                objectAnimator.setDuration(300);
                objectAnimator.start();
                texturePanel.setVisibility(View.VISIBLE);
            }
        } else {
            texturePanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Slides the adjust controls in or out and hides the back and save buttons while open, so the
     * user leaves a tool only through close or complete. clearAnimation first stops any running
     * slide so two animations never fight.
     */
    private void toggleAdjustPanel(boolean show) {
        adjustSeekLayout.clearAnimation();
        if (show) {
            Animation showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            showAnimation.setFillAfter(true);
            adjustSeekLayout.startAnimation(showAnimation);
            adjustSeekLayout.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            // With fillAfter the view keeps its end position after the slide, and it is made
            // INVISIBLE only in onAnimationEnd so it does not vanish before the slide is seen.
            Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            hideAnimation.setFillAfter(true);
            hideAnimation.setInterpolator(new LinearInterpolator());
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    adjustSeekLayout.clearAnimation();
                    adjustSeekLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationStart(Animation arg0) {
                }
            });
            adjustSeekLayout.startAnimation(hideAnimation);
        }
    }

    private AlertDialog rateDialog = null;

    private FrameLayout shareBottomContainer;
    private FrameLayout shareTipsLayout;
    private FrameLayout closeShareButton;

    /**
     * Shows or hides the share overlay. Showing fades the overlay in, slides the bottom bar up,
     * then fades the tips in, holds them 1.5 s and fades them out. Hiding fades the overlay out,
     * slides the bar down and hides the tips at once.
     */
    private void toggleSharePanel(boolean show) {
        if (show) {
            shareLayout.clearAnimation();
            shareLayout.setVisibility(View.VISIBLE);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(shareLayout, "alpha", 0.0f, 1.0f);
            objectAnimator.setDuration(300);
            objectAnimator.start();
            shareBottomContainer.setVisibility(View.VISIBLE);
            Animation showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(shareTipsLayout, "alpha", 0.0f, 1.0f);
                    objectAnimator.setDuration(300);
                    objectAnimator.start();
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(shareTipsLayout, "alpha", 1.0f, 0.0f);
                            objectAnimator2.setDuration(300);
                            // The 1500 ms start delay is how long the tips stay fully visible
                            // before they start to fade.
                            objectAnimator2.setStartDelay(1500);
                            objectAnimator2.start();
                            objectAnimator2.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationCancel(Animator arg0) {
                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                    shareTipsLayout.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animator arg0) {
                                }

                                @Override
                                public void onAnimationStart(Animator arg0) {
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animator arg0) {
                        }
                    });
                    shareTipsLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationStart(Animation arg0) {
                }
            });
            shareBottomContainer.startAnimation(showAnimation);
            return;
        }
        // The fade-out sets INVISIBLE only when it ends, so the overlay keeps catching taps for
        // those 300 ms.
        shareLayout.clearAnimation();
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(shareLayout, "alpha", 1.0f, 0.0f);
        objectAnimator2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                shareLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {
            }
        });
        objectAnimator2.setDuration(300);
        objectAnimator2.start();
        shareBottomContainer.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                shareBottomContainer.clearAnimation();
                shareBottomContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        shareBottomContainer.startAnimation(animation);
        shareTipsLayout.clearAnimation();
        shareTipsLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Re-applies the selected filter at the current levels: with a texture bitmap loaded it blends
     * filter and texture, otherwise it runs the filter alone. An unknown selectedFilterId, such as
     * 10000 when no filter was chosen, makes this a no-op.
     */
    private void applyCurrentFilter() {
        FilterInfo filterInfo = FilterInfoManager.getInstance().getFilterInfoById(selectedFilterId);
        if (filterInfo != null) {
            FilterRecipe recipe = FilterFactory.getInstance(this).createRecipe(filterInfo);
            if (textureBitmap == null) {
                applyFilterAsync(recipe, filterInfo.name);
            } else {
                applyTextureFilterAsync(recipe, filterInfo.name);
            }
        }
    }

    /**
     * Handles a tap on a filter item: it loads that filter's LUT from assets, then either toggles
     * the strength slider when the item is already selected or selects it and re-renders. Asset or
     * list errors are caught and printed, leaving the previous selection.
     */
    @Override
    public void onFilterSelected(int index, String filterName) {
        Log.v("EditDebug", " ------ filterSelected:" + filterName);
        logFilterClick(filterName);
        try {
            FilterInfo filterInfo = filterInfos.get(index);
            // A filter named "OR", in any case, uses no LUT, and the check below never shows a
            // strength slider for it.
            if (filterName.equalsIgnoreCase("OR")) {
                lutBitmap = null;
            } else {
                InputStream lutStream = getResources().getAssets().open(filterInfo.lutPath);
                lutBitmap = BitmapFactory.decodeStream(lutStream);
                lutStream.close();
            }
            // A second tap on the selected filter toggles its strength slider instead of
            // re-rendering.
            if (selectedFilterId == filterInfo.id) {
                if (filterSeekLayout.getVisibility() == View.VISIBLE || filterName.equalsIgnoreCase("OR")) {
                    filterSeekLayout.setVisibility(View.INVISIBLE);
                } else {
                    filterSeekLayout.setVisibility(View.VISIBLE);
                }
            } else {
                selectedFilterId = filterInfo.id;
                selectedFilterIndex = index;
                applyCurrentFilter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Next list position to get a rendered thumbnail; position 0 is set directly by
     * resetFilterSelection with the plain thumbnail.
     */
    int filterPos = 1;

    /**
     * Rebuilds every filter thumbnail from the current base: item 0 gets the plain 40dp image and
     * the chain renders items 1 onward. A chain already running keeps going with the new
     * filterPos, so its results land in the new order.
     */
    private void resetFilterSelection() {
        filterPos = 1;
        thumbBitmap = BitmapUtils.scale(baseBitmap, DensityUtil.dpToPx(this, 40), DensityUtil.dpToPx(this, 40));
        filterListView.placeFilterItem(thumbBitmap, 0);
        processNextFilterThumb();
    }

    /**
     * Renders one filter thumbnail per call on a worker thread; FilterHandler places it and calls
     * this method again. When filterPos reaches the list size the chain stops and closes the
     * processing dialog. With no thumbnail nothing is started and the chain ends there.
     */
    private void processNextFilterThumb() {
        if (filterPos >= filterInfos.size()) {
            dismissProcessingDialog();
        } else {
            FilterInfo info = filterInfos.get(filterPos);
            if (thumbBitmap != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap tempBitmap = thumbBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        FilterRecipe recipe = FilterFactory.getInstance(
                                HKProEditAdjustActivity.this).createRecipe(info);
                        Bitmap filterBitmap = FilterRenderer
                                .applyFilter(HKProEditAdjustActivity.this, tempBitmap, recipe, filterLevel);
                        Message msg = Message.obtain(filterHandler, 0, filterBitmap);
                        filterHandler.sendMessage(msg);
                    }
                }).start();
            }
        }
    }

    /**
     * Maps the share panel's type strings, matched without case, to the share helpers. Every
     * branch checks that a save has produced a bitmap or URI first; unknown and null types are
     * ignored.
     */
    @Override
    public void onShareAction(String shareType, Object source) {
        if (shareType != null) {
            if (shareType.equalsIgnoreCase("SHARE_FB")) {
                if (shareBitmap != null) {
                    shareFacebook(shareBitmap);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_FB_MESSAGE")) {
                if (shareUri != null) {
                    shareFacebookMessenger(shareUri);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_QQ")) {
                if (shareBitmap != null) {
                    shareQq(shareBitmap);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_WECHAT")) {
                if (shareBitmap != null) {
                    shareWechat(shareBitmap);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_TIMELINE")) {
                if (shareBitmap != null) {
                    shareMoment(shareBitmap);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_SINA")) {
                if (shareBitmap != null) {
                    shareWeibo(shareBitmap);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_TWITTER")) {
                if (shareBitmap != null) {
                    shareTwitter(shareBitmap);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_TUMBLR")) {
                if (shareBitmap != null) {
                    shareTumblr(shareBitmap);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_TALK")) {
                if (shareBitmap != null) {
                    shareKakaoTalk(shareBitmap);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_LINE")) {
                if (shareBitmap != null) {
                    shareLine(shareBitmap);
                }
            } else if (shareType.equalsIgnoreCase("SHARE_INSTAGRAM")) {
                if (shareBitmap != null) {
                    shareInstagram(shareBitmap);
                }
            }
        }
    }

    /**
     * Handles a tap on a texture item: other items lose their mask, a repeat tap toggles the
     * strength slider, and a new choice loads the texture asset and re-renders the blend, or the
     * plain filter for "OR".
     */
    @Override
    public void onTextureSelected(FilterTexture item) {
        for (TextureItemView view : textureViews) {
            if (view.getInfo() != item) {
                view.showMask(false);
            }
        }

        if (selectedTextureId == item.getId()) {
            if (textureSeekLayout.getVisibility() == View.VISIBLE || item.getName().equalsIgnoreCase("OR")) {
                textureSeekLayout.setVisibility(View.INVISIBLE);
            } else {
                textureSeekLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // The asset is picked by the source's width-to-height ratio. On IOException
            // textureBitmap keeps its previous value, so the branch below works with whatever was
            // loaded before.
            if (!(item.getName().equalsIgnoreCase("OR") || item == null)) {
                try {
                    InputStream textureStream = getResources().getAssets().open(
                            item.getAssetPath(sourceBitmap.getWidth() * 1.0f / sourceBitmap.getHeight() * 1.0f));
                    textureBitmap = BitmapFactory.decodeStream(textureStream);
                    textureStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                textureBitmap = null;
            }

            if (textureBitmap != null) {
                // The recipe is sized from the GL view's ratio and rendered at once;
                // applyTextureFilterAsync falls back to textureBitmap and lutBitmap where the
                // recipe has none.
                FilterRecipe itemRecipe = FilterFactory.getInstance(this).createTextureRecipe(item, glSurfaceView.getWidth() * 1.0f / glSurfaceView.getHeight() * 1.0f);
                applyTextureFilterAsync(itemRecipe, item.getName());
            } else {
                applyCurrentFilter();
            }

            // The id is saved only after the render has started, so a failed asset open still
            // counts this item as selected on the next tap.
            selectedTextureId = item.getId();
        }

    }

    /**
     * Blends over a copy of baseBitmap on a worker thread, filling the blend info from the recipe
     * and falling back to the loaded texture and LUT where the recipe has none; filterLevel and
     * textureLevel are passed along with the screen blend type. A pass-through recipe just reloads
     * the base.
     */
    private void applyTextureFilterAsync(final FilterRecipe filterRecipe, String filterName) {
        if (filterRecipe != null) {
            try {
                if (filterRecipe.passThrough) {
                    Log.i(logTag, "原始滤镜/纹理: ");
                    glSurfaceView.updateOriImage(baseBitmap);
                } else {
                    showProcessingDialog();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap tempBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                BlendFilterInfo blendFilterInfo = new BlendFilterInfo();
                                blendFilterInfo.e = filterLevel;
                                blendFilterInfo.d = filterRecipe.lutBitmap;
                                blendFilterInfo.a = BlendFilterInfo.EnumBlendType.BLEND_TYPE_SCREEN;
                                blendFilterInfo.b = filterRecipe.textureBitmap;
                                if (blendFilterInfo.b == null) {
                                    blendFilterInfo.b = textureBitmap;
                                }
                                if (blendFilterInfo.d == null) {
                                    blendFilterInfo.d = lutBitmap;
                                }
                                blendFilterInfo.c = textureLevel;
                                editedBitmap = FilterRenderer.applyBlend(getApplicationContext(), tempBitmap, blendFilterInfo, 0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        glSurfaceView.updateOriImage(editedBitmap);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProcessingDialog();
                            }
                        }
                    }).start();
                }
            } catch (Throwable th) {
                Log.i(logTag, "error: " + th.toString());
            }
        }
    }

    /**
     * Receives each rendered filter thumbnail, places it and starts the next render, all on the UI
     * thread. A null result ends the chain, since nothing posts the next render.
     */
    static class FilterHandler extends Handler {

        private WeakReference<HKProEditAdjustActivity> activityRef;

        public FilterHandler(HKProEditAdjustActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final HKProEditAdjustActivity activity = activityRef.get();
            if (activity == null || msg == null) return;

            final Bitmap bitmap = (Bitmap) msg.obj;
            if (bitmap != null) {
                activity.glContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.addFilterThumb(bitmap);
                        activity.processNextFilterThumb();
                    }
                });
            }
        }
    }

    /**
     * Position of the next texture item to get an icon; it starts at 1 in step with texturePos, so
     * item 0 keeps its own icon.
     */
    int textureIndex = 1;

    /**
     * Sets the next texture icon in list order; results past the end of textureViews are dropped.
     */
    private void setTextureIcon(Bitmap bitmap) {
        if (textureIndex < textureViews.size()) {
            View view = textureViews.get(textureIndex);
            if (view instanceof TextureItemView) {
                ((TextureItemView) view).setItemIcon(bitmap);
                ((TextureItemView) view).postInvalidate();
            }
            textureIndex++;
        }
    }

    private void addFilterThumb(Bitmap bitmap) {
        // Places the bitmap at the current position, then moves on, so the next render goes to the
        // following item.
        filterListView.placeFilterItem(bitmap, filterPos++);
    }

    /**
     * Each share helper shows the processing dialog, logs an event, and closes the dialog in the
     * helper's callback whatever the result.
     */
    private void shareLine(Bitmap bitmap) {
        showProcessingDialog();
        logEvent("PhotoSharebyLine");
        ShareHelper.shareLine(this, bitmap, "sync_line", null, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    private void shareTwitter(Bitmap bitmap) {
        showProcessingDialog();
        logEvent("PhotoSharebytwitter");
        String appName = getResources().getString(R.string.app_name);
        ShareHelper.shareTwitter(this, bitmap, "sync_twitter", null, appName, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    private void shareWeibo(Bitmap bitmap) {
        showProcessingDialog();
        logEvent("PhotoSharebySinaweibo");
        String appName = getResources().getString(R.string.app_name);
        ShareHelper.shareSina(this, bitmap, "sync_sina", null, appName, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    private void shareQq(Bitmap bitmap) {
        showProcessingDialog();
        logEvent("PhotoSharebyQQ");
        ShareHelper.shareQq(this, bitmap, "sync_qq", null, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    private void shareMoment(Bitmap bitmap) {
        showProcessingDialog();
        logEvent("PhotoSharebyMonent");
        ShareHelper.shareMoment(this, bitmap, "sync_moment", null, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    private void shareWechat(Bitmap bitmap) {
        showProcessingDialog();
        logEvent("PhotoSharebyWechat");
        ShareHelper.shareWechat(this, bitmap, "sync_wechat", null, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    private void shareInstagram(Bitmap bitmap) {
        showProcessingDialog();
        String appName = getResources().getString(R.string.app_name);
        logEvent("PhotoSharebyInstagram");
        ShareHelper.shareInstagram(this, bitmap, "sync_instagram", appName, appName, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    private void shareFacebook(Bitmap bitmap) {
        showProcessingDialog();
        String appName = getResources().getString(R.string.app_name);
        logEvent("PhotoSharebyFacebook");
        ShareHelper.shareFacebook(this, bitmap, "sync_facebook", null, appName, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    /**
     * Shares the saved file's FileProvider URI as a JPEG through the Messenger SDK; the event is
     * logged even when the URI is null.
     */
    private void shareFacebookMessenger(Uri uri) {
        if (uri != null) {
            ShareToMessengerParams params = ShareToMessengerParams.newBuilder(uri, "image/jpeg").build();
            MessengerUtils.shareToMessenger(this, 30013, params);
        }
        logEvent("PhotoSharebyFacebookMessage");
    }

    private void shareTumblr(Bitmap bitmap) {
        showProcessingDialog();
        String appName = getResources().getString(R.string.app_name);
        logEvent("PhotoSharebyTumblr");
        ShareHelper.shareTumblr(this, bitmap, "sync_tumblr", appName, appName, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    private void shareKakaoTalk(Bitmap bitmap) {
        showProcessingDialog();
        String appName = getResources().getString(R.string.app_name);
        logEvent("PhotoSharebyKakaoTalk");
        ShareHelper.shareKakaoTalk(this, bitmap, "sync_kakaotalk", appName, new ShareHelper.Callback() {
            @Override
            public void onResult(boolean shared, boolean appInstalled) {
                dismissProcessingDialog();
            }
        });
    }

    //显示好评信
    private void showRatingDialog() {
        // Shows the star-rating prompt after at least 3 saves, unless the user has already rated
        // or the device language is Chinese, and then at most once a week after the last dismiss.
        int savePhotoTimes = PrefsUtils.getInt("SavePhotoTimes", 0);

        if (!PrefsUtils.getBoolean("hasRateInSaveShareView1", false) && (Locale.getDefault().getLanguage()).compareTo("zh") != 0) {
            long lastShowTime = PrefsUtils.getLong("showfivestaralerttime", 0L);
            long differ = System.currentTimeMillis() - lastShowTime;

            // differ is in milliseconds: the dialog shows again only a week (6.048e8 ms) after it
            // was last dismissed.
            if (savePhotoTimes >= 3 && (lastShowTime == 0 || differ > 6.048e8)) {
                // starCount is 1 to 5 for the five star ids and 0 for anything else. Five stars
                // open the store page at once and mark the user as rated; any other count opens a
                // second dialog showing that many filled stars.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int starCount = 0;
                        switch (which) {
                            case R.id.dialog_five_star_0:
                                starCount = 1;
                                break;
                            case R.id.dialog_five_star_1:
                                starCount = 2;
                                break;
                            case R.id.dialog_five_star_2:
                                starCount = 3;
                                break;
                            case R.id.dialog_five_star_3:
                                starCount = 4;
                                break;
                            case R.id.dialog_five_star_4:
                                starCount = 5;
                                break;
                            default:
                                break;
                        }

                        if (starCount != 5) {
                            final int rating = starCount;
                            DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                        // Dismissing with OK resets the save counter and records
                                        // the time, so the prompt needs 3 new saves and a week
                                        // before it shows again.
                                        PrefsUtils.putInt("SavePhotoTimes", 0);
                                        PrefsUtils.putLong("showfivestaralerttime", System.currentTimeMillis());
                                        EventLogger.log("FiveStarClick", "CLICK_BUTTON", String.format("%d STAR", rating));
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            };
                            DialogInterface.OnClickListener rateButtonClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Tapping the fifth star in the second dialog opens the store
                                    // page and sets the rated flag, which stops the prompt for
                                    // good.
                                    AppRater.openStore(InstaCameraApplication.getInstance().getApplicationContext(), InstaCameraApplication.getInstance().getApplicationContext().getPackageName());
                                    PrefsUtils.putBoolean("hasRateInSaveShareView1", true);
                                    EventLogger.log("FiveStarClick", "CLICK_BUTTON", "OK");
                                }
                            };
                            DialogHelper.ViewCallback viewCallback = new DialogHelper.ViewCallback() {
                                @Override
                                public void onView(View view) {
                                    int stars[] = new int[]{
                                            R.id.dialog_five_star_0,
                                            R.id.dialog_five_star_1,
                                            R.id.dialog_five_star_2,
                                            R.id.dialog_five_star_3,
                                            R.id.dialog_five_star_4};
                                    // Fills the first rating stars: for a 3-star tap, ids 0 to 2
                                    // get the filled image. A count of 0 leaves all stars empty.
                                    for (int i = 0; i < rating; i++) {
                                        ImageView starView = (ImageView) view.findViewById(stars[i]);
                                        starView.setImageResource(R.drawable.icon_star_f);
                                    }
                                }
                            };

                            new DialogHelper.Builder(HKProEditAdjustActivity.this)
                                    .setLayout(R.layout.dialog_five_star2)
                                    .setViewCallback(viewCallback)
                                    .setButton(R.id.btn_ok, okButtonClickListener)
                                    .setButton(R.id.dialog_five_star_4, rateButtonClickListener)
                                    .setCancelable(true).setCancelable(true).create().show();
                        } else {
                            AppRater.openStore(InstaCameraApplication.getInstance().getApplicationContext(), InstaCameraApplication.getInstance().getApplicationContext().getPackageName());
                            PrefsUtils.putBoolean("hasRateInSaveShareView1", true);
                            EventLogger.log("FiveStarClick", "CLICK_BUTTON", "OK");
                        }
                    }
                };
                try {
                    new DialogHelper.Builder(this)
                            .setLayout(R.layout.dialog_five_star)
                            .setButton(R.id.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Cancel does the same reset as OK in the second dialog:
                                    // counter to 0 and a new last-shown time.
                                    PrefsUtils.putInt("SavePhotoTimes", 0);
                                    PrefsUtils.putLong("showfivestaralerttime", System.currentTimeMillis());
                                    EventLogger.log("FiveStarClick", "CLICK_BUTTON", "CANCEL");
                                }
                            })
                            .setButton(R.id.dialog_five_star_0, clickListener)
                            .setButton(R.id.dialog_five_star_1, clickListener)
                            .setButton(R.id.dialog_five_star_2, clickListener)
                            .setButton(R.id.dialog_five_star_3, clickListener)
                            .setButton(R.id.dialog_five_star_4, clickListener).create().show();
                } catch (Exception e) {
                    Crashlytics.logException(e);

                }
            }
        }

    }

    /**
     * Start and end events share the adjust key as the event name, so a start from opening a tool
     * is closed by the matching commit.
     */
    private void trackEventStart(String eventName) {
        TrackingUtil.startEvent(eventName);
    }

    private void trackEventEnd(String eventName) {
        TrackingUtil.endEvent(eventName);
    }

    private void logFilterClick(String filterName) {
        try {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Filter", filterName);
            FlurryAgent.logEvent("Filter_Click", hashMap);
            Log.v(logTag, "Filter_Click" + filterName);
            Answers.getInstance().logCustom(new CustomEvent("Filter_Click").putCustomAttribute("Filter", filterName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the selected filter's name to both analytics services; a position outside the list is
     * skipped, and any analytics error is only printed.
     */
    private void logFilterSelected() {
        try {
            if (selectedFilterIndex >= 0 && selectedFilterIndex < filterInfos.size()) {
                String filterName = filterInfos.get(selectedFilterIndex).name;
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("Filter", filterName);
                FlurryAgent.logEvent("Filter_Selected", hashMap);
                Log.v(logTag, "Filter_Selected" + filterName);
                Answers.getInstance().logCustom(new CustomEvent("Filter_Selected").putCustomAttribute("Filter", filterName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logFilterSaved() {

        try {
            // Position 0, the first item in the list, is not logged on save, unlike
            // logFilterSelected, which accepts it.
            if (selectedFilterIndex > 0 && selectedFilterIndex < filterInfos.size()) {
                String filterName = filterInfos.get(selectedFilterIndex).name;
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("Filter", filterName);
                FlurryAgent.logEvent("Filter_Saved", hashMap);
                Log.v(logTag, "Filter_Saved" + filterName);
                Answers.getInstance().logCustom(new CustomEvent("Filter_Saved").putCustomAttribute("Filter", filterName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the same event name to both analytics services; any error is swallowed so analytics
     * never stops a save or share.
     */
    private void logEvent(String eventName) {
        try {
            FlurryAgent.logEvent(eventName);
            Answers.getInstance().logCustom(new CustomEvent(eventName));
        } catch (Exception e) {
        }
    }

}
