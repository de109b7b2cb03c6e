/*
 * Runs a camera screen: a filtered live preview, photo capture with an optional countdown, video
 * recording started by a long press, and panels for filters, textures and a date watermark. A
 * photo's bytes go to a background executor, which rotates, mirrors, scales and crops them, saves
 * the result as origin.jpg and then opens the editor with the chosen filter, texture, watermark
 * and device orientation as extras. A video starts with startRecording; a 100 ms Timer posts
 * progress to RecordProgressHandler, and stopRecording and onEncodeDone then keep, play or delete
 * the file. Shared fields link the parts: panelAnimating serialises the panel animations, the
 * sensor listener keeps deviceOrientation current, and a background microphone probe sets
 * micAvailable before recording is allowed.
 */
package com.brinedor.starcamera.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.brinedor.beautyui.RoundProgressBar;
import com.brinedor.beautyui.SlideSwitch;
import com.brinedor.beautyui.gpuimage.sample.activity.ActivityMediaPlayerTest;
import com.brinedor.fotoproedit.activity.HKProEditAdjustActivity;
import com.brinedor.fotoproedit.view.TextureItemView;
import com.brinedor.starcamera.application.InstaCameraApplication;
import com.brinedor.starcamera.camera.adapter.FilterAdapter;
import com.brinedor.starcamera.commonview.CircleProgressBar;
import com.brinedor.starcamera.commonview.DateWaterMarkView;
import com.brinedor.starcamera.commonview.EnumState;
import com.brinedor.starcamera.commonview.FilterListView;
import com.brinedor.starcamera.commonview.SAutoBgFrameLayout;
import com.brinedor.starcamera.main.photoselector.SinglePhotoSelectorActivity;
import com.neptune.camera.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.camera.export.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView.EnumCameraCaptureState;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView.EnumPreviewRatio;
import jp.co.cyberagent.android.gpuimage.export.CameraCaptureActivity;
import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory;

import kujicamera.ads.com.LoadAds;

import unnamed.RecordErrorHelper;
import unnamed.PermissionChecker;
import unnamed.PathHelper;
import unnamed.StorageHelper;
import unnamed.ImageCache;
import unnamed.BitmapDecoder;
import unnamed.DensityUtil;
import unnamed.PermissionHelper;
import unnamed.CamHintDialog;
import unnamed.CameraRotationHelper;
import unnamed.PrefHelper;
import unnamed.FilterItemSource;
import unnamed.FilterTexture;
import unnamed.FilterTextureManager;
import unnamed.ImageFileUtil;
import unnamed.CountdownController;
import unnamed.FilterConfigUtils;
import unnamed.EventLogger;
import unnamed.AnalyticsTracker;
import unnamed.PrefsUtils;
import unnamed.ToastUtils;
import unnamed.FilterItem;
import unnamed.CameraOrientationHelper;
import unnamed.MediaMuxerWrapper;

/**
 * onCreate registers this activity as the preview surface's capture and operate callback, as each
 * texture item's listener and as the date switch's slide listener, and passes it to a
 * MediaMuxerWrapper.MuxerListener. Many overridden methods below are therefore entry points called
 * by those objects, not by this class.
 */
public class HKActivityCameraNew extends CameraCaptureActivity implements SlideSwitch.SlideListener, TextureItemView.Listener, CameraGLSurfaceView.b, CameraGLSurfaceView.c, MediaMuxerWrapper.Callback {

    private String logTag = "ActivityCameraNew";

    public static String captureStateKey = "capture_state";

    /**
     * Request code for the gallery picker started by the gallery button; onActivityResult handles
     * only results that carry this code.
     */
    public final int pickPhotoRequestCode = 1243;

    /**
     * Shutter taps and volume keys set this to 0, and a long press sets it to 1 once recording has
     * started. onEncodeDone deletes the finished video when it is 0, and playVideo sets it back to
     * 0.
     */
    public int captureMode;
    /**
     * deviceOrientation holds one of these four codes; computeDeviceOrientation chooses among them
     * from the sensor angles, and openProEdit passes the current one to the editor as the "ori"
     * extra. Before the first sensor reading it stays at the landscape code.
     */
    private final int landscapeReverseRotation = 8;
    private final int landscapeRotation = 6;
    private final int portraitRotation = 3;
    private final int portraitReverseRotation = 1;
    private int deviceOrientation = landscapeRotation;

    private ImageView switchCameraButton;
    private ImageView flashButton;
    private ImageView delayButton;
    private FrameLayout previewContainer;
    private FrameLayout captureBar;
    private FrameLayout bottomActionBar;
    private Button backButton;
    private FrameLayout noTouchContainer;
    private CircleProgressBar circleProgress;
    private TextView progressText;
    private TextView filterText;
    private ImageView takePicTip;
    private View fillLightView;
    private RoundProgressBar roundProgress;
    private FrameLayout recordTipLayout;
    //SensorData
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private FrameLayout moreSettingsPanel;
    private DateWaterMarkView dateWatermark;
    private ImageView watermarkBoundView;
    private ImageView noWatermarkView;
    private SlideSwitch dateSwitch;
    private FrameLayout watermarkContainer;
    private int spareCounter;
    private GestureDetector gestureDetector;

    // Intent output target
    private Uri outputUri;
    /**
     * True only when the launching intent carried a non-null MediaStore.EXTRA_OUTPUT Uri; false
     * when there were no extras or that extra was absent.
     */
    private boolean hasOutputUri;

    private int screenWidth;
    private int screenHeight;
    /**
     * Index into u.getFlashLightList(). Each flash button click adds one and wraps it by the list
     * size, and updateFlashIcon applies the mode at that index.
     */
    private int flashIndex;

    private ImageView waitTakePhotoView;
    /**
     * toggleDelayTimer switches only between TIME_NONE and TIME_3. showTimerText also maps TIME_1,
     * TIME_2 and TIME_5 to their digits.
     */
    private EnumState.TimeState timeState = EnumState.TimeState.TIME_NONE;
    private FrameLayout filterPanel;
    private FilterListView filterListView;
    private FrameLayout texturePanel;
    private HorizontalScrollView textureScrollView;
    private ImageView frameRatioButton;
    private ImageView moreSettingButton;
    private SAutoBgFrameLayout captureButton;
    private SAutoBgFrameLayout filterButton;
    private SAutoBgFrameLayout galleryButton;
    private SAutoBgFrameLayout textureButton;
    private SeekBar textureSeekBar;
    private GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE beautyFilterType = null;
    //contiain filterSeekBar and filterSeekBarTextView
    private SeekBar filterSeekBar;
    private TextView textureProgressText;
    private TextView filterProgressText;
    /**
     * Filter and texture strengths in the 0..1 range. They mirror their seek bars as progress/100,
     * so the starting value 0.7 puts each bar at 70. They go to u on every change and to the
     * editor as extras.
     */
    private float filterLevel = 0.7f;
    private float screenBlendRatio = 0.7f;

    /**
     * Stays "OR" until a filter item is clicked. logFilterEvent reports it both when a filter is
     * clicked and when a photo is captured.
     */
    private String currentFilterName = "OR";
    private String extraLabel = "";

    /**
     * Cleared in onPause and set again in onResume. onEncodeDone deletes a video whose encoding
     * finishes while this is false instead of playing it.
     */
    boolean active = true;

    /**
     * Id of the texture applied last, 0 until the first selection. Tapping the item with the same
     * id toggles the strength slider instead of reloading the bitmap. The id is passed to the
     * editor as EXTRA_SELECTED_BLEND_ID.
     */
    int selectedTextureId;

    // Timer
    private Timer recordTimer;
    private RecordProgressHandler recordProgressHandler;
    private RecordTimerTask recordTimerTask;
    /**
     * Set by startRecording just before recording starts. stopRecording, onEncodeDone and c() read
     * it to notify the media scanner or delete the file.
     */
    private String recordFilePath;

    /**
     * Built when the field is initialised, which happens while the activity object is constructed
     * on the main thread, so its messages are handled on that thread.
     */
    private CaptureHandler captureHandler = new CaptureHandler();

    /**
     * Runs on the Timer's own thread every 100 ms, as scheduled in startRecording. It touches no
     * views and only posts messages. The counter counts ticks, not seconds: after 600 ticks (60 s)
     * the next tick resets it and sends message 2, which stops the recording.
     */
    class RecordTimerTask extends TimerTask {

        @Override
        public void run() {
            elapsedSeconds++;
            recordProgressHandler.sendEmptyMessage(1);
            if (elapsedSeconds > 600) {
                elapsedSeconds = 0; //重置计时
                recordProgressHandler.sendEmptyMessage(2);
            }
        }

    }

    /**
     * Id of the active filter. It defaults to 10000, can be replaced by the "SelectedInfoId"
     * intent extra, takes item.id whenever a new filter item is clicked, and is passed to the
     * editor.
     */
    private int selectedInfoId = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new LoadAds().init(getApplicationContext());

        // requestWindowFeature must run before setContentView; the Android framework rejects
        // window features requested after the content view has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera);

        Intent iintent = getIntent();

        if (iintent != null) {
            // A missing extra keeps the same default of 10000 the field already has.
            selectedInfoId = getIntent().getIntExtra("SelectedInfoId", 10000);
        }

        w = new MediaMuxerWrapper.MuxerListener(this);

        // The preview view gets this activity as both its capture and operate callback before
        // super.a receives the view, so the callbacks are in place before that call runs.
        BeautyCameraGLSurfaceView beautycs = (BeautyCameraGLSurfaceView)findViewById(R.id.cameraPreview_surfaceView);
        beautycs.setCameraCaptureCallBack(this);
        beautycs.setCameraOperateCallBack(this);

        super.a(beautycs, this, true);

        // The stored camera-sound preference, false when it has never been saved, is passed to
        // u.setSoundOn unchanged.
        boolean cameraMute = PermissionChecker.getBoolean(PermissionChecker.KEY_CAMERA_SOUND, this, false);

        u.setSoundOn(cameraMute);
        u.setVideoBgColor(1f, 1f, 1f);

        //屏幕大小
        readScreenSize();

        a(screenWidth, screenHeight, EnumCameraCaptureState.STATE_TAKE_PHOTO);

        // logPreviewRatio later compares the preview size that was actually obtained with this
        // desired 1440x1080 size.
        u.setDesiredPreviewSize(1440, 1080);

        // Intent output target
        if (getIntent().getExtras() != null) {
            outputUri = (Uri) getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
            hasOutputUri = outputUri != null;
        }

        switchCameraButton = (ImageView) findViewById(R.id.img_switch_camera);
        flashButton = (ImageView) findViewById(R.id.img_flash_camera);
        delayButton = (ImageView) findViewById(R.id.btn_delay);
        previewContainer = (FrameLayout) findViewById(R.id.cameraPreview_afl);
        captureBar = (FrameLayout) findViewById(R.id.bar_capturePhoto);
        circleProgress = (CircleProgressBar) findViewById(R.id.circleProgressBar);
        progressText = (TextView) findViewById(R.id.progressBarText);
        filterText = (TextView) findViewById(R.id.filterText);
        takePicTip = (ImageView) findViewById(R.id.takepicTip);
        backButton = (Button) findViewById(R.id.btn_back);
        noTouchContainer = (FrameLayout) findViewById(R.id.notouchcontainer);
        // Hidden at start. a(byte[]) shows it while a captured photo is processed, and openProEdit
        // hides it again.
        noTouchContainer.setVisibility(View.INVISIBLE);

