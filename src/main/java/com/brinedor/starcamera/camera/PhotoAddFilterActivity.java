/*
 * Shows one or more photos inside a template-shaped collage, lets the user pick a colour filter
 * from a list or by a horizontal fling, set its strength, and save the result. The pictures come
 * either from PhotoSourceManager (camera path) or are decoded from album URIs by ImageProcessor.
 * They land in originalBitmaps; configureLayout then sizes the container to the template ratio and
 * gives the same region polygons to four stacked image views. processOriginal copies the originals
 * into processedBitmaps, and applyFilter renders the first copy into filteredBitmaps for the two
 * compose layers, whose alpha follows the strength bar. The processing flag, set by showProgress
 * and cleared by hideProgress, keeps a new filter from starting while work is still running.
 */
package com.brinedor.starcamera.camera;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.starcamera.application.InstaCameraApplication;
import com.brinedor.starcamera.camera.adapter.FilterAdapter;
import com.brinedor.starcamera.camera.model.FilterInfo;
import com.brinedor.starcamera.camera.model.FilterInfoManager;
import com.brinedor.starcamera.commonview.FilterListView;
import com.brinedor.starcamera.main.FullscreenActivity;
import com.neptune.camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import unnamed.CollageConfigInfo;
import unnamed.PermissionChecker;
import unnamed.DensityUtil;
import unnamed.FilterFactory;
import unnamed.FilterItemSource;
import unnamed.ImageFileUtil;
import unnamed.ImageProcessor;
import unnamed.FilterConfigUtils;
import unnamed.ActionConstants;
import unnamed.AnalyticsTracker;
import unnamed.PrefsUtils;
import unnamed.ToastUtils;
import unnamed.FilterItem;
import unnamed.ProgressDialogHelper;
import unnamed.TemplateRegion;
import unnamed.TemplateData;
import unnamed.TemplateManager;
import unnamed.PhotoSourceManager;
import unnamed.FilterRenderer;
import unnamed.FilterRecipe;

import calmedex.sephiroth.android.library.imagezoom.TRoundImageViewLayout;

/**
 * Full-screen activity whose broadcast registration happens in each onStart and whose tip
 * preferences are written off in onDestroy.
 */
public class PhotoAddFilterActivity extends FullscreenActivity {

    private static final String TAG = "PhotoAddFilterActivity";
    /**
     * Read from the TEMPLATE_ID extra (default 0) and used only on the camera path; the album path
     * picks its template by the first picture's aspect ratio instead.
     */
    private int templateId;

    private TextView filterNameView;
    private RelativeLayout softLevelLayout;
    private TextView softLevelValueView;
    private TextView softTagView;


    private ImageView watermarkView;

    private FrameLayout filterImageContainer;
    private FrameLayout imageAreaLayout;
    private FrameLayout filterLayout;
    private Button backButton;
    private Button saveButton;
    private FrameLayout filterCloseButton;
    private Button filterButton;
    private Button randomButton;

    private View touchView;
    private FrameLayout randomTipLayout;
    private FrameLayout slideTipLayout;
    private SeekBar filterSeekBar;
    private SeekBar softSeekBar;
    private FrameLayout filterSeekLayout;
    private FrameLayout softSeekLayout;
    private FilterListView filterListView;

    private TRoundImageViewLayout originalView;
    private TRoundImageViewLayout beautyView;
    private TRoundImageViewLayout composeView;
    private TRoundImageViewLayout fadeComposeView;

    private TemplateData templateData;

    /**
     * Source pictures: on the camera path the list is replaced by the one from PhotoSourceManager,
     * and on the album path it holds the single first decoded bitmap.
     */
    private ArrayList<Bitmap> originalBitmaps = new ArrayList<Bitmap>();
    /**
     * Filled by processOriginal's worker thread with one mutable copy per original, appended
     * rather than cleared; filters always read index 0.
     */
    private ArrayList<Bitmap> processedBitmaps = new ArrayList<Bitmap>();
    /**
     * Holds the single rendered result of the last non-pass-through filter and is cleared before
     * each new one.
     */
    private ArrayList<Bitmap> filteredBitmaps = new ArrayList<Bitmap>();
    private ArrayList<Bitmap> cachedBitmaps = new ArrayList<Bitmap>();
    private ArrayList<Bitmap> extraBitmaps = new ArrayList<Bitmap>();

    private ProgressDialogHelper progressDialog;

    /**
     * Chooses between album decoding (URIS_FROM_ALBUM extra) and the camera bitmaps already held
     * by PhotoSourceManager.
     */
    private boolean fromAlbum = false;

    private ImageProcessor imageProcessor;

    /**
     * 10000 means "no filter to preselect"; any other value is passed to the filter list once the
     * originals are processed.
     */
    private int filterInfoId = 10000;
    private int groupInfoId = 100;
    private boolean softenEnable = true;
    private boolean slimFaceEnable = true;
    private boolean blurEnable = false;
    private boolean cornerEnable = false;
    private boolean filterListVisible = false;

    private int selectedFilterId;
    /**
     * Filter strength in view-alpha units, set to progress / 100 by the filter seek bar; it drives
     * both compose layers' alpha and the fade-in target, and is reported as a whole percent.
     */
    private float effectLevel = 1.0f;
    /**
     * Starts at 0.6 when softening is enabled and 0 otherwise; afterwards only the soften seek bar
     * changes it.
     */
    private float softLevel = 0;

    private BroadcastReceiver actionReceiver = null;

    private boolean watermarkVisible;
    /**
     * True only from the moment showProgress creates a dialog until hideProgress runs; applyFilter
     * and the random button return early while it is set.
     */
    private boolean processing = false;
    /**
     * Name of the last filter handed to applyFilter, or null until one is applied; it is sent with
     * the save statistics.
     */
    private String filterName;

    /**
     * Reads the launch extras, binds every view, and starts loading on the path fromAlbum selects;
     * listeners and the filter list are set up last, on both paths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_add_filter);

        // Every extra has a default, so a missing intent or missing key leaves the field
        // initialisers' values in place.
        Intent intent = getIntent();
        templateId = 0;
        if (intent != null){
            templateId = intent.getIntExtra("TEMPLATE_ID",0);
            fromAlbum = intent.getBooleanExtra("PHOTO_FROM_ALBUM", false);
            filterInfoId = intent.getIntExtra("FILTERINFO_ID", 10000);
            groupInfoId = intent.getIntExtra("GROUPINFO_ID",100);
            softenEnable = intent.getBooleanExtra("SOFTEN_ENABLE", true);
            slimFaceEnable = intent.getBooleanExtra("SLIMFACE_ENABLE",true);
        }

        if (softenEnable) {
            softLevel = 0.6f;
        } else {
            softLevel = 0;
        }

        filterNameView = (TextView)findViewById(R.id.tv_filtername);
        filterNameView.setShadowLayer(5, 3, 2, getResources().getColor(R.color.gray_5e));
        filterNameView.setVisibility(View.INVISIBLE);

        softLevelLayout = (RelativeLayout) findViewById(R.id.ly_soft_level);
        softLevelValueView = (TextView) findViewById(R.id.tv_soft_level);
        softTagView = (TextView) findViewById(R.id.tv_soft_tag);
        softLevelLayout.setVisibility(View.INVISIBLE);

        // Set to true just before the check below, so the watermark view is always left visible
        // here.
        watermarkVisible = true;
        filterLayout = (FrameLayout) findViewById(R.id.ly_filter);
        filterImageContainer = (FrameLayout)findViewById(R.id.filterimagecontainer);
        filterLayout.setVisibility(View.INVISIBLE);
        filterListView = (FilterListView)findViewById(R.id.listview_filter);

        imageAreaLayout = (FrameLayout)findViewById(R.id.ly_imgae_area);
        backButton = (Button)findViewById(R.id.btn_back);
        saveButton = (Button)findViewById(R.id.btn_save);
        filterButton = (Button)findViewById(R.id.btn_filter);
        randomButton = (Button)findViewById(R.id.btn_random);
        filterCloseButton = (FrameLayout)findViewById(R.id.btn_filterclose);
        filterSeekBar = (SeekBar)findViewById(R.id.filter_seekbar);
        softSeekBar = (SeekBar)findViewById(R.id.sk_soften);
        filterSeekLayout = (FrameLayout) findViewById(R.id.ly_seek_filter);
        softSeekLayout = (FrameLayout)findViewById(R.id.ly_seek_soft);
        touchView = findViewById(R.id.view_touch);

        filterListVisible = false;
        randomTipLayout = (FrameLayout)findViewById(R.id.layout_tip_random);
        slideTipLayout = (FrameLayout)findViewById(R.id.layout_tip_fliping);
        originalView = (TRoundImageViewLayout)findViewById(R.id.iv_originalView);
        beautyView = (TRoundImageViewLayout)findViewById(R.id.iv_beautyview);
        composeView = (TRoundImageViewLayout) findViewById(R.id.iv_compose);
        fadeComposeView = (TRoundImageViewLayout) findViewById(R.id.iv_fadecompose);
        watermarkView = (ImageView)findViewById(R.id.iv_wm);
        if(!watermarkVisible)watermarkView.setVisibility(View.INVISIBLE);

        // Album path: URI strings are parsed and decoded asynchronously; layout and processing
        // wait for processCallback. If the extra is absent, no picture is loaded and no layout is
        // configured.
        if (fromAlbum){
            ArrayList<String> rst = intent.getStringArrayListExtra("URIS_FROM_ALBUM");

            if (rst != null){
                ArrayList<Uri> list = new ArrayList<Uri>();
                for (int i = 0; i < rst.size(); i++) {
                    list.add(Uri.parse(rst.get(i)));
                }
                processAlbumImages(list);
            }
        } else {
            // Camera path: the bitmaps already exist, so the template is looked up by id and
            // layout runs at once.
            originalBitmaps = PhotoSourceManager.getInstance().getBitmaps();
            templateData = TemplateManager.getInstance().getTemplate(templateId);
            configureLayout(originalBitmaps);
            // Posting defers processOriginal until after the pending layout pass, by which time
            // the layout params set in configureLayout have been applied.
            originalView.post(new Runnable() {
                @Override
                public void run() {
                    processOriginal();
                }
            });
        }
        // bindListeners also creates gestureDetector, which the touch listener needs before the
        // first event arrives.
        bindListeners();
        initFilterList();
    }

    private void initFilterList() {
        FilterAdapter adapter = new FilterAdapter(this, FilterItemSource.getFilterItems());
        filterListView.setAdapter(adapter);
        filterListView.setCommonListener(filterClickListener);
    }

    /**
     * The tip shows only while its preference is still true; hideSlideTip writes false, so once it
     * has been dismissed it never appears again.
     */
    private void showSlideTip() {
        if (slideTipLayout != null && PrefsUtils.getBoolean("showSlideTip", true)) {
            slideTipLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores false even when the layout is missing. Because onDestroy calls this, the tip is
     * switched off after the first session whether or not it was seen.
     */
    private void hideSlideTip() {
        if (slideTipLayout != null)
            slideTipLayout.setVisibility(View.INVISIBLE);

        PrefsUtils.putBoolean("showSlideTip", false);
    }


    private void showRandomTip() {
        if (randomTipLayout != null && PrefsUtils.getBoolean("showRandomTip", true))
            randomTipLayout.setVisibility(View.VISIBLE);
    }

    private void hideRandomTip() {
        if (randomTipLayout!=null)
            randomTipLayout.setVisibility(View.INVISIBLE);
        PrefsUtils.putBoolean("showRandomTip", false);
    }

    /**
     * Called from every onStart and registers actionReceiver for ACTION_FILTER_UPDATE broadcasts.
     */
    protected void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionConstants.ACTION_FILTER_UPDATE);
        registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerActionReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unregisters only a non-null receiver, then permanently dismisses both tips before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (actionReceiver !=null)
            unregisterReceiver(actionReceiver);

        hideSlideTip();
        hideRandomTip();

        super.onDestroy();
    }