        waitTakePhotoView = (ImageView) findViewById(R.id.img_wait_take_photo);
        fillLightView = findViewById(R.id.view_filllight_use);
        fillLightView.setVisibility(View.INVISIBLE);

        filterPanel = (FrameLayout) findViewById(R.id.ly_filter_container);
        filterListView = (FilterListView) findViewById(R.id.filter_list_view);
        frameRatioButton = (ImageView) findViewById(R.id.btn_frame);
        //设置按钮
        moreSettingButton = (ImageView) findViewById(R.id.img_more_setting);

        noWatermarkView = (ImageView) findViewById(R.id.iv_no_watermark);
        dateWatermark = (DateWaterMarkView) findViewById(R.id.cam_date_watermark);
        watermarkBoundView = (ImageView) findViewById(R.id.iv_watermark_bound);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/UnidreamLED.ttf");
        dateWatermark.setTypeface(tf);
        dateSwitch = (SlideSwitch) findViewById(R.id.date_switch);
        // The date switch starts in the on position.
        dateSwitch.setState(true, true);
        dateSwitch.setSlideListener(this);
        watermarkContainer = (FrameLayout) findViewById(R.id.fl_watermark_container);
        //滤镜强度
        filterSeekBar = (SeekBar) findViewById(R.id.filter_seekbar);
        // Both seek bars run from 0 to 100, so a progress value is a percentage.
        // setProgress((int)(0.7 * 100)) gives 70.
        filterSeekBar.setMax(100);
        filterSeekBar.setProgress((int) (filterLevel * 100));
        filterSeekBar.setOnSeekBarChangeListener(filterSeekListener);
        //滤镜文字标签
        filterProgressText = (TextView) findViewById(R.id.tv_filter_progress);
        //材质强度
        textureSeekBar = (SeekBar) findViewById(R.id.texture_seekbar);
        textureSeekBar.setMax(100);
        textureSeekBar.setProgress((int) (screenBlendRatio * 100));
        textureSeekBar.setOnSeekBarChangeListener(textureSeekListener);
        //材质文字标签
        textureProgressText = (TextView) findViewById(R.id.tv_texture_progress);
        //录视频提示
        recordTipLayout = (FrameLayout) findViewById(R.id.layout_tip_record);

        captureButton = (SAutoBgFrameLayout) findViewById(R.id.btn_capture);
        filterButton = (SAutoBgFrameLayout) findViewById(R.id.btn_filter);
        galleryButton = (SAutoBgFrameLayout) findViewById(R.id.btn_gallery);
        textureButton = (SAutoBgFrameLayout) findViewById(R.id.btn_texture);
        //底部bar,用于设置高度
        bottomActionBar = (FrameLayout) findViewById(R.id.bottom_action_bar);
        //圆形进度Bar
        roundProgress = (RoundProgressBar) findViewById(R.id.round_progressbar);
        //材质面板
        texturePanel = (FrameLayout) findViewById(R.id.ly_texture_container);
        //材质水平滑动控件
        textureScrollView = (HorizontalScrollView) findViewById(R.id.texture_scroll_view);
        //更多设置面板
        moreSettingsPanel = (FrameLayout) findViewById(R.id.fl_more_setting);

        //set button click listener
        captureButton.setOnLongClickListener(captureLongClickListener);
        // One shared click listener handles most buttons by switching on the view id. The flash
        // and camera-switch buttons have their own listeners.
        captureButton.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
        galleryButton.setOnClickListener(clickListener);
        textureButton.setOnClickListener(clickListener);
        moreSettingButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        switchCameraButton.setOnClickListener(switchClickListener);
        flashButton.setOnClickListener(flashClickListener);
        frameRatioButton.setOnClickListener(clickListener);
        delayButton.setOnClickListener(clickListener);

        recordProgressHandler = new RecordProgressHandler();

        // This must follow super.a(...) because applyCameraDefaults does nothing while u is null.
        applyCameraDefaults();
        beautycs.setOnTouchListener(previewTouchListener);

        gestureDetector = new GestureDetector(this, gestureListener);
        // Sizing is deferred to a global layout listener, because the bar and preview dimensions
        // are only known after the first layout pass.
        setupPreviewLayout();
        takePicTip.setVisibility(View.INVISIBLE);

        setupFilterList();
        populateTextureList();

        // 显示录视频Tips
        showRecordTipsOnce();