    /**
     * A second call while a dialog exists does nothing, so dialogs never stack. Cancelling the
     * dialog goes through hideProgress, which also clears processing.
     */
    private void showProgress() {
        if (progressDialog ==null) {
            Log.v(TAG, "PhotoAddFilterActivity ShowProcessBar");
            processing = true;
            progressDialog = ProgressDialogHelper.show(this, "", true, false, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    hideProgress();
                }
            },false);
        }
    }

    /**
     * processing is cleared unconditionally, but the dialog is left alone when the activity is
     * already finishing.
     */
    private void hideProgress(){
        Log.v(TAG, "PhotoAddFilterActivity HideProcessBar");
        processing = false;
        if ((progressDialog != null) && !isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Renders the view tree at its current pixel size, for example a 1080×1440 container gives a
     * 1080×1440 ARGB_8888 bitmap. An unmeasured view yields null.
     */
    private Bitmap createBitmapFromView(View v){
        if (v.getWidth()<=0 || v.getHeight()<=0)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        v.draw(c);
        return  bitmap;
    }


    /**
     * Shows the progress dialog (which sets processing), then on a worker thread makes a mutable
     * ARGB_8888 copy of each original into processedBitmaps. Filters stay blocked until the
     * UI-thread completion hides the dialog. Because the list is appended, each call adds another
     * full set of copies.
     */
    private void processOriginal() {
        showProgress();
        Bitmap originalBmp = createBitmapFromView(originalView);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (originalBitmaps != null) {

                        for (Bitmap bitmap : originalBitmaps) {

                            // The copy gives processedBitmaps its own mutable bitmap, separate
                            // from the entry in originalBitmaps.
                            Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            Log.d(TAG, "bmp width:" + bmp.getWidth() + " height:" + bmp.getHeight());

                            Date date = new Date();
                            long start = date.getTime();
                            Log.d(TAG, "operation PreProcess time:" + String.valueOf(start));

                            Log.d(TAG, "operation PreProcess spare time:" + String.valueOf(new Date().getTime() - start));

                            processedBitmaps.add(bmp);
                        }

                        // Completion is posted to the UI thread because the dialog and the list
                        // view may only be touched there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                hideProgress();

                                // Preselection happens only after processedBitmaps is filled and
                                // processing is cleared, so a filter started by the selection is
                                // not rejected by applyFilter's guard.
                                if (filterInfoId != 10000)
                                    filterListView.setItemSelectedById(filterInfoId);
                            }
                        });
                    }

                } catch (Exception e) {
                    // On failure the dialog is still hidden, which clears processing so the user
                    // can try again.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                }
            }
        }).start();
    }



    /**
     * Applies a recipe to the first processed bitmap and shows it on the compose layers. A null
     * recipe, or a call while processing is set, is silently ignored. Strength is not baked in:
     * the renderer always gets 1.0, and the shown strength comes from the views' alpha.
     */
    private void applyFilter(final FilterRecipe filterRecipe, final String filterName, final boolean showName) {

        try{

            if (filterRecipe == null || processing) return;

            this.filterName = filterName;

            Log.d(TAG, "start  do filter operation:" + filterName);

            // Pass-through recipes skip rendering and show the unfiltered copies, fading
            // composeView in; the back layer is updated 700 ms later, once the fade has run.
            if (filterRecipe.passThrough) {
                composeView.updateBitmaps(processedBitmaps);
                animateView(composeView, R.anim.fade_in, false);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        fadeComposeView.updateBitmaps(processedBitmaps);
                    }
                }, 700);
            } else {
                // Shows the dialog first so processing is set before the worker starts.
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Rendering runs on the UI thread via this post. The finally block
                            // posts hideProgress afterwards, and because posts run in order, the
                            // dialog stays up until the render is done.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "finished do filter operation:" + filterName);
                                    Bitmap bitmap = processedBitmaps.get(0);
                                    // The renderer works on a fresh copy, so
                                    // processedBitmaps.get(0) is untouched and later filters
                                    // always start from the unfiltered image.
                                    Bitmap bitmap_bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    Bitmap bmp = FilterRenderer.applyFilter(PhotoAddFilterActivity.this, bitmap_bmp, filterRecipe, 1.0f);

                                    filteredBitmaps.clear();
                                    filteredBitmaps.add(bmp);

                                    // filteredBitmaps holds exactly one bitmap, so the layers are
                                    // updated only for one-region templates; for a two-region
                                    // template, 1 != 2 and nothing is shown.
                                    if (filteredBitmaps.size() == templateData.regions.size() && composeView != null) {

                                        composeView.updateBitmaps(filteredBitmaps);
                                        // Fades from 0 up to the current strength, e.g. 0 → 0.6
                                        // when the bar is at 60.
                                        fadeInView(composeView, effectLevel);

                                        // The 300 ms delay matches fadeInView's duration, so the
                                        // name and tips appear once composeView has finished
                                        // fading in.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                if(showName) {
                                                    filterNameView.setText(filterName);
                                                    showFilterNameAnimated();
                                                }

                                                fadeComposeView.updateBitmaps(filteredBitmaps);
                                                showSlideTip();
                                                showRandomTip();
                                            }
                                        }, 300);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after the posted render, whether or not the post itself threw.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                        }
                    }
                }).start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A non-positive alpha skips the animation entirely. With fillAfter false, the view drops back
     * to its own alpha (set by the seek bar) when the 300 ms animation ends.
     */
    private void fadeInView(final View view, float alpha) {
        if ((view == null) || (alpha <= 0)){
            return;
        }

        AlphaAnimation anim = new AlphaAnimation(0, alpha);
        anim.setDuration(300);
        anim.setFillAfter(false);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e(TAG,"PhotoAddFilterActivity startViewFadeAnimation " + view.toString());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Chains two animations: fade plays first, its end starts fade_out_longtime, and that
     * animation's end hides the label so it does not stay on screen.
     */
    private void showFilterNameAnimated(){
        filterNameView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, R.anim.fade);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Animation animation1 = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, R.anim.fade_out_longtime);
                animation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        filterNameView.setVisibility(View.INVISIBLE);
                    }
                });
                filterNameView.startAnimation(animation1);

            }

        });
        filterNameView.startAnimation(animation);
    }

    /**
     * Wires every button, the touch overlay and both seek bars, then creates gestureDetector from
     * gestureListener.
     */
    private void bindListeners(){

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Filter_btnBackClicked");

                PhotoAddFilterActivity.this.finish();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Filter_btnFilterShowClicked");
                showFilterPanel();
                hideRandomTip();
            }
        });

        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored while a filter or load is running; otherwise the event is
                // logged and both tips are dismissed.
                if (processing)return;

                FlurryAgent.logEvent("Filter_FilterRandomClicked");

                hideRandomTip();
                hideSlideTip();
            }
        });
        // Statistics are sent before saving, so they record the filter and strength on screen at
        // the time of the tap.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportFilterStats();
                hideRandomTip();
                saveImage();
            }
        });
        filterCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Filter_btnHideFilterClicked");
                hideFilterPanel();
            }
        });
        // Every event is forwarded to gestureDetector, and the listener returns true so it keeps
        // receiving the whole gesture.
        touchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    // Releasing the finger restores the three layers that onShowPress hid, ending
                    // the before/after comparison. There is no break here, so control continues
                    // into the ACTION_MOVE case, which only breaks.
                    case MotionEvent.ACTION_UP:
                        beautyView.setVisibility(View.VISIBLE);
                        composeView.setVisibility(View.VISIBLE);
                        fadeComposeView.setVisibility(View.VISIBLE);
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        break;
                }

                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // Progress maps directly to layer alpha: 60 shows "+ 60" and sets both compose layers to
        // 0.6. The label is shared with the soften bar, so its tag is rewritten on every change.
        filterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v(TAG, "onProgressChanged：" + progress);
                try {
                    softTagView.setText(getString(R.string.effect));
                    softLevelValueView.setText(String.format("+ %d", progress));
                    effectLevel = (float)progress / 100.0f;
                    composeView.setAlpha(effectLevel);
                    fadeComposeView.setAlpha(effectLevel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v(TAG, "onStartTrackingTouch");
                if (softLevelLayout!=null)softLevelLayout.setVisibility(View.VISIBLE);
            }

            // Clearing both texts leaves the shared label empty for whichever bar is moved next.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v(TAG, "onStopTrackingTouch:" + seekBar.getProgress());
                if (softLevelLayout!=null)softLevelLayout.setVisibility(View.INVISIBLE);
                softTagView.setText("");
                softLevelValueView.setText("");
            }

        });
        // Only records softLevel and updates the shared label; nothing in this handler re-renders
        // the image.
        softSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try {
                    softTagView.setText(getString(R.string.soft));
                    softLevelValueView.setText(String.format("+ %d", progress));
                    softLevel = (float)progress / 100.0f;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (softLevelLayout!=null)softLevelLayout.setVisibility(View.VISIBLE);;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                try {
                    int progress = seekBar.getProgress();
                    // Reads the final progress again, so softLevel matches the bar even if the
                    // last change callback was missed.
                    softLevel = (float)progress / 100.0f;
                    if (softLevelLayout!=null)softLevelLayout.setVisibility(View.INVISIBLE);
                    softTagView.setText("");
                    softLevelValueView.setText("");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        gestureDetector = new GestureDetector(this, gestureListener);

    }
    /**
     * Makes both seek rows visible and scrolls the list to the current item before sliding the
     * panel in; passing false keeps it visible after the animation.
     */
    private void showFilterPanel() {
        filterSeekLayout.setVisibility(View.VISIBLE);
        softSeekLayout.setVisibility(View.VISIBLE);

        if (filterListView != null) {
           filterListView.scrolltoCurrentItem();
        }

        animateView(filterLayout, R.anim.slider_out_bottom_2, false);
    }

    /**
     * Resets filterListVisible so the next tap on the list's toggle item starts from the hidden
     * state; the panel is hidden when the slide-out ends.
     */
    private void hideFilterPanel() {

        filterSeekLayout.setVisibility(View.INVISIBLE);
        softSeekLayout.setVisibility(View.INVISIBLE);
        filterListVisible = false;
        animateView(filterLayout, R.anim.slide_in_bottom_2, true);
    }

    private GestureDetector gestureDetector;
    /**
     * Handles the touch overlay's gestures. Its return values have no effect on the touch
     * listener, which always consumes the event.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        // Any touch on the picture dismisses both tips permanently.
        @Override
        public boolean onDown(MotionEvent e) {

            hideRandomTip();

            hideSlideTip();
            return false;
        }
        // A held press hides the beauty and compose layers, exposing originalView underneath;
        // ACTION_UP in the touch listener brings them back.
        @Override
        public void onShowPress(MotionEvent e) {
            Log.v(TAG, "onShowPress");
            beautyView.setVisibility(View.INVISIBLE);
            fadeComposeView.setVisibility(View.INVISIBLE);
            composeView.setVisibility(View.INVISIBLE);
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            Log.v(TAG, "onSingleTapUp");
            return false;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {

            return false;
        }
        @Override
        public void onLongPress(MotionEvent e) {


        }
        // A fling counts only when its horizontal travel beats its vertical travel by more than 50
        // px; minSpeed 0 accepts any non-zero horizontal velocity. For example, x 400→300 with y
        // moving 20: 100 − 20 = 80 > 50, and startx − endx = 100 > 50, so the next item is
        // selected with true.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float startx = e1.getX();
            float endx = e2.getX();
            float starty = e1.getY();
            float endy = e2.getY();
            float minLen = 50;
            float minSpeed = 0;

            if (Math.abs(endx - startx) - Math.abs(endy - starty)> minLen && Math.abs(velocityX)>minSpeed) {

                if (startx - endx > minLen) {
                    Log.v(TAG, "ScreenSliderRight");
                    filterListView.nextOneSelected(true);
                } else if (endx - startx > minLen) {
                    Log.v(TAG, "ScreenSliderLeft");
                    filterListView.nextOneSelected(false);
                }
            }

            return false;
        }
    };
    /**
     * The list's toggle item shows or hides the seek rows. Any other item is looked up by id and,
     * if known, turned into a recipe and applied with its name shown. The soften row appears only
     * for a single original.
     */
    private FilterListView.CommonListener filterClickListener = new FilterListView.CommonListener() {
        @Override
        public void onItemClicked(int id, final FilterItem item, boolean isFilterListItem) {
            Log.v(TAG, "filterClicked:" + item.name);
            if (isFilterListItem) {
                filterListVisible = !filterListVisible;
                filterSeekLayout.setVisibility(filterListVisible ? View.VISIBLE : View.INVISIBLE);
                if ((originalBitmaps != null) && (originalBitmaps.size() == 1)) {
                    softSeekLayout.setVisibility(filterListVisible ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                try {
                    selectedFilterId = item.id;
                    FilterInfo filterInfo = FilterInfoManager.getInstance().getFilterInfoById(selectedFilterId);
                    if( null != filterInfo){
                        FilterRecipe recipe = FilterFactory.getInstance(PhotoAddFilterActivity.this).createRecipe(
                                filterInfo);
                        String name = item.name;
                        // The label uses the filter's own Chinese name for simplified or
                        // traditional Chinese locales, and the list item's name otherwise.
                        if (DensityUtil.isSimplifiedChinese()){
                            name = filterInfo.name_cn;
                        }else if (DensityUtil.isTraditionalChinese()){
                            name = filterInfo.name_tw;
                        }

                        applyFilter(recipe, name, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sizes the image container to the template ratio inside the space left by 120 dp of controls,
     * then sets up the watermark and region polygons. It tries full height first and switches to
     * full width when the template is wider than the space. On a 1080×1920 screen at density 3,
     * the available height is 1560; ratio 0.75 beats 1080/1560 ≈ 0.69, so the size becomes
     * 1080×1440, while ratio 0.5 gives 780×1560.
     */
    private void configureLayout(ArrayList<Bitmap> bitmaps) {
        try {
            // On the album path the template comes from the first picture's width/height,
            // replacing any set earlier.
            if (fromAlbum) {
                Bitmap bmp = bitmaps.get(0);
                float ratio = (float) bmp.getWidth() / (float) bmp.getHeight();
                templateData = TemplateManager.getInstance().getTemplateByRatio(ratio);
                Log.e(TAG, "template ratio:" + String.valueOf(ratio));
            }
            if ((templateData != null) && (composeView != null) && (bitmaps != null) && (bitmaps.size() > 0)) {
                float ratio = templateData.ratio;

                float screenW, screenH;
                screenW = getResources().getDisplayMetrics().widthPixels;
                screenH = getResources().getDisplayMetrics().heightPixels - DensityUtil.dpToPx(this, 105 + 15);
                int layoutH = (int) screenH;
                int layoutW = (int) (screenH * ratio);

                if (ratio > screenW / screenH) {
                    layoutW = (int) screenW;
                    layoutH = (int) (screenW / ratio);
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT);
                params.gravity = Gravity.CENTER;
                params.width = layoutW;
                params.height = layoutH;
                filterImageContainer.setLayoutParams(params);

                composeView.setBackgroundColor(Color.WHITE);
                originalView.setBackgroundColor(Color.WHITE);
                beautyView.setBackgroundColor(Color.WHITE);
                fadeComposeView.setBackgroundColor(Color.WHITE);

                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                // The watermark scales with the layout width relative to 1920 px: layoutW 1080
                // gives 0.45, so a 300 px bitmap at density 3 becomes 300 / 3 × 3 × 0.45 = 135 px
                // wide.
                float ratio2 = (layoutW * 0.8f) / 1920;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo_watermark);

                float watermarkW = bitmap.getWidth() / getResources().getDisplayMetrics().density;
                float watermarkH = bitmap.getHeight() / getResources().getDisplayMetrics().density;

                params2.width = (int) (watermarkW * 3 * ratio2);
                params2.height = (int) (watermarkH * 3 * ratio2);
                params2.bottomMargin = DensityUtil.dpToPx(this, 5);
                params2.rightMargin = DensityUtil.dpToPx(this, 5);
                watermarkView.setLayoutParams(params2);

                List<List<Point>> photoRegions = new ArrayList<List<Point>>();
                List<List<PointF>> borderPoints = new ArrayList<List<PointF>>();

                // Region points are fractions of the layout, scaled and truncated to pixels: (0.5,
                // 0.25) in 1080×1440 becomes (540, 360). Border points are passed on unscaled.
                for (int i = 0; i < templateData.regions.size(); i++) {
                    TemplateRegion region = templateData.regions.get(i);

                    List<PointF> points = region.points;
                    List<Point> regionPoints = new ArrayList<Point>();

                    for (int j = 0; j < points.size(); j++) {
                        float x = layoutW * points.get(j).x;
                        float y = layoutH * points.get(j).y;
                        regionPoints.add(new Point((int) x, (int) y));
                    }
                    photoRegions.add(regionPoints);
                    borderPoints.add(region.borderPoints);
                }

                // A single-region template gets no border; otherwise 2 dp is used for both outer
                // and inner borders.
                int spacing = templateData.regions.size() == 1 ? 0 : DensityUtil.dpToPx(this, 2.0f);

                CollageConfigInfo config = new CollageConfigInfo(photoRegions,
                        borderPoints,
                        bitmaps,
                        0,
                        false,
                        true,
                        0);
                config.setOuterBorder(spacing);
                config.setInnerBorder(spacing);
                // All four layers get the same config, so their regions line up exactly when they
                // are stacked.
                composeView.configByInfo(config);
                originalView.configByInfo(config);
                beautyView.configByInfo(config);
                fadeComposeView.configByInfo(config);

                // Auto-save runs only on the camera path, and only when the storage permission
                // check passes.
                if (!fromAlbum && PermissionChecker.check(PermissionChecker.STORAGE,this,true)) {
                    autoSaveImage();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Waits about a second so the first layout pass can finish, then saves the 1.5× beautyView
     * capture. An interrupted sleep only skips the remaining wait.
     */
    private void autoSaveImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // Failures here are logged, not shown, because this save runs in the
                    // background without a dialog. The views are drawn on the UI thread.
                    FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                        @Override
                        public Bitmap call() {
                            return captureComposeBitmap();
                        }
                    });
                    // capture.get() blocks this worker until the UI thread has run the capture, so
                    // the bitmap is complete before it is written.
                    runOnUiThread(capture);
                    File path = ImageFileUtil.saveBitmap(capture.get());
                    if (path != null) {
                        ImageFileUtil.notifyMediaScanner(path.getAbsolutePath(), PhotoAddFilterActivity.this);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }).start();
    }

    /**
     * Shows the dialog, captures the container synchronously, and writes the file on a worker. A
     * null path means the save failed, which shows a toast; on success the media scanner is
     * notified. The finally block always posts hideProgress, so the dialog closes on every
     * outcome.
     */
    private void saveImage() {
        showProgress();
        // The manual save captures the whole container, watermark included, at on-screen size.
        // The views are drawn here, on the UI thread; only the file is written on the worker.
        final Bitmap bitmap = createBitmapFromView(filterImageContainer);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File path = ImageFileUtil.saveBitmap(bitmap);
                    if (path == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(PhotoAddFilterActivity.this, getString(R.string.photo_share_save_fail));
                                hideProgress();
                            }
                        });
                        return;
                    }
                    Uri imageUri = Uri.fromFile(path);
                    ImageFileUtil.notifyMediaScanner(path.getAbsolutePath(), PhotoAddFilterActivity.this);

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Draws beautyView alone at 1.5× with bitmap filtering and anti-aliasing, so 1080×1440 on
     * screen gives 1620×2160. It returns null when the view is not yet measured.
     */
    private Bitmap captureComposeBitmap() {
        Bitmap result = null;
        if ((beautyView != null) && (beautyView.getWidth() > 0) && (beautyView.getHeight() > 0)) {
            float ratio = 1.5f;
            result = Bitmap.createBitmap((int)(beautyView.getWidth() * ratio), (int)(beautyView.getHeight() * ratio), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(result);
            canvas.scale(ratio, ratio);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            beautyView.draw(canvas);
        }
        return result;
    }

    /**
     * Animates a single view; there is no second view to hide afterwards.
     */
    private void animateView(View view, int animationId, boolean shouldHideView) {
        animateViews(view, null, animationId, shouldHideView);
    }

    /**
     * Both views are made visible first so the animation can be seen. When it ends, the first view
     * is hidden only if shouldHideView is set, and the second view, when given, is always hidden.
     */
    private void animateViews(final View view, final View view2, int animationId, final boolean shouldHideView) {
        view.setVisibility(View.VISIBLE);
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        }
        Animation animation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, animationId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (shouldHideView) {
                    view.setVisibility(View.INVISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.INVISIBLE);
                }
            }
        });

        view.startAnimation(animation);
    }

    /**
     * Receives the decoded album pictures. A null first result shows a load-failure toast and
     * closes the activity. Otherwise the originals are replaced by that one bitmap, and the same
     * layout-then-process sequence as the camera path follows.
     */
    ImageProcessor.Listener processCallback = new ImageProcessor
        .Listener() {

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onLoaded(ArrayList<Bitmap> results, int mode) {
            Log.i(TAG, "DidProcessed");
            Bitmap bitmap = results.get(0);
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), R.string.photo_load_fail, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if (originalBitmaps != null) {
                originalBitmaps.clear();
                originalBitmaps.add(bitmap);
            }
            configureLayout(originalBitmaps);
            originalView.post(new Runnable() {
                @Override
                public void run() {
                    processOriginal();
                }
            });
        }
    };

    /**
     * Starts asynchronous decoding of the album URIs, capped by the size FilterConfigUtils
     * returns, with results delivered to processCallback. Errors during setup are only printed,
     * which leaves the screen empty.
     */
    private void processAlbumImages(final ArrayList<Uri> imageUris) {
        try {
            imageProcessor = new ImageProcessor();
            imageProcessor.setListener(processCallback);
            imageProcessor.setUris(imageUris);
            int id = FilterConfigUtils.getMaxImageSize(1);
            imageProcessor.setMaxImageSize(id);
            imageProcessor.executeTask(new ArrayList[]{imageUris});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the filter name (null if none was applied) and the strength as a whole percent, e.g.
     * 0.6 → "60". The blur and corner flags are only ever set where they are declared, so they
     * report false.
     */
    private void reportFilterStats() {
        Map<String,String> params = new HashMap<String,String>();
        params.put("filtername", filterName);
        params.put("filterLevel", String.valueOf((int)(effectLevel*100)));
        params.put("blurenable",String.valueOf(blurEnable));
        params.put("cornerenable",String.valueOf(cornerEnable));
        AnalyticsTracker.trackEvent(params);
    }

    /**
     * Returns true only when there was a back-stack entry and a pop was requested. Any throwable
     * is swallowed and reported as false, which lets the caller fall back to finishing.
     */
    public boolean popFragment() {
        boolean isPop = false;
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.getBackStackEntryCount() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                fragmentManager.popBackStack();
                ft.commitAllowingStateLoss();
                isPop = true;
            }
        }catch (Throwable throwable){

        }


        return isPop;
    }

    /**
     * The first back press pops a fragment if one exists, otherwise it finishes with a slide
     * transition, and it is always consumed. Auto-repeat back events and every other key go to the
     * base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!popFragment()) {
                finishWithAnimation();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * overridePendingTransition right after finish sets this activity's exit animation; the gc
     * call only asks the VM to collect, for example the bitmaps released by finishing.
     */
    public void finishWithAnimation() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        System.gc();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