        // The microphone probe starts one second later and on a background thread, so onCreate is
        // not held up by the AudioRecord attempts.
        checkMicDelayed();
        updateWatermarkMargin();
        // Formats today's date as two-digit year, month and day separated by three spaces each,
        // for the LED-style watermark.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy   MM   dd");
        String currentTime = dateFormat.format(new Date());
        dateWatermark.setText(currentTime);
    }

    /**
     * In 1:1 mode the margin is worked out from a 4:3 frame of screen width. For screenWidth 1080:
     * screenH = 1440, numB = (1440-1080)/2 = 180, and bottomMargin = 1440 - 180 - 1080 = 180 plus
     * 20 dp. In every other ratio it is 20 dp. The left margin is set to -12 px in both cases.
     */
    private void updateWatermarkMargin() {
        int bottomMargin;
        if (u.getPreviewRatio() == EnumPreviewRatio.Ratio_one2one) {
            //根据当前缩放比例计算margin
            int screenH = (int) (4 * screenWidth / 3f);
            int sW = screenWidth;
            float numB = (screenH - sW) / 2f;
            bottomMargin = (int) (screenH - numB - sW) + DensityUtil.dpToPx(this, 20);
        }else {
            bottomMargin = DensityUtil.dpToPx(this, 20);
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) watermarkContainer.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        layoutParams.leftMargin = -12;
        watermarkContainer.requestLayout();
    }

    /**
     * textureInfos is the list from FilterTextureManager, textureContainer is the row inside the
     * scroll view, and screenBlendBitmap is the texture image last decoded and handed to u, or
     * null for "OR".
     */
    ArrayList<FilterTexture> textureInfos;
    LinearLayout textureContainer;
    Bitmap screenBlendBitmap;

    /**
     * Builds a horizontal row holding one TextureItemView per texture and puts it into the scroll
     * view in place of its old children. Each item reports taps to onTextureSelected on this
     * activity, and each one is also added to textureItemViews so that onTextureSelected can clear
     * the mask on the others.
     */
    private void populateTextureList(){
        textureInfos = FilterTextureManager.getInstance().getTextures();
        // 材质列表容器
        textureContainer = new LinearLayout(HKActivityCameraNew.this);
        textureContainer.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textureContainer.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        textureScrollView.removeAllViews();
        textureScrollView.addView(textureContainer,params);

        //添加每一项
        for (FilterTexture filterTexture : textureInfos) {
            TextureItemView itemView = new TextureItemView(HKActivityCameraNew.this);
            itemView.setmInfo(filterTexture);
            itemView.setListener(HKActivityCameraNew.this);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            textureContainer.addView(itemView,linearLayoutParams);
            textureItemViews.add(itemView);
        }
    }


    // 显示录视频Tips
    private void showRecordTipsOnce() {
        // Shows the video tip only while the stored flag is still true. The flag is set to false
        // before the tip is shown, so the next launch hides it. Any button click or long press
        // also hides it.
        boolean showTips = PrefsUtils.getBoolean("ShowRecordTips", true);
        if (showTips) {
            PrefsUtils.putBoolean("ShowRecordTips", false);
            recordTipLayout.setVisibility(View.VISIBLE);
        }else {
            recordTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the filter list from FilterItemSource and makes index 2 the selected item at start.
     */
    private void setupFilterList() {
        filterListView.setAdapter(new FilterAdapter(this, FilterItemSource.getFilterItems()));
        filterListView.setCommonListener(filterItemListener);
        filterListView.setSelectedByIndex(2);
        Log.v("CamDebug", " ----- RandomSelected:");
    }

    /**
     * Resets u to auto focus, the current filter level, no filter type and zero softening. Nothing
     * happens while u is null.
     */
    private void applyCameraDefaults() {
        if (u != null) {
            u.setUseAutoFocus(true);
            u.setFilterLevel(filterLevel);
            u.setFilterType(null);
            u.setSoftenLevel(0f);
        }
    }

    /**
     * Closes the filter panel with its slide-out animation, and does nothing when the panel is not
     * visible. A single tap on the preview calls it.
     */
    private void hideFilterPanelIfOpen() {
        if (filterPanel.getVisibility() == View.VISIBLE) {
            toggleFilterPanel(false);
        }
    }

    /**
     * Switches 1:1 to 4:3, and 4:3 or none to 1:1. Each switch updates the preview ratio, the
     * video size, the frame icon and the top icons. Any other ratio, such as fullscreen, keeps its
     * ratio and only gets the watermark margin recalculated.
     */
    private void toggleFrameRatio() {
        EnumPreviewRatio currentRatio = u.getPreviewRatio();
        if (currentRatio == EnumPreviewRatio.Ratio_one2one) {
            frameRatioButton.setImageResource(R.drawable.btn_frame_three2four_white);
            u.setPreviewRatio(EnumPreviewRatio.Ratio_four2three);
            u.updateVideoSize(EnumPreviewRatio.Ratio_four2three);
            updateRatioIcons(true);
        } else if (currentRatio == EnumPreviewRatio.Ratio_four2three || currentRatio == EnumPreviewRatio.Ratio_none) {
            frameRatioButton.setImageResource(R.drawable.btn_frame_one2one);
            u.setPreviewRatio(EnumPreviewRatio.Ratio_one2one);
            u.updateVideoSize(EnumPreviewRatio.Ratio_one2one);
            updateRatioIcons(false);
        }
        updateWatermarkMargin();
    }

    /**
     * Reads the default display's size in pixels into the two fields used by the capture setup,
     * the watermark margin and the fullscreen texture ratio.
     */
    private void readScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    /**
     * Non-square frames use the white or transparent icon set and 1:1 uses the dark set. The delay
     * icon is refreshed too so it matches the new ratio.
     */
    private void updateRatioIcons(boolean white) {
        if (white) {
            backButton.setBackgroundResource(R.drawable.btn_back_white);
            switchCameraButton.setImageResource(R.drawable.btn_cam_switch_white);
            moreSettingButton.setImageResource(R.drawable.btn_more_setting_trans);
        } else {
            moreSettingButton.setImageResource(R.drawable.btn_more_setting);
            backButton.setBackgroundResource(R.drawable.btn_back);
            switchCameraButton.setImageResource(R.drawable.btn_cam_switch);
        }
        updateDelayIcon(timeState);
    }

    /**
     * Each press toggles between no delay and the 3-second delay. The new choice updates the icon,
     * flashes the digit and is passed to a countdown that is already running.
     */
    private void toggleDelayTimer() {
        if (timeState == EnumState.TimeState.TIME_NONE) {
            timeState = EnumState.TimeState.TIME_3;
        } else {
            timeState = EnumState.TimeState.TIME_NONE;
        }
        updateDelayIcon(timeState);
        applyTimerAndCountdown();
    }

    /**
     * The view is shown first so the animation is visible. When keepVisible is false it is hidden
     * again once the animation ends, which makes this a one-shot flash. The animation is loaded
     * with the application context.
     */
    private void animateViewIn(final View view, int animRes, final boolean keepVisible) {
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, animRes);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!keepVisible) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Keeps the percentage label above the seek bar thumb. With a bar 900 px wide, 40 dp = 120 px
     * and 37 dp = 111 px, a progress of 50 gives 120 + (789 * 50 / 100) = 120 + 394 = 514 px of
     * left margin.
     */
    private void updateFilterLabel(int progress) {
        filterProgressText.setText(String.valueOf(progress));
        int marginLeft = DensityUtil.dpToPx(this, 40) + (int) ((filterSeekBar.getWidth() - DensityUtil.dpToPx(this, 37)) * progress / 100f);
        FrameLayout.LayoutParams lLayoutParams = (FrameLayout.LayoutParams) filterProgressText.getLayoutParams();
        lLayoutParams.leftMargin = marginLeft;
        filterProgressText.requestLayout();
    }

    /**
     * Same label placement as updateFilterLabel, applied to the texture seek bar and its label.
     */
    private void updateTextureLabel(int progress) {
        textureProgressText.setText(String.valueOf(progress));
        int marginLeft = DensityUtil.dpToPx(this, 40) + (int) ((textureSeekBar.getWidth() - DensityUtil.dpToPx(this, 37)) * progress / 100f);
        FrameLayout.LayoutParams lLayoutParams = (FrameLayout.LayoutParams) textureProgressText.getLayoutParams();
        lLayoutParams.leftMargin = marginLeft;
        textureProgressText.requestLayout();
    }

    /**
     * Wraps updateFlashIcon in runOnUiThread, so the icon change and u.setCameraFlashlight run on
     * the main thread whatever thread calls f().
     */
    @Override
    public void f() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateFlashIcon(flashIndex);
            }
        });
    }

    /**
     * Clears active, so an encode that finishes in the background is discarded. It also stops
     * sensor updates and puts the shutter back in its idle look with the record ring hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        active = false;
        Log.i(logTag, "onPause complete");
        unregisterSensors();
        captureButton.setBackgroundResource(R.drawable.btn_cam);
        roundProgress.setVisibility(View.INVISIBLE);

    }

    /**
     * Lets other code ask whether the activity is between onResume and onPause.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * An open filter panel is closed first, and only a second back press finishes the activity. An
     * open texture panel does not block finishing.
     */
    @Override
    public void onBackPressed() {
        if (filterPanel.getVisibility() == View.VISIBLE) {
            toggleFilterPanel(false);
        } else {
            finish();
        }
    }

    /**
     * Volume up, down and mute act as a shutter: they stop a running recording or take a photo
     * through the same path as the shutter tap. Returning true consumes these keys so the volume
     * does not change. All other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (u.getCaptureState() == EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                    stopRecording();
                } else {
                    captureMode = 0;
                    onCaptureClick();

                    FlurryAgent.logEvent("ActivityCamera_VOLUME");
                }
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * The display orientation is set before super.onResume so the preview uses it when it resumes.
     * The preview is restarted only when camera permission is already granted; otherwise
     * onRequestPermissionsResult restarts it later.
     */
    @Override
    protected void onResume() {
        u.setCamDisplayOrientation(CameraOrientationHelper.getDisplayOrientation(this, u.isFrontFacing()));
        super.onResume();
        clearTempPhotos(this);
        registerSensors();
        fillLightView.setVisibility(View.INVISIBLE);
        D = false;
        active = true;
        if (PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.CAMERA})) {
            resumeCameraPreview();
        }
        ImageCache.getInstance().clear();

        logPreviewRatio();
    }

    /**
     * Sends the preview-size ratio and the desired-size ratio once, until the stored flag turns
     * false. For example, a 1440x1080 preview against the desired 1440x1080 gives "0.75" for both.
     */
    private void logPreviewRatio() {
        boolean first = PrefHelper.getBoolean(PrefHelper.KEY_PREVIEW_RATIO_LOGGED, true);
        if (first) {
            //Log preview ratio
            float previewRatio = (float) u.getPreviewHeight() / (float) u.getPreviewWidth();
            float desiredRatio = (float) u.getDesiredHeight() / (float) u.getDesiredWidth();
            AnalyticsTracker.trackPreviewRatio(String.valueOf(previewRatio), String.valueOf(desiredRatio));
            PrefHelper.putBoolean(PrefHelper.KEY_PREVIEW_RATIO_LOGGED, false);
        }
    }

    /**
     * Called with true before each capture. It stops any countdown fade, makes the ring fully
     * opaque, and shows it reset to 0 only when a delay is chosen. Clearing progressAnimating
     * stops showCountdownText's animators from changing alpha. With false the ring is removed from
     * the layout.
     */
    private void updateDelayIconDisplay(boolean taking) {
        if (taking) {
            circleProgress.clearAnimation();
            progressAnimating = false;
            circleProgress.setAlpha(1f);
            if (timeState != EnumState.TimeState.TIME_NONE) {
                circleProgress.setVisibility(View.VISIBLE);
                circleProgress.setProgress(0);
            } else {
                circleProgress.setVisibility(View.GONE);
            }
        } else {
            circleProgress.setVisibility(View.GONE);
        }
    }

    /**
     * When the camera reports no flash modes the button is disabled and shows the off icon.
     * Otherwise the string at index picks the icon and is passed to u.setCameraFlashlight, with
     * "torch" sharing the "on" icon. An index past the end of the list changes nothing.
     */
    private void updateFlashIcon(int index) {
        int flashOn = R.drawable.btn_flashon;
        int flashOff = R.drawable.btn_flashoff_white;

        ArrayList<String> flashList = u.getFlashLightList();

        boolean isWhite = false;
        if (u.getPreviewRatio() != EnumPreviewRatio.Ratio_one2one) {
            isWhite = true;
        }

        if (flashList.size() == 0) {
            flashButton.setClickable(false);
            flashButton.setImageResource(isWhite ? R.drawable.btn_flashoff_white : R.drawable.btn_flashoff);
        } else if (index < flashList.size()) {
            flashButton.setClickable(true);
            if (flashList.get(index).equals("auto")) {
                flashButton.setImageResource(isWhite ? R.drawable.btn_flashauto_white : R.drawable.btn_flashauto);
                u.setCameraFlashlight("auto");
            }
            if (flashList.get(index).equals("off")) {
                flashButton.setImageResource(isWhite ? flashOff : R.drawable.btn_flashoff);
                u.setCameraFlashlight("off");
            }
            if (flashList.get(index).equals("on")) {
                flashButton.setImageResource(isWhite ? R.drawable.btn_flashon_white : flashOn);
                u.setCameraFlashlight("on");
            }
            if (flashList.get(index).equals("torch")) {
                flashButton.setImageResource(isWhite ? R.drawable.btn_flashon_white : flashOn);
                u.setCameraFlashlight("torch");
            }
        }
    }

    private void updateDelayIcon(EnumState.TimeState time) {
        boolean isWhite = false;
        if (u.getPreviewRatio() != EnumPreviewRatio.Ratio_one2one) {
            isWhite = true;
        }
        if (time == EnumState.TimeState.TIME_NONE) {
            delayButton.setImageResource(isWhite ? R.drawable.btn_delay_white : R.drawable.btn_delay_white);
        } else {
            delayButton.setImageResource(isWhite ? R.drawable.btn_delay3_white : R.drawable.btn_delay3_white);
        }
    }

    /**
     * Without a delay the photo is taken at once. With a delay, the first tap starts a countdown
     * and later taps pause and resume it, so repeated taps toggle it.
     */
    private void onCaptureClick() {
        Log.i(logTag, "onCaptureClick: ");
        updateDelayIconDisplay(true);
        if (timeState == EnumState.TimeState.TIME_NONE) {
            takePhotoNow();
        } else if (countdownTask == null) {

            startCountdown();
        } else if (countdownTask.isPaused()) {
            countdownTask.resume();
        } else {
            countdownTask.pause();
        }
    }

    /**
     * Shows the current delay digit and passes the new state to a countdown that is already
     * running. startCountdown's listener also calls it when a countdown finishes.
     */
    private void applyTimerAndCountdown() {
        showTimerText();

        if (countdownTask != null) {
            countdownTask.setTimeState(timeState);
        }
    }


    /**
     * Maps the delay state to the digit shown in the countdown ring. TIME_NONE, or any value not
     * listed, yields an empty string, and nothing is shown then.
     */
    private void showTimerText() {
        String timeStr = "";
        switch (timeState) {
            case TIME_NONE:
                timeStr = "";
                break;
            case TIME_1:
                timeStr = "1";
                break;
            case TIME_2:
                timeStr = "2";
                break;
            case TIME_3:
                timeStr = "3";
                break;
            case TIME_5:
                timeStr = "5";
                break;
            default:
                timeStr = "";
                break;
        }
        if (timeStr != null && timeStr.length() > 0) {
            showCountdownText(timeStr);
        }
    }

    /**
     * Does nothing while u reports that a photo is being taken, so a second tap during a capture
     * is ignored. The tip flash is posted to the UI thread, and the blinking wait view starts
     * before u.takePhoto().
     */
    public void takePhotoNow() {
        if (!u.getIsTakingPhoto()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    animateViewIn(takePicTip, R.anim.anim_takepic_tip, false);
                }

            });

            showTakingAnimation();
            u.takePhoto();
        }
    }

    /**
     * Receives the JPEG bytes. The blink and fill light are stopped and the overlay is shown on
     * the UI thread, while decoding, resizing, saving and opening the editor happen on the
     * executor, with only the editor launch posted back to the UI thread.
     */
    @Override
    public void a(final byte[] jpeg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideTakingAnimation();
                fillLightView.setVisibility(View.INVISIBLE);
                noTouchContainer.setVisibility(View.VISIBLE);
            }
        });

        // Message 2 clears countdownTask and countdownRequested, so the next delayed tap starts a
        // new countdown.
        captureCount++;
        captureHandler.sendEmptyMessage(2);
        // The preview is stopped before the decode starts. resumeCameraPreview restarts it when
        // the activity resumes.
        u.stopPreview();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // The same size bounds both the decode and the scaling step below.
                int size = FilterConfigUtils.getMaxImageSize(1);
                Bitmap realImage = BitmapDecoder.decode(jpeg, jpeg, size, size);

                Matrix matrix = new Matrix();
                // Rotates by the facing-specific angle, and for the front camera also mirrors
                // horizontally so the saved photo matches the mirrored preview.
                matrix.postRotate(CameraRotationHelper.getRotation(u.isFrontFacing()));
                if (u.isFrontFacing()) {
                    matrix.postScale(-1, 1);
                }

                realImage = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(),
                        matrix, true);


                // 保证宽度，高度是偶数
                int realWidth = realImage.getWidth();
                int realHeight = realImage.getHeight();

                // Shrinks the longer side to size and keeps the aspect ratio. With size 2048 and a
                // 4000x3000 image, aspectRatio is 1.333, realWidth becomes 2048 and realHeight
                // (int)(2048 / 1.333) = 1536. An image within the limit keeps its own dimensions.
                if (realImage != null && Math.max(realImage.getWidth(), realImage.getHeight()) > size) {

                    float aspectRatio = (float) (realImage.getWidth()) / (float) (realImage.getHeight());

                    if (aspectRatio > 1) {// 如果是横向比例

                        if (realWidth > size)
                            realWidth = size;

                        realHeight = (int) (realWidth / aspectRatio);

                    } else {// 高宽比例
                        if (realHeight > size)
                            realHeight = size;

                        realWidth = (int) (realHeight * aspectRatio);

                    }


                }


                // Odd dimensions are reduced by one pixel, for example 2048x1537 becomes
                // 2048x1536, so both sides are even after the scaled copy below.
                if (realWidth % 2 != 0 || realHeight % 2 != 0) {
                    if (realWidth % 2 != 0) {
                        realWidth -= 1;
                    }
                    if (realHeight % 2 != 0) {
                        realHeight -= 1;
                    }
                }


                realImage = Bitmap.createScaledBitmap(realImage, realWidth, realHeight, true);
                Log.i(logTag, "realImage.width:+" + realImage.getWidth() + " height:" + realImage.getHeight());

                // In 1:1 mode the centre square is cut out. For 2048x1536, diff is 512, so the
                // crop starts at x = 256 and is 1536 pixels on each side.
                if (u.getPreviewRatio() == EnumPreviewRatio.Ratio_one2one) {
                    if (realWidth > realHeight) {
                        int diff = realWidth - realHeight;
                        realImage = Bitmap.createBitmap(realImage, diff / 2, 0, realHeight, realHeight);
                    } else {
                        int diff = realHeight - realWidth;
                        realImage = Bitmap.createBitmap(realImage, 0, diff / 2, realWidth, realWidth);
                    }
                }

                // The fixed name means each capture overwrites the previous origin.jpg at the
                // PathHelper location.
                String imageName = "origin.jpg";
                String path = PathHelper.getPath(InstaCameraApplication.appContext, imageName);
                ImageCache.getInstance().saveBitmap(realImage, path, false);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        logCameraEvent();

                        openProEdit(false, null);
                    }

                });
            }
        });

    }

    private void logCameraEvent() {
        AnalyticsTracker.trackScreen("Camera");
    }

    /**
     * Deletes the files directly inside camera_photo_temp; subfolders are not walked. Any
     * exception, including one from listing the folder, is reported to Crashlytics and swallowed,
     * so resuming is never interrupted.
     */
    private static void clearTempPhotos(Context context) {
        // Clear unfinished photos from temp directory
        try {
            File tempDir = new File(ImageFileUtil.getAppDirectory() + "/camera_photo_temp");
            if (tempDir.exists() && tempDir.isDirectory()) {
                String[] files = tempDir.list();
                for (int i = 0; i < files.length; i++) {
                    new File(tempDir, files[i]).delete();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Lays out the preview, the capture bar, the bottom bar, the panels and the seek bars from the
     * preview size reported by u. The listener removes itself after the first pass that has a
     * non-zero preview size.
     */
    private void setupPreviewLayout() {
        ViewTreeObserver.OnGlobalLayoutListener onLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                // While u has no preview size yet the method returns and the listener stays
                // registered, so it runs again on the next layout pass.
                if (u.getPreviewHeight() == 0 || u.getPreviewWidth() == 0) {
                    return;
                }
                int screenH = getResources().getDisplayMetrics().heightPixels;
                int screenW = getResources().getDisplayMetrics().widthPixels;

                // The bar height scales 130 dp per 320 dp of screen width. If dpToPx gives 960 for
                // 320 and 390 for 130 on a 1080-wide screen, takingBarH = 1080 / 960 * 390 = 438.
                int takingBarH = (int) ((float) screenW / DensityUtil.dpToPx(HKActivityCameraNew.this, 320) * DensityUtil.dpToPx(HKActivityCameraNew.this, 130));
                int MIN_CAPTURE_BAR_HEIGHT = takingBarH;
                // Set aside
                int previewH = screenH - takingBarH;

                int imageW = u.getPreviewWidth();
                int imageH = u.getPreviewHeight();

                // Scale image to fit the screen
                float scale = (float) screenW / (float) previewH;
                float ratio = (float) imageH / (float) imageW;

                int fixedW, fixedH;
                // Camera sizes are landscape, so imageH/imageW is the portrait width-to-height
                // ratio. Screen 1080x1920 with a 438 bar gives scale 1080/1482 = 0.73, below 0.75
                // for 1440x1080. Width is therefore fixed: fixedH = 1080 * 1440 / 1080 = 1440, and
                // the bar grows to 1920 - 1440 = 480. In the other branch the height is fixed and
                // the bar keeps its minimum.
                if (scale < ratio) {
                    // Fix width
                    fixedW = screenW;
                    fixedH = (int) ((float) screenW * imageW / imageH);
                    takingBarH = screenH - fixedH;
                } else {
                    // Fix height
                    fixedH = previewH;
                    fixedW = (int) ((float) previewH * imageH / imageW);
                }
                Log.v(logTag, logTag + " takingBarH:" + takingBarH + " MIN takingBarH:" + MIN_CAPTURE_BAR_HEIGHT);
                // Prieview
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.leftMargin = 0;
                layoutParams.height = fixedH;
                layoutParams.width = fixedW;
                layoutParams.gravity = Gravity.CENTER | Gravity.TOP;
                previewContainer.setLayoutParams(layoutParams);
                // s and t keep the container's width and height; j() passes the same pair to u
                // again.
                t = layoutParams.height;
                s = layoutParams.width;

                u.setSurfaceContainerSize(s, t);

                // Capture bar
                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams2.leftMargin = 0;
                layoutParams2.bottomMargin = 0;
                // Expect to pin to bottom plus ratio spacing
                layoutParams2.height = takingBarH;
                layoutParams2.width = screenW;
                layoutParams2.gravity = Gravity.BOTTOM;
                captureBar.setLayoutParams(layoutParams2);

                FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lps.bottomMargin = 0;
                lps.height = takingBarH;
                lps.width = screenW;
                lps.gravity = Gravity.BOTTOM;
                bottomActionBar.setLayoutParams(lps);


                // Filter panel
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) filterPanel.getLayoutParams();
                lp.leftMargin = 0;
                lp.topMargin = -lp.height;
                lp.width = screenW;
                lp.gravity = Gravity.TOP;
                filterPanel.setLayoutParams(lp);

                // Filter seekbar
                int seekbarMargin = takingBarH + DensityUtil.dpToPx(HKActivityCameraNew.this, 10);
                FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) filterSeekBar.getLayoutParams();
                fl.bottomMargin = seekbarMargin;
                fl.gravity = Gravity.BOTTOM;
                filterSeekBar.setLayoutParams(fl);

                FrameLayout.LayoutParams ol = (FrameLayout.LayoutParams) textureSeekBar.getLayoutParams();
                ol.bottomMargin = seekbarMargin;
                ol.gravity = Gravity.BOTTOM;
                textureSeekBar.setLayoutParams(ol);

                FrameLayout.LayoutParams flt = (FrameLayout.LayoutParams) filterProgressText.getLayoutParams();
                flt.bottomMargin = takingBarH + DensityUtil.dpToPx(HKActivityCameraNew.this, 45);
                flt.gravity = Gravity.BOTTOM;
                filterProgressText.setLayoutParams(flt);

                FrameLayout.LayoutParams tl = (FrameLayout.LayoutParams) textureProgressText.getLayoutParams();
                tl.bottomMargin = takingBarH + DensityUtil.dpToPx(HKActivityCameraNew.this, 45);
                tl.gravity = Gravity.BOTTOM;
                textureProgressText.setLayoutParams(tl);
                //录视频提示
                FrameLayout.LayoutParams lpl = (FrameLayout.LayoutParams) recordTipLayout.getLayoutParams();
                // Places the tip 10 px above the top of the vertically centred shutter. With a 480
                // px bar and a 300 px button: (480 - 300) / 2 = 90, so the margin is 10 + 390 =
                // 400.
                lpl.bottomMargin = 10 + (takingBarH - (takingBarH - captureButton.getHeight()) / 2);
                lpl.gravity = Gravity.BOTTOM | Gravity.CENTER;
                recordTipLayout.requestLayout();
                //更多设置
                positionMoreSettings();

                v.sendMessage(v.obtainMessage(2));

                takePicTip.bringToFront();

                // removeOnGlobalLayoutListener exists from API 16; older systems need the
                // deprecated name for the same removal.
                if (Build.VERSION.SDK_INT >= 16) {
                    captureBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    captureBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        };
        captureBar.getViewTreeObserver().addOnGlobalLayoutListener(onLayoutListener);
    }

    /**
     * Centres the settings panel on the settings button. It takes the button's horizontal midpoint
     * on screen and moves the panel left by 93 dp from there.
     */
    private void positionMoreSettings() {
        int[] loc = new int[2];
        moreSettingButton.getLocationOnScreen(loc);
        int middlex = loc[0] + moreSettingButton.getWidth() / 2;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) moreSettingsPanel.getLayoutParams();
        lp.leftMargin = middlex - DensityUtil.dpToPx(this, 93);
        moreSettingsPanel.requestLayout();
    }

    /**
     * In recording state a long press stops the recording. In photo or prepare state it starts one
     * when camera, microphone and storage permissions are all granted, and otherwise it requests
     * them with code 245. Returning true consumes the long press, so the shutter's click handler
     * does not also run.
     */
    private View.OnLongClickListener captureLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (recordTipLayout != null) {
                recordTipLayout.setVisibility(View.GONE);
            }
            if (u.getCaptureState() == EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                stopRecording();
            } else {
                if (u.getCaptureState() == EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD
                        || u.getCaptureState() == EnumCameraCaptureState.STATE_TAKE_PHOTO) {

                    if (PermissionHelper.hasPermissions(HKActivityCameraNew.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE})) {

                        startRecording();

                        EventLogger.logEvent("ActivityCamera_Video_Record_Clicked");
                        if (filterPanel.getVisibility() == View.VISIBLE) {
                            toggleFilterPanel(false);
                        }
                        // Set after startRecording; onEncodeDone keeps the video only when this is
                        // 1.
                        captureMode = 1;
                    } else {
                        requestRecordPermissions();
                    }

                }
            }
            return true;
        }

    };

    /**
     * Every click, whatever its id, also hides the one-time recording tip.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
                case R.id.btn_gallery:
                    FlurryAgent.logEvent("ActivityCamera_PhotoSelectorClicked");
                    // Start photo selector
                    Intent mIntent = new Intent(HKActivityCameraNew.this, SinglePhotoSelectorActivity.class);
                    // The picked photo arrives in onActivityResult and is sent to the editor as a
                    // photo that did not come from the camera.
                    startActivityForResult(mIntent, pickPhotoRequestCode);
                    break;
                case R.id.btn_filter:
                    toggleFilterPanel(filterPanel.getVisibility() != View.VISIBLE);
                    break;
                case R.id.btn_capture:
                    if (u.getCaptureState() == EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                        stopRecording();
                    } else {
                        captureMode = 0;
                        onCaptureClick();

                        EventLogger.logEvent("ActivityCamera_BtnShotClicked");
                    }
                    break;
                case R.id.btn_back:
                    finish();
                    FlurryAgent.logEvent("ActivityCamera_Back");
                    break;
                case R.id.btn_frame:
                    toggleFrameRatio();
                    break;
                case R.id.btn_delay:
                    toggleDelayTimer();
                    break;
                case R.id.btn_texture:
                    toggleTexturePanel(texturePanel.getVisibility() != View.VISIBLE);
                    break;
                case R.id.img_more_setting:
                    // Toggles the settings panel without animation; a touch on the preview also
                    // closes it.
                    moreSettingsPanel.setVisibility(moreSettingsPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    break;
                default:
                    break;
            }
            if (recordTipLayout != null) {
                recordTipLayout.setVisibility(View.GONE);
            }
        }

    };

    /**
     * For a fade-in the bar is made visible first so the 0-to-1 alpha can be seen. For a fade-out
     * it is set INVISIBLE only when the 300 ms animation ends, so it stays visible while it fades.
     */
    private void fadeFilterSeekBar(final boolean show) {
        if (show) {
            filterSeekBar.setVisibility(View.VISIBLE);
        }
        ObjectAnimator anim = ObjectAnimator.ofFloat(filterSeekBar, "alpha", show ? 0f : 1f, show ? 1f : 0f).setDuration(300);
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    filterSeekBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Same fade as fadeFilterSeekBar, applied to the texture strength bar.
     */
    private void fadeTextureSeekBar(final boolean show) {
        if (show) {
            textureSeekBar.setVisibility(View.VISIBLE);
        }
        ObjectAnimator anim = ObjectAnimator.ofFloat(textureSeekBar, "alpha", show ? 0f : 1f, show ? 1f : 0f).setDuration(300);
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    textureSeekBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Returns at once while a panel animation is running. If the filter panel is open, showing the
     * texture panel swaps them with a cross-fade; otherwise the texture panel slides over 300 ms
     * while the bottom bar and shutter change size.
     */
    private void toggleTexturePanel(final boolean show) {

        if (panelAnimating) {
            return;
        } else {
            panelAnimating = true;
        }

        if (filterPanel.getVisibility() == View.VISIBLE) {
            if (show) {
                filterSeekBar.setVisibility(View.INVISIBLE);
                crossFadePanels(filterPanel, texturePanel);
            }

        } else {

            int top = texturePanel.getTop();
            // Heights are read once before the animator starts, so every frame works from the same
            // starting values.
            final int initialBottomHeight = bottomActionBar.getHeight();
            final int panelHeight = texturePanel.getHeight();

            final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, panelHeight);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int animatedValue = (int) animation.getAnimatedValue();
                    if (show) {

                        filterSeekBar.setVisibility(View.INVISIBLE);
                        texturePanel.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) texturePanel.getLayoutParams();
                        lp.topMargin = -panelHeight + animatedValue;
                        texturePanel.requestLayout();

                        lp = (FrameLayout.LayoutParams) bottomActionBar.getLayoutParams();
                        lp.height = initialBottomHeight - animatedValue;
                        lp.gravity = Gravity.BOTTOM;
                        bottomActionBar.requestLayout();

                        // The shutter and ring shrink from 1.0 to 0.8 as the panel slides in. With
                        // a 300 px panel at 150 px, fraction = 1 - 150 * 0.2 / 300 = 0.9. Hiding
                        // runs the same range from 0.8 back to 1.0.
                        float fraction = 1 - animatedValue * 0.2f / panelHeight;
                        captureButton.setScaleX(fraction);
                        captureButton.setScaleY(fraction);
                        roundProgress.setScaleX(fraction);
                        roundProgress.setScaleY(fraction);


                    } else {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) texturePanel.getLayoutParams();
                        lp.topMargin = 0 - animatedValue;
                        texturePanel.requestLayout();

                        lp = (FrameLayout.LayoutParams) bottomActionBar.getLayoutParams();
                        lp.height = initialBottomHeight + animatedValue;
                        lp.gravity = Gravity.BOTTOM;
                        bottomActionBar.requestLayout();

                        float fraction = 0.8f + animatedValue * 0.2f / panelHeight;
                        captureButton.setScaleX(fraction);
                        captureButton.setScaleY(fraction);
                        roundProgress.setScaleX(fraction);
                        roundProgress.setScaleY(fraction);
                        Log.v("CamDebug", " ---- scale:" + fraction);
                    }
                }
            });

            // A hide clears panelAnimating and parks both panels only when the slide ends. A show
            // makes the panel visible and clears the flag right away, before the animator has run.
            if (!show) {
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        texturePanel.setVisibility(View.INVISIBLE);
                        filterSeekBar.setVisibility(View.INVISIBLE);
                        panelAnimating = false;
                        resetPanelMargins();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                texturePanel.setVisibility(View.VISIBLE);
                panelAnimating = false;
            }

            valueAnimator.start();


        }
    }

    /**
     * Fades fromView out over 200 ms, hides it and restores its alpha to 1 so it is opaque the
     * next time it appears, then fades toView in over 200 ms. toView is placed at topMargin 0
     * first. The second animator starts from the first one's end callback, so the two fades run
     * one after the other.
     */
    private void crossFadePanels(final FrameLayout fromView, final FrameLayout toView) {
        if ((fromView.getVisibility() == View.VISIBLE) || (toView.getVisibility() != View.VISIBLE)) {

            // place toView at its shown position before fading it in
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toView.getLayoutParams();
            lp.topMargin = 0;
            toView.requestLayout();

            final ValueAnimator viewValueAnimator = ValueAnimator.ofFloat(1, 0);

            viewValueAnimator.setDuration(200);

            final ValueAnimator toValueAnimator = ValueAnimator.ofFloat(0, 1);

            toValueAnimator.setDuration(200);

            toValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final float animatedValue = (float) animation.getAnimatedValue();
                    toView.setAlpha(animatedValue);
                }
            });
            toValueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toView.setVisibility(View.VISIBLE);
                    toView.setAlpha(0f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    toView.setVisibility(View.VISIBLE);
                    // The cross-fade clears the panelAnimating flag set by the toggle methods only
                    // here, when the fade-in finishes.
                    panelAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            viewValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final float animatedValue = (float) animation.getAnimatedValue();
                    fromView.setAlpha(animatedValue);
                }
            });

            viewValueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    fromView.setVisibility(View.INVISIBLE);
                    fromView.setAlpha(1f);
                    toValueAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            viewValueAnimator.start();
        }
    }

    /**
     * Mirrors toggleTexturePanel for the filter panel. It also fades the filter seek bar in step
     * with the slide, and a texture panel that is open is swapped out with a cross-fade.
     */
    private void toggleFilterPanel(final boolean show) {

        if (panelAnimating) {
            return;
        } else {
            panelAnimating = true;
        }

        if (texturePanel.getVisibility() == View.VISIBLE) {
            if (show) {
                textureSeekBar.setVisibility(View.INVISIBLE);
                crossFadePanels(texturePanel, filterPanel);
            }

        } else {

            int top = filterPanel.getTop();
            final int initialBottomHeight = bottomActionBar.getHeight();
            final int panelHeight = filterPanel.getHeight();

            final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, panelHeight);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int animatedValue = (int) animation.getAnimatedValue();
                    if (show) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) filterPanel.getLayoutParams();
                        lp.topMargin = -panelHeight + animatedValue;
                        filterPanel.requestLayout();

                        lp = (FrameLayout.LayoutParams) bottomActionBar.getLayoutParams();
                        lp.height = initialBottomHeight - animatedValue;
                        lp.gravity = Gravity.BOTTOM;
                        bottomActionBar.requestLayout();

                        float fraction = 1 - animatedValue * 0.2f / panelHeight;
                        captureButton.setScaleX(fraction);
                        captureButton.setScaleY(fraction);
                        roundProgress.setScaleX(fraction);
                        roundProgress.setScaleY(fraction);
                        // During a show the seek bar's alpha follows the slide fraction, going
                        // from 0 to 1 as the panel moves from fully hidden to fully shown.
                        filterSeekBar.setAlpha((float) animatedValue / panelHeight);

                    } else {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) filterPanel.getLayoutParams();
                        lp.topMargin = 0 - animatedValue;
                        filterPanel.requestLayout();

                        lp = (FrameLayout.LayoutParams) bottomActionBar.getLayoutParams();
                        lp.height = initialBottomHeight + animatedValue;
                        lp.gravity = Gravity.BOTTOM;
                        bottomActionBar.requestLayout();

                        float fraction = 0.8f + animatedValue * 0.2f / panelHeight;
                        captureButton.setScaleX(fraction);
                        captureButton.setScaleY(fraction);
                        roundProgress.setScaleX(fraction);
                        roundProgress.setScaleY(fraction);
                        filterSeekBar.setAlpha(1f - (float) animatedValue / panelHeight);
                        Log.v("CamDebug", " ---- scale:" + fraction);
                    }
                }
            });

            if (!show) {
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterPanel.setVisibility(View.INVISIBLE);
                        filterSeekBar.setVisibility(View.INVISIBLE);
                        panelAnimating = false;
                        resetPanelMargins();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                panelAnimating = false;
                filterPanel.setVisibility(View.VISIBLE);
            }
            valueAnimator.start();
        }
    }

    /**
     * Moves both panels back above the screen by their own heights, so the next slide-in starts
     * from the hidden position. Both hide animations call it when they end.
     */
    private void resetPanelMargins() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) filterPanel.getLayoutParams();
        lp.topMargin = -filterPanel.getHeight();
        filterPanel.requestLayout();

        lp = (FrameLayout.LayoutParams) texturePanel.getLayoutParams();
        lp.topMargin = -texturePanel.getHeight();
        texturePanel.requestLayout();
    }


    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setReportLocation(false);
        // A Flurry session continues if the activity starts again within 90 seconds of onStop.
        FlurryAgent.setContinueSessionMillis(90 * 1000);
        FlurryAgent.logEvent("userActive");
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Texture strength follows the bar as progress/100 and goes to u at once. The percentage label
     * is visible only while the user drags.
     */
    private SeekBar.OnSeekBarChangeListener textureSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            screenBlendRatio = progress / 100f;
            u.setScreenBlendRatio(screenBlendRatio);
            Log.d("CamDebug", "onProgressChanged:" + progress);
            updateTextureLabel(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            textureProgressText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            textureProgressText.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Filter strength follows the bar in the same way. The level is sent to u on every change and
     * kept for the editor extras.
     */
    private SeekBar.OnSeekBarChangeListener filterSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            filterLevel = progress / 100f;
            u.setFilterLevel(filterLevel);
            Log.d("CamDebug", "onProgressChanged:" + progress);
            updateFilterLabel(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            filterProgressText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            filterProgressText.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Filled by populateTextureList. onTextureSelected goes through it to clear the mask on every
     * item except the one tapped.
     */
    ArrayList<TextureItemView> textureItemViews = new ArrayList<>();

    /**
     * Tapping the selected item again toggles the strength bar, but index 0 never brings it up.
     * Tapping a new item applies its filter type and the current level to u, shows its name, logs
     * it and keeps its id for the editor.
     */
    private FilterListView.CommonListener filterItemListener = new FilterListView.CommonListener() {
        @Override
        public void onItemClicked(int index, FilterItem item, boolean alreadySelected) {
            Log.v("CamDebug", " ---- FilterList onItemClicked:" + index);
            if (alreadySelected) {
                if (filterSeekBar.getVisibility() == View.VISIBLE) {
                    fadeFilterSeekBar(false);
                } else if (index != 0) {
                    fadeFilterSeekBar(true);
                }

            } else {
                if ((filterPanel.getVisibility() == View.VISIBLE) && (filterSeekBar.getVisibility() != View.VISIBLE) && (index != 0)) {
                    fadeFilterSeekBar(true);
                }
                if (item != null) {
                    currentFilterName = item.name;

                    logFilterEvent(true,currentFilterName);

                    showFilterName(item.name);
                    selectedInfoId = item.id;
                    u.setFilterLevel(filterLevel);
                    u.setFilterType(FilterItemSource.getFilterType(selectedInfoId));
                }
            }
        }

    };

    /**
     * Increased for each captured frame; openProEdit sets it back to 0.
     */
    private int captureCount;

    private MicCheckHandler micCheckHandler = new MicCheckHandler();
    /**
     * Starts true and is replaced by the result of the background probe. startRecording refuses to
     * record while it is false.
     */
    private boolean micAvailable = true;


    /**
     * A cached pool creates threads on demand, so decoding one capture never waits for another
     * capture still being processed.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Steps to the next flash mode and wraps around: with three modes, index 2 becomes 3 % 3 = 0.
     * The click is ignored when the camera reports no flash modes.
     */
    private View.OnClickListener flashClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (u.getFlashLightList().size() != 0) {
                flashIndex++;
                flashIndex = flashIndex % u.getFlashLightList().size();
                updateFlashIcon(flashIndex);
                FlurryAgent.logEvent("ActivityCamera_BtnFlash");
            }
        }
    };

    private View.OnClickListener switchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            FlurryAgent.logEvent("ActivityCamera_BtnSwitch");
            // The orientation is computed for the opposite of the current facing before p() runs.
            // Afterwards the photo-in-progress flag is cleared and the flash icon refreshed.
            u.setCamDisplayOrientation(CameraOrientationHelper.getDisplayOrientation(HKActivityCameraNew.this, !u.isFrontFacing()));
            p();
            u.setIsTakingPhoto(false);
            updateFlashIcon(flashIndex);
        }
    };

    // Messages from the countdown: 0 finished, 1 tick, 2 cancelled, 3 restart if requested, 4 idle
    public class CaptureHandler extends Handler {
        /**
         * Set when message 0 arrives and cleared by message 2. Message 3 starts a new countdown
         * only while it is true.
         */
        public boolean countdownRequested = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    countdownTask = null;
                    countdownRequested = true;
                    HKActivityCameraNew.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDelayIconDisplay(false);
                            switchCameraButton.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                // Advances the ring by one step and wraps it to 0 once it reaches the maximum. The
                // camera switch button stays hidden while ticks arrive.
                case 1:
                    int progress = circleProgress.getProgress();
                    circleProgress.setProgress(progress + 1);
                    if (progress + 1 == circleProgress.getMaxProgress())
                        circleProgress.setProgress(0);
                    switchCameraButton.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    countdownTask = null;
                    countdownRequested = false;
                    switchCameraButton.setVisibility(View.VISIBLE);
                    break;
                // There is no break, so case 3 falls through to case 4 and the switch button is
                // shown whether or not a countdown restarts.
                case 3:
                    if (countdownRequested) {
                        startCountdown();
                    }
                case 4:
                    switchCameraButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

    }

    private int elapsedSeconds = 0;

    private CountdownController countdownTask = null;

    /**
     * Receives the result of checkMicrophone as what = 3 with a Boolean payload. It is created on
     * the main thread, so micAvailable is written there.
     */
    public class MicCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    micAvailable = (Boolean) msg.obj;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The microphone probe tries these sources in this order and stops at the first AudioRecord
     * that initialises.
     */
    private static final int[] AUDIO_SOURCES = new int[]{
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
    };

    /**
     * Created in onCreate on the main thread. This lets the Timer thread's messages update the
     * progress ring (1) or stop recording (2) on the UI thread.
     */
    public class RecordProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    updateRecordProgress();
                    break;
                case 2:
                    stopRecording();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * recordStartMillis is the wall-clock start of the current recording. recordTooShort marks a
     * recording stopped within 500 ms, and onEncodeDone deletes that file.
     */
    private long recordStartMillis = 0;
    private boolean recordTooShort = false;

    /**
     * Progress is a percentage of one minute taken from the wall clock, not from the tick count.
     * For example, 30 000 ms gives 30 000 * 100 / 60 000 = 50.
     */
    private void updateRecordProgress() {
        float progress = 0;
        long recordTime = 0;

        recordTime = System.currentTimeMillis() - recordStartMillis;

        progress = recordTime * 100f / (60 * 1000);
        Log.v("camfilterlog", "progress:" + progress + " recordtime:" + recordTime);
        roundProgress.setProgress(progress);
    }

    /**
     * Does its work only while u is in a recording or prepare state. It stops the timers, and
     * unless the user cancelled, it deletes a file that was too short, made with captureMode 0 or
     * finished while the activity was inactive. Any other file is played. The progress dialog is
     * removed first in every case.
     */
    @Override
    public void onEncodeDone(boolean canceledByUser) {
        Log.v("CamDebug", "onEncodeFinished");
        x = true;
        removeRecordDialog();
        if (u != null) {
            EnumCameraCaptureState state = u.getCaptureState();

            if (state == EnumCameraCaptureState.STATE_CONTINOUS_RECORD || state == EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD) {

                cancelRecordTimers();
                if (!canceledByUser) {
                    if (recordTooShort || captureMode == 0 || !active) {
                        x = true;

                        deleteRecursively(new File(recordFilePath));
                        ImageFileUtil.notifyMediaScanner(recordFilePath, this);

                    } else {
                        playVideo(recordFilePath);
                    }
                }
            }
        }
    }

    @Override
    public void onCameraReady() {

    }

    /**
     * Deletes depth-first: a folder's children go before the folder itself. A path that does not
     * exist is ignored.
     */
    public void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {

                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * Stops the timers, shows a short "record failed." toast, deletes the output file and tells
     * the media scanner it is gone.
     */
    @Override
    protected void c() {
        cancelRecordTimers();
        Toast.makeText(getApplicationContext(), "record failed.", Toast.LENGTH_SHORT).show();

        deleteRecursively(new File(recordFilePath));
        ImageFileUtil.notifyMediaScanner(recordFilePath, this);

        x = true;

    }

    /**
     * Sends the current filter id and level, texture strength and id, watermark visibility and
     * device orientation to the editor. An image Uri is added only for picked photos, and
     * EXTRA_FROM_CAMERA is true for captures. Any failure is printed and reported to Crashlytics
     * instead of crashing.
     */
    private void openProEdit(boolean isFromPic, Uri photoUri) {
        try {
            //Log picked state
            if (!isFromPic) {
                logFilterEvent(false, currentFilterName);
            }

            Intent intent = new Intent(HKActivityCameraNew.this, HKProEditAdjustActivity.class);

            intent.putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_ID, selectedInfoId);
            intent.putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_LEVEL, filterLevel);
            intent.putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_TEXTURE_LEVEL, screenBlendRatio);
            intent.putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_BLEND_ID, selectedTextureId);
            intent.putExtra(HKProEditAdjustActivity.EXTRA_USE_DATE_WATERMARK, dateWatermark.getVisibility() == View.VISIBLE);
            intent.putExtra("ori", deviceOrientation);

            if (photoUri != null) {
                intent.putExtra(HKProEditAdjustActivity.EXTRA_IMAGE_URI, photoUri.toString());
            }

            intent.putExtra(HKProEditAdjustActivity.EXTRA_FROM_CAMERA, !isFromPic);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, 0);

            System.gc();
            captureCount = 0;
            noTouchContainer.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * The player gets the file path, with the preview's height as video_width and its width as
     * video_height. captureMode is then set back to photo.
     */
    public void playVideo(String path) {
        Intent intent = new Intent(this, ActivityMediaPlayerTest.class);
        Bundle bundle = new Bundle();
        bundle.putString("movie_name", path);
        bundle.putInt("video_width", u.getPreviewHeight());
        bundle.putInt("video_height", u.getPreviewWidth());
        intent.putExtras(bundle);
        startActivity(intent);
        captureMode = 0;

    }

    /**
     * Does nothing until u has a camera, so a denied camera permission does not crash it. It
     * resumes u, restarts the preview and clears the taking-photo flag, and reports any exception
     * to Crashlytics.
     */
    private void resumeCameraPreview() {
        try {
            if (u.getCamera() != null) {
                u.resumeAll();
                u.getCamera().startPreview();
                u.setIsTakingPhoto(false);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The update listener drives the effect: over 300 ms the label grows from scale 1.0 to 1.2
     * while its alpha goes from 0 to 1. A second 300 ms animator then fades it out and hides it.
     * Earlier view animations are cleared first.
     */
    private void showFilterName(String filterName) {
        filterText.clearAnimation();
        filterText.setText(filterName);

        new ObjectAnimator();
        ObjectAnimator animText = ObjectAnimator.ofFloat(filterText, "anim", 0, 1).setDuration(300);
        animText.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                filterText.setScaleX(1f + 0.2f * value);
                filterText.setScaleY(1f + 0.2f * value);
                filterText.setAlpha(value);
            }
        });
        animText.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                new ObjectAnimator();
                ObjectAnimator fadeout = ObjectAnimator.ofFloat(filterText, "alpha", 1, 0).setDuration(300);
                fadeout.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterText.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                fadeout.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                filterText.setVisibility(View.VISIBLE);
            }
        });

        animText.start();

    }

    //显示倒计时
    private void showCountdownText(String countdownText) {
        // Fades the digit and ring in over one second, then starts a second one-second fade out
        // from the first animator's end. The alpha changes only while progressAnimating is true,
        // so updateDelayIconDisplay(true) can stop them without cancelling the animators.
        progressText.clearAnimation();
        circleProgress.clearAnimation();
        progressText.setText(countdownText);

        ValueAnimator animText = ValueAnimator.ofFloat(0, 1).setDuration(1000);
        animText.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (progressAnimating) {
                    float value = (float) animation.getAnimatedValue();
                    circleProgress.setAlpha(value);
                    progressText.setAlpha(value);
                }
            }
        });
        animText.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressText.setVisibility(View.VISIBLE);
                circleProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                ValueAnimator animBack = ValueAnimator.ofFloat(1, 0).setDuration(1000);

                animBack.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (progressAnimating) {
                            float value = (float) animation.getAnimatedValue();
                            circleProgress.setAlpha(value);
                            progressText.setAlpha(value);
                        }
                    }
                });
                animBack.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (progressAnimating)
                            circleProgress.setVisibility(View.INVISIBLE);
                        progressText.setVisibility(View.INVISIBLE);
                        circleProgress.setAlpha(1);
                        progressText.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (progressAnimating)
                            circleProgress.setVisibility(View.INVISIBLE);
                        progressText.setVisibility(View.INVISIBLE);
                        circleProgress.setAlpha(1);
                        progressText.setAlpha(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animBack.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                progressText.setVisibility(View.INVISIBLE);
                circleProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animText.start();
        progressAnimating = true;
    }

    /**
     * Replaces countdownTask with a new controller holding the current delay and captureHandler,
     * and starts it. When it finishes, the delay digit is shown again and the state is passed on.
     */
    private void startCountdown() {
        countdownTask = new CountdownController(this, timeState, captureHandler, new CountdownController.Listener() {
            @Override
            public void onCountdownFinished() {
                applyTimerAndCountdown();
            }
        });
        countdownTask.start();
    }

    /**
     * The texture image depends on the frame ratio, so the asset path is resolved with
     * currentRatioValue. "OR" clears the blend bitmap and never brings up the strength bar. The
     * new bitmap and the current strength go to u before selectedTextureId is updated.
     */
    @Override
    public void onTextureSelected(FilterTexture filterTexture) {
        float screenRatio = currentRatioValue();

        if (selectedTextureId == filterTexture.getId()) {
            // same texture tapped again: toggle the strength slider
            if (textureSeekBar.getVisibility() != View.VISIBLE && !filterTexture.getName().equalsIgnoreCase("OR")) {
                fadeTextureSeekBar(true);
            } else {
                fadeTextureSeekBar(false);
            }
        } else {
            for (TextureItemView itemView : textureItemViews) {
                if (itemView.getInfo() != filterTexture) {
                    itemView.showMask(false);
                }
            }
            if (!filterTexture.getName().equalsIgnoreCase("OR")) {
                if (filterTexture != null) {
                    try {
                        InputStream in = getResources().getAssets().open(filterTexture.getAssetPath(screenRatio));
                        screenBlendBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                screenBlendBitmap = null;
            }
            u.setScreenBlendBitmap(screenBlendBitmap);
            u.setScreenBlendRatio(screenBlendRatio);
            selectedTextureId = filterTexture.getId();
        }
    }

    /**
     * Returns width divided by height for the preview frame: 1 for 1:1, 0.75 for 4:3 or none, and
     * the screen ratio for fullscreen, for example 1080 / 1920 = 0.5625. Any other value gives the
     * 0.75 default.
     */
    private float currentRatioValue() {
        EnumPreviewRatio previewRatio = u.getPreviewRatio();
        float screenRatio = 0.75f;
        /** 实际屏幕高宽比 */
        if (previewRatio == EnumPreviewRatio.Ratio_one2one) {
            screenRatio = 1;
        } else if (previewRatio == EnumPreviewRatio.Ratio_four2three) {
            screenRatio = 0.75f;
        } else if (previewRatio == EnumPreviewRatio.Ratio_fullscreen) {
            screenRatio = (float) screenWidth / screenHeight;
        } else if (previewRatio == EnumPreviewRatio.Ratio_none) {
            screenRatio = 0.75f;
        }
        return screenRatio;
    }

    /**
     * Shows the date text and hides the two other watermark images. openProEdit reads the date
     * view's visibility to decide the watermark extra.
     */
    @Override
    public void showWatermark() {
        dateWatermark.setVisibility(View.VISIBLE);
        watermarkBoundView.setVisibility(View.GONE);
        noWatermarkView.setVisibility(View.GONE);
    }

    /**
     * Hides the date text and both watermark images, so openProEdit reports no date watermark.
     */
    @Override
    public void hideWatermark() {
        dateWatermark.setVisibility(View.GONE);
        watermarkBoundView.setVisibility(View.GONE);
        noWatermarkView.setVisibility(View.GONE);
    }

    // Start recording video
    public void startRecording() {

        // Without a working microphone an error is shown and nothing changes. The shutter already
        // switches to its recording look before the start result is known. The file name carries
        // the start time, so each recording gets a new file.
        if (!micAvailable) {
            RecordErrorHelper.showRecordError(this, null);
            return;
        }
        //设置拍摄按钮为拍摄时效果
        captureButton.setBackgroundResource(R.drawable.bg_recording_btn);
        roundProgress.setVisibility(View.VISIBLE);
        recordFilePath = new File(StorageHelper.getVideoDirectory(InstaCameraApplication.appContext).toString(), newVideoFileName())
                .toString();

        recordStartMillis = System.currentTimeMillis();
        recordTooShort = false;

        // Success disables filter swipes, hides the switch button, enters the recording state and
        // starts the 100 ms tick. Not-prepared leaves u in the prepare state, and a permission
        // denial shows a toast.
        CameraCaptureActivity.EnumRecordResult recordResult = b(recordFilePath);
        switch (recordResult) {
            case RESULT_SUCCESS:
            {
                if (switchCameraButton != null && switchCameraButton.getVisibility() == View.VISIBLE) {
                    switchCameraButton.setVisibility(View.GONE);
                }
                flingEnabled = false;
                u.setCaptureState(EnumCameraCaptureState.STATE_CONTINOUS_RECORD);

                updateCaptureUi(EnumCameraCaptureState.STATE_CONTINOUS_RECORD);

                // Start timer
                recordTimer = new Timer();
                recordTimerTask = new RecordTimerTask();
                recordTimer.schedule(recordTimerTask, 0, 100);
            }
            break;
            case RESULT_FAIL_NOT_PREPARE:
                u.setCaptureState(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
                break;
            case RESULT_FAIL_PERMISSION_DENY:
                Toast.makeText(InstaCameraApplication.appContext, R.string.record_fail_toast, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    // Stop recording video
    private void stopRecording() {
        // Swipes and the switch button come back at once. A recording shorter than 500 ms is
        // flagged so onEncodeDone deletes it, and it gets a "too short" toast instead of the
        // progress dialog. A longer one shows dialog 1 until encoding is done.
        flingEnabled = true;
        if (switchCameraButton != null) {
            switchCameraButton.setVisibility(View.VISIBLE);
        }

        long recordEndMillis = System.currentTimeMillis();
        if (recordEndMillis - recordStartMillis < 500) {
            recordTooShort = true;
            q();
            u.setCaptureState(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            updateCaptureUi(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            Toast.makeText(InstaCameraApplication.appContext, R.string.video_too_short, Toast.LENGTH_SHORT).show();
        } else {
            q();

            u.setCaptureState(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);

            updateCaptureUi(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);

            showRecordDialog();

            ImageFileUtil.notifyMediaScanner(recordFilePath, InstaCameraApplication.appContext);

        }
    }

    /**
     * Cancels both the Timer and its task so no more ticks arrive, resets the tick counter and
     * redraws the ring once.
     */
    private void cancelRecordTimers() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        elapsedSeconds = 0;
        updateRecordProgress();
    }

    /**
     * Uses the activity's managed dialog with id 1; removeRecordDialog removes the same id when
     * encoding finishes.
     */
    private void showRecordDialog() {
        showDialog(1);
    }

    private void removeRecordDialog() {
        removeDialog(1);
    }

    /**
     * False while recording, so a horizontal fling does not change the filter in the middle of a
     * video.
     */
    private boolean flingEnabled = true;

    /**
     * Returning true claims every touch on the preview, so the gesture detector receives the whole
     * gesture. While the settings panel is open a touch only closes it and is not used as a
     * gesture.
     */
    private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view.getId() == R.id.cameraPreview_surfaceView) {
                if (moreSettingsPanel.getVisibility() == View.VISIBLE) {
                    moreSettingsPanel.setVisibility(View.GONE);
                } else {
                    gestureDetector.onTouchEvent(event);
                }
            }
            return true;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.i(logTag, "onDown: ");
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap, one not followed by a second tap, closes the filter panel.
            hideFilterPanelIfOpen();
            return true;
        }

        // A fling changes the filter only when its horizontal travel exceeds its vertical travel
        // by more than 50 px. From x 500 to 300 with 20 px vertical drift, 200 - 20 = 180 > 50 and
        // 500 - 300 > 50, so the list moves with nextOneSelected(true). Returning false leaves the
        // fling unconsumed.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (flingEnabled && e1 != null && e2 != null) {
                float e1x = e1.getX();
                float e2x = e2.getX();

                float e1y = e1.getY();
                float e2y = e2.getY();

                float y = Math.abs(e2y - e1y);
                float x = Math.abs(e2x - e1x);

                float sliderThreshold = 50;

                if ((x - y) > sliderThreshold && Math.abs(velocityX) > 0) {

                    if (e1x - e2x > sliderThreshold) {
                        filterListView.nextOneSelected(true);
                        Log.v(logTag, "ScreenSliderRight");
                    } else if (e2x - e1x > sliderThreshold) {
                        filterListView.nextOneSelected(false);
                        Log.v(logTag, "ScreenSliderLeft");
                    }
                }
            }
            return false;
        }
    };

    /**
     * Buffers shared by the sensor listener: the rotation and inclination matrices, the latest
     * accelerometer and magnetometer readings, and the azimuth, pitch and roll from
     * getOrientation.
     */
    SensorEventListener SensorListener;
    float[] rotationMatrix = new float[9];
    float[] inclinationMatrix = new float[9];
    float[] gravityValues;
    float[] magneticValues = new float[3];
    float[] orientationAngles = new float[3];
    private float averagePitch = 0;
    private float averageRoll = 0;
    /**
     * Length of the smoothing window. With 1, smoothAngle returns just the newest angle in whole
     * degrees.
     */
    int historySize = 1;
    private float[] pitchHistory = new float[historySize];
    private float[] rollHistory = new float[historySize];
    /**
     * panelAnimating is true while a panel slide or cross-fade owns the panels; both toggle
     * methods return at once while it is set. progressAnimating allows the countdown fades to
     * change alpha.
     */
    private boolean panelAnimating = false;
    private boolean progressAnimating = false;

    SensorEventListener rotationListener;

    /**
     * Rounds the radian reading to whole degrees, shifts the history left by one, appends the new
     * angle and returns the mean of the window. For example, 0.5236 rad becomes 30, and with a
     * window of 1 the result is 30.
     */
    private float smoothAngle(float newValue, float[] history) {
        float average = 0;
        float angle = Math.round(Math.toDegrees((double) newValue));

        // Add to the end of the history
        for (int i = 1; i < historySize; i++) {
            history[i - 1] = history[i];
            average += history[i];
        }
        history[historySize - 1] = angle;
        average += angle;


        return (average / (float) historySize);
    }

    /**
     * Uses hysteresis: while already landscape, a roll within ±30 degrees keeps it landscape, with
     * the pitch sign choosing the side. Otherwise a pitch of 30 degrees or more in either
     * direction means landscape, and anything else is portrait by the roll sign. For example, from
     * landscape with pitch 10 and roll -50, the result is portraitReverseRotation.
     */
    private int computeDeviceOrientation() {
        int orientation = landscapeReverseRotation;

        if ((this.deviceOrientation == landscapeRotation || this.deviceOrientation == landscapeReverseRotation)
                && averageRoll > -30 && averageRoll < 30) {
            orientation = averagePitch > 0 ? landscapeReverseRotation : landscapeRotation;
        } else if (Math.abs(averagePitch) >= 30) {
            orientation = averagePitch > 0 ? landscapeReverseRotation : landscapeRotation;
        } else {
            orientation = averageRoll > 0 ? portraitRotation : portraitReverseRotation;
        }
        return orientation;
    }

    /**
     * Each unregister runs only when both the listener and its sensor exist, so onPause is safe on
     * devices without those sensors.
     */
    private void unregisterSensors() {
        if ((rotationListener != null) && (orientationSensor != null)) {
            sensorManager.unregisterListener(rotationListener, orientationSensor);
        }
        if ((SensorListener != null) && (accelerometer != null)) {
            sensorManager.unregisterListener(SensorListener, accelerometer);
        }
        if ((SensorListener != null) && (magnetometer != null)) {
            sensorManager.unregisterListener(SensorListener, magnetometer);
        }
    }

    /**
     * Called from each onResume; a new listener is made each time and registered at UI rate for
     * every sensor the device has.
     */
    private void registerSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (sensorManager != null) {
            SensorListener = new SensorEventListener() {

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // Keeps a reference to the event's values array instead of copying it; the
                        // rotation calculation below reads it straight away.
                        gravityValues = event.values;
                    }
                    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        magneticValues = event.values;
                    }

                    if (gravityValues != null && magneticValues != null) {
                        boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                                gravityValues, magneticValues);

                        if (success) {
                            // getOrientation fills azimuth, pitch and roll in radians; only
                            // indices 1 (pitch) and 2 (roll) are used.
                            SensorManager.getOrientation(rotationMatrix, orientationAngles);
                            averagePitch = smoothAngle(orientationAngles[1], pitchHistory);
                            averageRoll = smoothAngle(orientationAngles[2], rollHistory);
                            deviceOrientation = computeDeviceOrientation();
                            Log.e(logTag, "averagePitch=" + averagePitch + ", averageRoll" + averageRoll + ", orientation = "
                                    + deviceOrientation);
                        }
                    }

                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    Log.e(logTag, "accuracy = " + accuracy);
                }
            };
            if (accelerometer != null) {
                sensorManager.registerListener(SensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(SensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * Formats the current local time with the shared yyyyMMdd-HHmmss format for video file names.
     * Locale.US keeps the digits ASCII on any device locale.
     */
    private static final String timestampString() {

        final GregorianCalendar now = new GregorianCalendar();
        return fileNameFormat.format(now.getTime());
    }

    private static final String newVideoFileName() {
        return "Palette-" + timestampString() + ".mp4";
    }

    /**
     * The static initialiser runs when the class is loaded, before any call to timestampString, so
     * this field is set even though it is declared after its use.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);


    /**
     * Resets the shutter and ring first. Recording state hides every control except the shutter
     * and the ring and shows the ring. Prepare state shows the controls again. Any other state
     * keeps only the reset.
     */
    private void updateCaptureUi(EnumCameraCaptureState state) {
        //   Reset
        captureButton.setBackgroundResource(R.drawable.btn_cam);
        roundProgress.setVisibility(View.INVISIBLE);

        switch (state) {
            case STATE_PREPARE_CONTINOUS_RECORD:
                captureButton.setBackgroundResource(R.drawable.btn_cam);
                roundProgress.setVisibility(View.INVISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                galleryButton.setVisibility(View.VISIBLE);
                frameRatioButton.setVisibility(View.VISIBLE);
                delayButton.setVisibility(View.VISIBLE);
                flashButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                break;
            case STATE_CONTINOUS_RECORD:
                roundProgress.setVisibility(View.VISIBLE);
                captureButton.setBackgroundResource(R.drawable.bg_recording_btn);
                filterButton.setVisibility(View.INVISIBLE);
                galleryButton.setVisibility(View.INVISIBLE);
                frameRatioButton.setVisibility(View.INVISIBLE);
                delayButton.setVisibility(View.INVISIBLE);
                flashButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                break;
            default:
                break;

        }

    }

    /**
     * Blinks the wait image between alpha 1.0 and 0.3 every 100 ms, reversing without end, until
     * hideTakingAnimation clears it.
     */
    private void showTakingAnimation() {
        waitTakePhotoView.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        waitTakePhotoView.startAnimation(animation);
    }

    private void hideTakingAnimation() {
        waitTakePhotoView.setVisibility(View.INVISIBLE);
        waitTakePhotoView.clearAnimation();
    }

    /**
     * The Handler belongs to the main thread that runs onCreate. It starts the probe one second
     * later, and the probe itself then runs on its own thread.
     */
    private void checkMicDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkMicrophone(micCheckHandler);
            }
        }, 1000);
    }

    // Probes the audio sources for a working microphone and reports the result (what = 3) to the handler.
    private boolean checkMicrophone(final MicCheckHandler handler) {
        // Sends false when no source initialises or when starting the recorder fails. Otherwise
        // the result is whether one read of 1024 bytes returned a non-negative count. The recorder
        // is released on every path once it exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isAvailable = false;
                AudioRecord audioRecord = null;
                for (int source : AUDIO_SOURCES) {
                    try {
                        // Each attempt asks for 44.1 kHz mono 16-bit PCM with a 25 600-byte
                        // buffer. A recorder that does not reach STATE_INITIALIZED is released and
                        // the next source is tried.
                        audioRecord = new AudioRecord(source, 44100, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, 25600);
                        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                            audioRecord.release();
                            audioRecord = null;
                        }
                    } catch (Exception e) {
                        audioRecord = null;
                    }
                    if (audioRecord != null) {
                        break;
                    }
                }
                if (audioRecord == null && handler != null) {
                    handler.sendMessage(handler.obtainMessage(3, Boolean.valueOf(false)));
                } else {
                    ByteBuffer buffer;
                    try {
                        buffer = ByteBuffer.allocateDirect(1024);
                    } catch (Exception e) {
                        audioRecord.release();
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(3, Boolean.valueOf(false)));
                        }
                        return;
                    }
                    try {
                        audioRecord.startRecording();
                    } catch (Exception e) {
                        audioRecord.release();
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(3, Boolean.valueOf(false)));
                        }
                        return;
                    }
                    try {
                        try {
                            ((Buffer) buffer).clear();
                            isAvailable = audioRecord.read(buffer, 1024) >= 0;
                        } catch (Exception e) {
                            isAvailable = false;
                        } finally {
                            ((Buffer) buffer).clear();
                            audioRecord.stop();
                        }
                    } catch (Exception e) {
                        isAvailable = false;
                    } finally {
                        audioRecord.release();
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(3, Boolean.valueOf(isAvailable)));
                        }
                    }
                }
            }
        }).start();
        // Returns true as soon as the thread is started; the actual result reaches micCheckHandler
        // later.
        return true;
    }


    /**
     * Sends the message to analytics and the exception to Crashlytics, then shows the cannot-open
     * hint on the UI thread. A failure of the dialog is also sent to Crashlytics.
     */
    @Override
    public void a(String message, Exception e) {
        AnalyticsTracker.trackError(message);
        Crashlytics.logException(e);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CamHintDialog.showNoOpenHint(HKActivityCameraNew.this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
    }

    @Override
    public void g() {
        // Calls u.setIsSwitchCamera(false) and nothing else.
        u.setIsSwitchCamera(false);
    }

    @Override
    public void a(int eventId) {

    }

    /**
     * Passes s and t, last set by setupPreviewLayout to the preview container's width and height,
     * to u again.
     */
    @Override
    public void j() {
        u.setSurfaceContainerSize(s, t);
    }

    @Override
    public void b(boolean enable) {
    }

    /**
     * Asks for the same three permissions the long press checks, with request code 245, whose
     * result is handled in onRequestPermissionsResult.
     */
    public void requestRecordPermissions() {
        PermissionHelper.requestPermissions(HKActivityCameraNew.this, 245, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * For code 245, the preview restarts only when the CAMERA entry among the results is granted
     * (grant result 0); the other two grants are not checked. Code 246 starts recording directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 245:
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults.length > 0 && grantResults[i] == 0) {
                        resumeCameraPreview();
                    }
                }
                break;
            case 246:
                startRecording();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // pickPhotoRequestCode is the request code used by the gallery button. Any other result,
        // or a cancelled one, is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == pickPhotoRequestCode) {
            // A successful result without data shows the photo-picker-not-found toast. A result
            // whose data has no Uri does nothing.
            if (data == null) {
                ToastUtils.showToast(HKActivityCameraNew.this, HKActivityCameraNew.this.getResources().getString(R.string.photoPickerNotFoundText1));
                return;
            }

            ArrayList<String> photos = new ArrayList<String>();
            Uri mPhotoUri = data.getData();
            if (mPhotoUri != null) {
                EventLogger.logAction("PickPhoto");
                openProEdit(true, mPhotoUri);
            }
        }
    }


    /**
     * A true flag logs "Filter_Cam_Click" when a filter is picked, and false logs
     * "Filter_Cam_Selected" when a photo is captured. Both are sent to Flurry and Answers with the
     * filter name, and any exception is printed and swallowed.
     */
    private void logFilterEvent(boolean beforeEdite,String filterName) {
        try {
            final HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("Filter", filterName);

            final String eventString = beforeEdite ? "Filter_Cam_Click" : "Filter_Cam_Selected";

            FlurryAgent.logEvent(eventString, parameters);
            Log.v(logTag, beforeEdite ? eventString : eventString + filterName);

            Answers.getInstance().logCustom(new CustomEvent(eventString).putCustomAttribute("Filter", filterName));



        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
