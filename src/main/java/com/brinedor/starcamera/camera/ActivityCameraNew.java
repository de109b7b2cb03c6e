/*
 * Runs a full-screen camera screen that previews through a GL surface view, takes filtered photos
 * and records video, then hands the result to an editor or a video player. The capture button, the
 * volume keys or a countdown lead to capturePhoto, and the bytes that come back through a(byte[])
 * are rotated, mirrored for the front camera, downscaled, cropped to the chosen ratio, saved as
 * origin.jpg on a background executor and opened in HKProEditAdjustActivity. A long press starts
 * recording once camera, audio and storage permissions are held and a background microphone probe
 * has not failed. A 100 ms timer then drives the round progress and stops the clip after about 60
 * seconds, and onEncodeDone decides whether the file is kept. Filter choice, strength and panel
 * animation share selectedInfoId, filterLevel and filterAnimating, while accelerometer and
 * magnetometer readings, registered in onResume and released in onPause, keep orientation current
 * for the editor.
 */
package com.brinedor.starcamera.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.brinedor.beautyui.RoundProgressBar;
import com.brinedor.beautyui.gpuimage.sample.activity.ActivityMediaPlayerTest;
import com.brinedor.fotoproedit.activity.HKProEditAdjustActivity;
import com.brinedor.starcamera.application.InstaCameraApplication;
import com.brinedor.starcamera.camera.adapter.FilterAdapter;
import com.brinedor.starcamera.commonview.CircleProgressBar;
import com.brinedor.starcamera.commonview.EnumState;
import com.brinedor.starcamera.commonview.FilterListView;
import com.brinedor.starcamera.commonview.SAutoBgFrameLayout;
import com.brinedor.starcamera.main.photoselector.SinglePhotoSelectorActivity;
import com.neptune.camera.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.camera.export.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.export.CameraCaptureActivity;
import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory;

import unnamed.AnalyticsTracker;
import unnamed.BitmapDecoder;
import unnamed.CamHintDialog;
import unnamed.CameraOrientationHelper;
import unnamed.CameraRotationHelper;
import unnamed.CountdownController;
import unnamed.DensityUtil;
import unnamed.EventLogger;
import unnamed.FilterConfigUtils;
import unnamed.FilterItem;
import unnamed.FilterItemSource;
import unnamed.ImageFileUtil;
import unnamed.ImageCache;
import unnamed.MediaMuxerWrapper;
import unnamed.PermissionChecker;
import unnamed.PermissionHelper;
import unnamed.PrefHelper;
import unnamed.PrefsUtils;
import unnamed.RecordErrorHelper;
import unnamed.StorageHelper;
import unnamed.PathHelper;
import unnamed.ToastUtils;

/**
 * Fields used below but not declared in this class, such as u, v, w, x, s, t and D, are inherited
 * from CameraCaptureActivity.
 */
public class ActivityCameraNew extends CameraCaptureActivity implements CameraGLSurfaceView.b, CameraGLSurfaceView.c, MediaMuxerWrapper.Callback {
    public static String CAPTURE_STATE_KEY = "capture_state";
    /**
     * checkMicrophone tries these sources in this order. It keeps the first one whose AudioRecord
     * reaches STATE_INITIALIZED and releases every one that does not.
     */
    private static final int[] AUDIO_SOURCES = new int[]{
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
    };
    private String logTag = "ActivityCameraNew";

    /**
     * Request code for the gallery picker. onActivityResult acts only when a result carries this
     * code together with RESULT_OK.
     */
    public final int pickRequestCode = 1243;

    /**
     * The orientation values are ExifInterface orientation constants. computeOrientation returns
     * one of these four.
     */
    private final int orientationRight = ExifInterface.ORIENTATION_ROTATE_90;
    private final int orientationUpsideDown = ExifInterface.ORIENTATION_ROTATE_180;

    private final int orientationPortrait = ExifInterface.ORIENTATION_NORMAL;
    private final int orientationLeft = ExifInterface.ORIENTATION_ROTATE_270;

    /**
     * Starts as the rotate-90 value and is rewritten on every successful sensor reading.
     * openEditorWithUri passes it to the editor under the key "ori".
     */
    private int orientation = orientationRight;

    /**
     * Used only by formatTimestamp to build video file names. Locale.US keeps the digits ASCII
     * whatever the device locale is.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);

    private ImageView switchCameraView;
    private ImageView flashView;
    private ImageView delayView;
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

    private GestureDetector gestureDetector;

    private ImageView fullscreenView;

    /**
     * Index into u.getFlashLightList(). flashClickListener advances it modulo the list size, and
     * updateFlashIcon applies the mode at this index.
     */
    private int flashIndex = 0;
    private int pendingIndex = 0;
    /**
     * TIME_NONE makes a shutter press capture at once. toggleDelay only switches between TIME_NONE
     * and TIME_3.
     */
    private EnumState.TimeState timeState = EnumState.TimeState.TIME_NONE;

    private GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE beautyFilterType = null;
    /**
     * Filter strength in the range 0 to 1. The seek bar shows it as 0 to 100, so the starting 0.7
     * appears as 70. It is also passed to the editor.
     */
    private float filterLevel = 0.7f;

    private View topView;
    private View bottomView;

    /**
     * Set to false in onPause and back to true in onResume. onEncodeDone deletes an unsuccessful
     * clip when the screen was no longer active.
     */
    boolean cameraActive = true;
    private CountdownHandler countdownHandler = new CountdownHandler();

    /**
     * Set to 1 after a long press has started recording, and back to 0 by a shutter press, a
     * volume key press or openVideoPlayer. onEncodeDone deletes the clip when it is 0.
     */
    public int captureMode = 0;
    /**
     * True only when the launching intent carried a non-null MediaStore.EXTRA_OUTPUT Uri.
     */
    private boolean hasOutputUri = false;

    private FrameLayout filterContainer;

    private FilterListView filterListView;
    private ImageView frameButton;
    private SAutoBgFrameLayout captureButton;
    private SAutoBgFrameLayout filterButton;
    private SAutoBgFrameLayout galleryButton;
    private SeekBar filterSeekBar;
    private TextView filterProgressText;
    private RoundProgressBar roundProgress;
    private FrameLayout recordTipLayout;
    /**
     * Id of the chosen filter. It defaults to 10000, can be overridden by the "SelectedInfoId"
     * intent extra, is replaced on each filter pick, and goes both to
     * FilterItemSource.getFilterType and to the editor.
     */
    private int selectedInfoId = 10000;
    /**
     * Cleared while a recording runs so that onFling ignores swipes, and set again by
     * stopRecording.
     */
    private boolean canSwipeFilter = true;
    private String currentFilterName = "OR";

    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager sensorManager;
    /**
     * accelValues stays null until the first accelerometer event, while magnetValues starts as a
     * three-element array. Only the accelerometer therefore gates the first orientation
     * computation.
     */
    float[] accelValues;
    float[] rotationMatrix = new float[9];
    float[] inclinationMatrix = new float[9];
    float[] magnetValues = new float[3];
    float[] orientationAngles = new float[3];
    private float averagePitch = 0;
    private float averageRoll = 0;
    /**
     * Length of the pitch and roll histories averaged by smoothAngle. With the value 1, each
     * reading replaces the previous one outright.
     */
    int averageWindow = 1;
    private float[] pitchHistory = new float[averageWindow];
    private float[] rollHistory = new float[averageWindow];
    private Sensor gyroSensor;
    SensorEventListener motionListener;
    SensorEventListener gyroListener;
    /**
     * Blocks a second toggleFilterPanel call while the panel is animating. It is released right
     * away when opening and only at the end of the animation when closing.
     */
    private boolean filterAnimating = false;

    private boolean progressVisible = false;

    private String pendingText = "";

    /**
     * Starts true so recording is allowed before the probe scheduled in onCreate reports back.
     * AudioTestHandler overwrites it with the probe result.
     */
    private boolean audioAvailable = true;
    private AudioTestHandler audioTestHandler = new AudioTestHandler();

    private boolean clickLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView, which is why these two window
        // calls come first.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_new);
        if (getIntent() != null) {
            // Filter id chosen by the caller. If the extra is missing, the default of 10000 is
            // kept.
            selectedInfoId = getIntent().getIntExtra("SelectedInfoId", 10000);
        }
        // w receives a MediaMuxerWrapper.MuxerListener built on this activity, which implements
        // MediaMuxerWrapper.Callback and so receives onEncodeDone.
        w = new MediaMuxerWrapper.MuxerListener(ActivityCameraNew.this);

        BeautyCameraGLSurfaceView surfaceView = (BeautyCameraGLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
        surfaceView.setCameraCaptureCallBack(this);
        surfaceView.setCameraOperateCallBack(this);
        // The two setters above register this activity as both callback targets before the view
        // and this activity are handed to super.a.
        super.a(surfaceView, this, true);
        // The shutter sound preference defaults to off when it has never been stored.
        boolean soundOn = PermissionChecker.getBoolean(PermissionChecker.KEY_CAMERA_SOUND, this, false);
        u.setSoundOn(soundOn);
        u.setVideoBgColor(1f, 1f, 1f);
        // readScreenSize fills screenWidth and screenHeight, which the next call reads. Called
        // later, both would still be 0.
        readScreenSize();
        this.a(screenWidth, screenHeight, CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO);

        // Requests a 4:3 preview. logPreviewRatio later compares this desired ratio with the
        // preview size actually obtained.
        u.setDesiredPreviewSize(1440, 1080);

        // When the caller supplied EXTRA_OUTPUT, its Uri is kept in outputUri and hasOutputUri
        // records its presence.
        if (getIntent().getExtras() != null) {
            outputUri = getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
            hasOutputUri = outputUri != null;
        }

        switchCameraView = (ImageView) findViewById(R.id.img_switch_camera);
        flashView = (ImageView) findViewById(R.id.img_flash_camera);
        delayView = (ImageView) findViewById(R.id.btn_delay);
        previewContainer = (FrameLayout) findViewById(R.id.cameraPreview_afl);
        captureBar = (FrameLayout) findViewById(R.id.bar_capturePhoto);
        circleProgress = (CircleProgressBar) findViewById(R.id.circleProgressBar);
        progressText = (TextView) findViewById(R.id.progressBarText);
        filterText = (TextView) findViewById(R.id.filterText);
        takePicTip = (ImageView) findViewById(R.id.takepicTip);
        backButton = (Button) findViewById(R.id.btn_back);

        noTouchContainer = (FrameLayout) findViewById(R.id.notouchcontainer);
        noTouchContainer.setVisibility(View.INVISIBLE);

        waitPhotoView = (ImageView) findViewById(R.id.img_wait_take_photo);

        fillLightView = findViewById(R.id.view_filllight_use);
        fillLightView.setVisibility(View.INVISIBLE);

        fullscreenView = (ImageView) findViewById(R.id.iv_fullscreen);
        fullscreenView.setVisibility(View.INVISIBLE);

        topView = findViewById(R.id.top_view);
        bottomView = findViewById(R.id.bottom_view);
        filterContainer = (FrameLayout) findViewById(R.id.ly_filter_container);
        filterListView = (FilterListView) findViewById(R.id.filter_list_view);
        frameButton = (ImageView) findViewById(R.id.btn_frame);
        filterSeekBar = (SeekBar) findViewById(R.id.filter_seekbar);
        // The bar runs from 0 to 100 and starts at filterLevel times 100, so 0.7 gives 70.
        filterSeekBar.setMax(100);
        filterSeekBar.setProgress((int) (filterLevel * 100));

        filterSeekBar.setOnSeekBarChangeListener(seekBarListener);
        filterProgressText = (TextView) findViewById(R.id.tv_filter_progress);

        recordTipLayout = (FrameLayout) findViewById(R.id.layout_tip_record);

        captureButton = (SAutoBgFrameLayout) findViewById(R.id.btn_capture);
        filterButton = (SAutoBgFrameLayout) findViewById(R.id.btn_filter);
        galleryButton = (SAutoBgFrameLayout) findViewById(R.id.btn_gallery);
        bottomActionBar = (FrameLayout) findViewById(R.id.bottom_action_bar);
        roundProgress = (RoundProgressBar) findViewById(R.id.round_progressbar);

        // The capture button takes two gestures. A long press starts or stops video, and a plain
        // click takes a photo or stops a running video.
        captureButton.setOnLongClickListener(longClickListener);
        captureButton.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
        galleryButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        switchCameraView.setOnClickListener(switchClickListener);
        flashView.setOnClickListener(flashClickListener);
        frameButton.setOnClickListener(clickListener);
        delayView.setOnClickListener(clickListener);

        // Created before any recording can start, because RecordTimerTask posts its ticks to this
        // handler.
        recordProgressHandler = new RecordProgressHandler();

        applyCameraDefaults();

        surfaceView.setOnTouchListener(touchListener);

        gestureDetector = new GestureDetector(this, gestureListener);

        // The preview and bar sizes are laid out once, on the first global layout that happens
        // after the preview size is known.
        installLayoutListener();

        takePicTip.setVisibility(View.INVISIBLE);

        setupFilterList();

        showRecordTips();

        // Starts the microphone probe one second after creation. Its result arrives asynchronously
        // in audioAvailable.
        scheduleAudioCheck();

        // Runs after the views are bound, since it posts work that reads their layout params.
        adjustPreviewBars();
    }

    /**
     * Posted to topView's queue so that the layout params exist when it runs. The top bar
     * collapses to 0, and the bottom bar takes whatever height a full-width 4:3 preview leaves. On
     * a 1080 by 1920 screen the preview is 1080 * 4 / 3 = 1440 tall, so the bottom bar gets 1920 -
     * 1440 = 480 px.
     */
    private void adjustPreviewBars() {
        topView.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams stopParams = (FrameLayout.LayoutParams) topView.getLayoutParams();
                stopParams.height = 0;
                topView.requestLayout();

                FrameLayout.LayoutParams bottomParams = (FrameLayout.LayoutParams) bottomView.getLayoutParams();
                bottomParams.height = screenHeight - (int) (screenWidth * 4 / 3.0f);
                bottomView.requestLayout();

                topView.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the recording hint only while the "ShowRecordTips" preference is still true (its
     * default). The flag is cleared at once, so the hint appears on the first launch only. Any
     * click or long press on the handled buttons hides it again.
     */
    private void showRecordTips() {
        boolean firstRecord = PrefsUtils.getBoolean("ShowRecordTips", true);
        if (firstRecord) {
            PrefsUtils.putBoolean("ShowRecordTips", false);
            recordTipLayout.setVisibility(View.VISIBLE);
        } else {
            recordTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the filter strip from FilterItemSource and starts with the item at index 2 selected.
     * Picks then arrive in filterItemListener.
     */
    private void setupFilterList() {
        FilterAdapter filterAdapter = new FilterAdapter(this, FilterItemSource.getFilterItems());
        filterListView.setAdapter(filterAdapter);
        filterListView.setCommonListener(filterItemListener);
        filterListView.setSelectedByIndex(2);
        Log.v("DEV", " ----- RandomSelected:");
    }

    /**
     * Guarded against a null u. It resets the state to autofocus on, the current filterLevel, no
     * filter type and a soften level of 0.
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
     * Returning true consumes the long press, so the button's click listener does not also fire
     * for the same touch.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (recordTipLayout != null) {
                recordTipLayout.setVisibility(View.GONE);
            }
            // A long press during a recording stops it. Starting is allowed only from the
            // prepare-record or take-photo states, so any other capture state is ignored.
            if (u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                stopRecording();
            } else if (u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD
                    || u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO) {
                // All three permissions are needed. When any is missing, requestCameraPermissions
                // asks for them with request code 245 and nothing is recorded this time.
                if (PermissionHelper.hasPermissions(ActivityCameraNew.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    startRecording();
                    EventLogger.logEvent("ActivityCamera_Video_Record_Clicked");
                    if (filterContainer.getVisibility() == View.VISIBLE) {
                        // Closes an open filter panel so that it does not stay over the preview
                        // while recording.
                        toggleFilterPanel(false);
                    }
                    // Set after startRecording returns, whatever its outcome.
                    captureMode = 1;
                } else {
                    requestCameraPermissions();
                }
            }
            return true;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // clickLocked is checked first. While it is true, every button routed here ignores
            // clicks.
            if (!clickLocked) {
                switch (v.getId()) {
                    case R.id.btn_capture:
                        // A shutter click during a recording stops it instead of taking a photo.
                        if (u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                            stopRecording();
                        } else {
                            captureMode = 0;
                            handleCaptureClick();
                            EventLogger.logEvent("ActivityCamera_BtnShotClicked");
                        }
                        break;
                    case R.id.btn_filter:
                        // Opens the filter panel when it is not visible and closes it when it is.
                        toggleFilterPanel(filterContainer.getVisibility() != View.VISIBLE);
                        break;
                    case R.id.btn_back:
                        ActivityCameraNew.this.finish();
                        FlurryAgent.logEvent("ActivityCamera_Back");
                        break;

                    case R.id.btn_gallery:
                        FlurryAgent.logEvent("ActivityCamera_PhotoSelectorClicked");
                        Intent photoPickerIntent = new Intent(ActivityCameraNew.this, SinglePhotoSelectorActivity.class);
                        // The picked image comes back in onActivityResult under pickRequestCode.
                        ActivityCameraNew.this.startActivityForResult(photoPickerIntent, pickRequestCode);
                        break;
                    case R.id.btn_frame:
                        toggleFrameRatio();
                        break;
                    case R.id.btn_delay:
                        toggleDelay();
                        break;
                }
                // Any handled click also dismisses the first-run recording hint.
                if (recordTipLayout != null) {
                    recordTipLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * cancelled being true toggles the strength bar without changing the filter, and position 0
     * never brings the bar up. A normal pick shows the bar when the panel is open, then records
     * the filter's name and id and applies it to u.
     */
    private FilterListView.CommonListener filterItemListener = new FilterListView.CommonListener() {
        @Override
        public void onItemClicked(int position, FilterItem filterItem, boolean cancelled) {
            Log.v("DEV", " ---- FilterList onItemClicked:" + position);
            if (cancelled) {
                if (filterSeekBar.getVisibility() == View.VISIBLE) {
                    // On a cancelled pick, a visible strength bar fades out, and a hidden one
                    // fades in unless the item is at position 0.
                    animateFilterSeekBar(false);
                } else {
                    if (position != 0) {
                        animateFilterSeekBar(true);
                    }
                }
            } else {
                if (filterContainer.getVisibility() == View.VISIBLE && filterSeekBar.getVisibility() != View.VISIBLE && position != 0) {
                    animateFilterSeekBar(true);
                }

                if (filterItem != null) {
                    currentFilterName = filterItem.name;
                    logFilterEvent(true, currentFilterName);
                    showFilterName(filterItem.name);
                    selectedInfoId = filterItem.id;

                    // The level is set before the type, so the new filter starts at the strength
                    // currently shown on the bar.
                    u.setFilterLevel(filterLevel);
                    u.setFilterType(FilterItemSource.getFilterType(selectedInfoId));
                }
            }
        }
    };

    /**
     * Each progress change is applied to u at once. For example, 45 gives filterLevel 0.45, and
     * the label moves to match through updateFilterProgress.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            filterLevel = progress / 100.0f;
            u.setFilterLevel(filterLevel);
            Log.d("DEV", "onProgressChanged:" + progress);
            updateFilterProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The numeric label is shown only while the thumb is being dragged.
            filterProgressText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            filterProgressText.setVisibility(View.INVISIBLE);
        }
    };

    private View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no flash modes, clicks do nothing. Otherwise the index wraps: with three modes,
            // index 2 plus 1 becomes 3 % 3 = 0.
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
        public void onClick(View v) {
            FlurryAgent.logEvent("ActivityCamera_BtnSwitch");
            // The display orientation is computed for the facing opposite to the current one. p()
            // is called after it, and the flash icon and mode are reapplied at the end.
            u.setCamDisplayOrientation(CameraOrientationHelper.getDisplayOrientation(ActivityCameraNew.this, !u.isFrontFacing()));
            p();
            u.setIsTakingPhoto(false);
            updateFlashIcon(flashIndex);
        }
    };

    /**
     * Switches between 1:1 and 4:3. Ratio_none also goes to 1:1, while any other ratio, such as
     * Ratio_fullscreen, leaves everything unchanged. The preview ratio and the video size change
     * together, and the icons follow.
     */
    private void toggleFrameRatio() {
        CameraGLSurfaceView.EnumPreviewRatio ratio = u.getPreviewRatio();

        if (ratio == CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one) {
            frameButton.setImageResource(R.drawable.btn_frame_three2four_white);
            u.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_four2three);
            u.updateVideoSize(CameraGLSurfaceView.EnumPreviewRatio.Ratio_four2three);
            updateRatioIcons(true);
        } else if (ratio == CameraGLSurfaceView.EnumPreviewRatio.Ratio_four2three || ratio == CameraGLSurfaceView.EnumPreviewRatio.Ratio_none) {
            frameButton.setImageResource(R.drawable.btn_frame_one2one);
            u.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one);
            u.updateVideoSize(CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one);
            updateRatioIcons(false);
        }
    }

    /**
     * Reads the display size in pixels into screenWidth and screenHeight. adjustPreviewBars and
     * the fullscreen crop in a(byte[]) use them.
     */
    private void readScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    /**
     * Any ratio other than 1:1 passes true here and selects the white icons. Flash and delay icons
     * are refreshed too, because they choose their white variants by the same rule.
     */
    private void updateRatioIcons(boolean currentRatio) {
        if (currentRatio) {
            backButton.setBackgroundResource(R.drawable.btn_back_white);
            switchCameraView.setImageResource(R.drawable.btn_cam_switch_white);
        } else {
            backButton.setBackgroundResource(R.drawable.btn_back);
            switchCameraView.setImageResource(R.drawable.btn_cam_switch);
        }
        updateFlashIcon(flashIndex);
        updateDelayIcon(timeState);
    }

    /**
     * Only alternates between no delay and the 3 second state. onTimeStateChanged then flashes the
     * digit and hands the new state to a running countdown.
     */
    private void toggleDelay() {
        if (timeState == EnumState.TimeState.TIME_NONE) {
            timeState = EnumState.TimeState.TIME_3;
        } else {
            timeState = EnumState.TimeState.TIME_NONE;
        }
        updateDelayIcon(timeState);
        onTimeStateChanged();
    }

    /**
     * The view is made visible first so the animation can be seen. When show is false, it is
     * hidden again once the animation ends.
     */
    private void fadeView(final View view, int animationId, final boolean show) {
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, animationId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * The label follows the thumb: it sits 40 dp from the left plus the given share of the bar
     * width less 37 dp. At progress 50 the label sits 40 dp in, plus half of that reduced width.
     */
    private void updateFilterProgress(int progress) {
        filterProgressText.setText(String.valueOf(progress));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) filterProgressText.getLayoutParams();
        int margin = DensityUtil.dpToPx(this, 40) + (int) ((filterSeekBar.getWidth() - DensityUtil.dpToPx(this, 37)) * progress / 100.0f);
        layoutParams.leftMargin = margin;
        filterProgressText.requestLayout();
    }

    /**
     * The work is wrapped in runOnUiThread, which runs at once on the UI thread and posts
     * otherwise, so calling this from another thread is fine.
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

    @Override
    protected void onPause() {
        super.onPause();
        // onEncodeDone reads this flag to drop a recording that ended after the screen left the
        // foreground.
        cameraActive = false;
        Log.i(logTag, "onPause complete");
        unregisterSensors();
        // Puts the capture button back to its idle look and hides the record progress, so the
        // screen does not come back showing a recording.
        captureButton.setBackgroundResource(R.drawable.btn_cam);
        roundProgress.setVisibility(View.INVISIBLE);
    }

    public boolean isCameraActive() {
        return cameraActive;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filter panel and only finishes the activity when the panel is
        // hidden.
        if (filterContainer.getVisibility() == View.VISIBLE) {
            toggleFilterPanel(false);
        } else {
            ActivityCameraNew.this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        switch (keyCode) {
            // All three volume keys act as the shutter. They stop a running recording, or else
            // take a photo through the same path as a capture click, and the event is consumed.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                    stopRecording();
                } else {
                    captureMode = 0;
                    handleCaptureClick();
                    FlurryAgent.logEvent("ActivityCamera_VOLUME");
                }
                handle = true;
                break;
            default:
                handle = super.onKeyDown(keyCode, event);
                break;
        }
        return handle;
    }

    @Override
    protected void onResume() {
        // The display orientation for the current facing is set before super.onResume runs.
        u.setCamDisplayOrientation(CameraOrientationHelper.getDisplayOrientation(this, this.u.isFrontFacing()));
        super.onResume();

        // Clears leftover temporary photos, registers the sensors again, hides the fill light and
        // marks the screen active.
        clearTempPhotos(this);
        registerSensors();
        fillLightView.setVisibility(View.INVISIBLE);
        D = false;
        cameraActive = true;

        // The preview is resumed here only when camera permission is already held. Otherwise
        // onRequestPermissionsResult resumes it once the permission is granted.
        if (PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.CAMERA})) {
            resumeCameraPreview();
        }

        ImageCache.getInstance().clear();

        logPreviewRatio();
    }

    /**
     * Reported once, while the preference is still at its default of true. For example, a 1440 by
     * 1080 preview gives 1080 / 1440 = 0.75, sent beside the desired ratio, and the flag is then
     * cleared.
     */
    private void logPreviewRatio() {
        if (PrefHelper.getBoolean(PrefHelper.KEY_PREVIEW_RATIO_LOGGED, true)) {
            float ratio1 = (float) u.getPreviewHeight() / (float) u.getPreviewWidth();
            float ratio2 = (float) u.getDesiredHeight() / (float) u.getDesiredWidth();
            AnalyticsTracker.trackPreviewRatio(String.valueOf(ratio1), String.valueOf(ratio2));
            PrefHelper.putBoolean(PrefHelper.KEY_PREVIEW_RATIO_LOGGED, false);
        }
    }

    /**
     * Showing resets progressVisible to false, so fade frames from an earlier showProgressText
     * leave the alpha untouched. The ring itself is shown only when a delay is set, with its
     * progress at 0.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            circleProgress.clearAnimation();
            progressVisible = false;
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
     * Icons are white for every ratio except 1:1. With no flash modes the button is disabled and
     * shows "off". An index outside the list changes nothing. Otherwise the icon and the mode for
     * "auto", "off", "on" or "torch" are applied, and torch uses the "on" icon.
     */
    private void updateFlashIcon(int index) {
        int flashIconId = R.drawable.btn_flashauto;

        int iconFlashAuto = R.drawable.btn_flashauto;
        int iconFlashAutoWhite = R.drawable.btn_flashauto_white;
        int iconFlashOff = R.drawable.btn_flashoff;
        int iconFlashOffWhite = R.drawable.btn_flashoff_white;
        int iconFlashOn = R.drawable.btn_flashon;
        int iconFlashOnWhite = R.drawable.btn_flashon_white;

        ArrayList<String> flashModes = u.getFlashLightList();
        boolean currentRatio = u.getPreviewRatio() != CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one;

        if (flashModes.size() == 0) {
            flashView.setClickable(false);

            flashIconId = currentRatio ? iconFlashOffWhite : iconFlashOff;
            flashView.setImageResource(flashIconId);
        } else if (index < flashModes.size()) {
            flashView.setClickable(true);

            if (flashModes.get(index).equals("auto")) {
                flashIconId = currentRatio ? iconFlashAutoWhite : iconFlashAuto;
                flashView.setImageResource(flashIconId);

                u.setCameraFlashlight("auto");
            }
            if (flashModes.get(index).equals("off")) {
                flashIconId = currentRatio ? iconFlashOffWhite : iconFlashOff;
                flashView.setImageResource(flashIconId);

                u.setCameraFlashlight("off");
            }
            if (flashModes.get(index).equals("on")) {
                flashIconId = currentRatio ? iconFlashOnWhite : iconFlashOn;
                flashView.setImageResource(flashIconId);

                u.setCameraFlashlight("on");
            }
            if (flashModes.get(index).equals("torch")) {
                flashIconId = currentRatio ? iconFlashOnWhite : iconFlashOn;
                flashView.setImageResource(flashIconId);

                u.setCameraFlashlight("torch");
            }
        }
    }

    /**
     * Any state other than TIME_NONE shows the 3 second icon, in white unless the ratio is 1:1.
     */
    private void updateDelayIcon(EnumState.TimeState timeState) {
        int delayIconId = R.drawable.btn_delay;

        int iconDelay = R.drawable.btn_delay;
        int iconDelayWhite = R.drawable.btn_delay_white;
        int iconDelay3 = R.drawable.btn_delay3;
        int iconDelay3White = R.drawable.btn_delay3_white;

        boolean currentRatio = u.getPreviewRatio() != CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one;

        if (timeState == EnumState.TimeState.TIME_NONE) {
            delayIconId = currentRatio ? iconDelayWhite : iconDelay;
            delayView.setImageResource(delayIconId);
        } else {
            delayIconId = currentRatio ? iconDelay3White : iconDelay3;
            delayView.setImageResource(delayIconId);
        }
    }


    /**
     * With no delay the photo is taken at once. With a delay, the first press creates and starts a
     * countdown, and later presses pause and resume it.
     */
    private void handleCaptureClick() {
        Log.i(logTag, "onCaptureClick: ");

        setProgressVisible(true);

        if (timeState == EnumState.TimeState.TIME_NONE) {
            capturePhoto();
        } else {
            if (countdown == null) {
                startCountdown();
            } else if (countdown.isPaused()) {
                countdown.resume();
            } else {
                countdown.pause();
            }
        }
    }

    /**
     * Flashes the delay digit and hands the new state to a running countdown. It is also the
     * callback run when a countdown finishes.
     */
    private void onTimeStateChanged() {
        showCountdownValue();
        if (countdown != null) {
            countdown.setTimeState(timeState);
        }
    }

    /**
     * Only a non-empty text is shown, so TIME_NONE and unlisted states flash nothing.
     */
    private void showCountdownValue() {
        String text = "";
        switch (timeState) {
            case TIME_1:
                text = "1";
                break;
            case TIME_2:
                text = "2";
                break;
            case TIME_3:
                text = "3";
                break;
            case TIME_5:
                text = "5";
                break;
            case TIME_NONE:
                text = "";
                break;
            default:
                break;
        }

        if (text != null && text.length() > 0) {
            showProgressText(text);
        }
    }

    /**
     * A press is ignored while u reports a photo in progress. The tip fade is posted through
     * runOnUiThread, so this method can also be called from another thread.
     */
    public void capturePhoto() {
        if (!u.getIsTakingPhoto()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fadeView(takePicTip, R.anim.anim_takepic_tip, false);
                }
            });

            startWaitAnimation();
            u.takePhoto();
        }
    }

    /**
     * Photo processing runs on this cached pool so that decoding and saving stay off the UI
     * thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Incremented for each photo handled by a(byte[]) and set back to 0 when the editor opens.
     */
    private int savedCount = 0;
    private Uri outputUri;
    private int screenWidth;
    private int screenHeight;
    private ImageView waitPhotoView;

    /**
     * The UI part is posted to the UI thread: the blinking wait view stops, the fill light hides
     * and a touch-blocking overlay appears. The bytes are then processed on the executor.
     */
    @Override
    public void a(final byte[] data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopWaitAnimation();
                fillLightView.setVisibility(View.INVISIBLE);
                noTouchContainer.setVisibility(View.VISIBLE);
            }
        });

        savedCount++;
        // Message 2 makes countdownHandler drop the finished countdown, clear countdownRunning and
        // show the switch camera button again.
        countdownHandler.sendEmptyMessage(2);

        // The no-touch overlay (shown above) blocks input until the editor is opened.
        // openEditorWithUri hides it again.
        u.stopPreview();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Both decode bounds and the later downscale use this one limit.
                int maxOutputSize = FilterConfigUtils.getMaxImageSize(1);

                Bitmap origin = BitmapDecoder.decode(data, data, maxOutputSize, maxOutputSize);
                Log.v(logTag, "realImage:" + origin.getWidth() + " ," + origin.getHeight() + " maxSize:" + maxOutputSize);
                Matrix matrix = new Matrix();
                // Rotates by the angle CameraRotationHelper gives for the current facing. For the
                // front camera it also mirrors horizontally, so the saved photo matches the
                // mirrored preview.
                matrix.postRotate(CameraRotationHelper.getRotation(u.isFrontFacing()));
                if (u.isFrontFacing()) {
                    matrix.postScale(-1.0f, 1.0f);
                }
                Bitmap result = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);

                int outputWidth = result.getWidth();
                int outputHeight = result.getHeight();
                // The longer side is capped and the other side follows the ratio. With a 2048
                // limit, a 3000 by 4000 result has ratio 0.75, so the height becomes 2048 and the
                // width 0.75 * 2048 = 1536.
                if (Math.max(result.getWidth(), result.getHeight()) > maxOutputSize) {
                    float ratio = (float) result.getWidth() / (float) result.getHeight();
                    if (ratio > 1) {
                        if (outputWidth > maxOutputSize) {
                            outputWidth = maxOutputSize;
                        }
                        outputHeight = (int) (outputWidth / ratio);
                    } else {
                        if (outputHeight > maxOutputSize) {
                            outputHeight = maxOutputSize;
                        }
                        outputWidth = (int) (ratio * outputHeight);
                    }
                }

                // Each odd dimension is cut by one pixel, so 1537 becomes 1536. Both sides come
                // out even.
                if (outputWidth % 2 != 0 || outputHeight % 2 != 0) {
                    if (outputWidth % 2 != 0) {
                        outputWidth--;
                    }
                    if (outputHeight % 2 != 0) {
                        outputHeight--;
                    }
                }

                Bitmap outputReselut = Bitmap.createScaledBitmap(result, outputWidth, outputHeight, true);

                // 1:1 keeps a centred square. For 1536 by 2048, cutY is (2048 - 1536) / 2 = 256
                // and the crop is 1536 by 1536.
                if (u.getPreviewRatio() == CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one) {
                    int cutX = 0;
                    int cutY = 0;
                    if (outputWidth > outputHeight) {
                        cutX = (outputWidth - outputHeight) / 2;
                        outputWidth = outputHeight;
                    } else {
                        cutY = (outputHeight - outputWidth) / 2;
                        outputHeight = outputWidth;
                    }
                    outputReselut = Bitmap.createBitmap(outputReselut, cutX, cutY, outputWidth, outputHeight);
                } else if (u.getPreviewRatio() == CameraGLSurfaceView.EnumPreviewRatio.Ratio_fullscreen) {
                    int cutX = 0;
                    int cutY = 0;

                    float ratio = screenWidth * 1.0f / screenHeight;
                    float originRatio = outputWidth * 1.0f / outputHeight;
                    if (originRatio >= ratio) {
                        cutX = (int) ((outputWidth - outputHeight * ratio) / 2.0f);
                        outputWidth = (int) (outputHeight * ratio);
                    } else {
                        // taller than the screen: keep the top part
                        outputHeight = (int) (outputWidth / ratio);
                    }
                    outputReselut = Bitmap.createBitmap(outputReselut, cutX, cutY, outputWidth, outputHeight);
                }

                // The result always overwrites the same origin.jpg in the app path, so each
                // capture replaces the previous one.
                String localOri = PathHelper.getPath(InstaCameraApplication.appContext, "origin.jpg");
                ImageCache.getInstance().saveBitmap(outputReselut, localOri, false);


                // The editor must be started on the UI thread. It also hides the touch-blocking
                // overlay shown at the start.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logPhotoTaken();
                        openEditorWithUri(false, null);
                    }
                });
            }
        });
    }

    private void logPhotoTaken() {
        AnalyticsTracker.trackScreen("Camera");
    }

    /**
     * Deletes the files directly inside camera_photo_temp but does not descend into subfolders.
     * Any exception is sent to Crashlytics instead of being thrown.
     */
    private static void clearTempPhotos(Context context) {
        try {
            File file = new File(ImageFileUtil.getAppDirectory() + "/camera_photo_temp");
            if (file.exists() && file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    new File(file, children[i]).delete();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void installLayoutListener() {
        captureBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // The listener stays registered until the preview size is known, so this returns
                // early on every layout before then.
                if (u.getPreviewHeight() == 0 || u.getPreviewWidth() == 0) {
                    return;
                }

                int deviceH = getResources().getDisplayMetrics().heightPixels;
                int deviceW = getResources().getDisplayMetrics().widthPixels;
                // The minimum bar height is the screen width scaled by the 130 : 320 ratio of two
                // dp lengths, roughly 438 px on a 1080 px wide screen.
                int minTakingBarH = (int) ((float) deviceW / DensityUtil.dpToPx(ActivityCameraNew.this, 320) * DensityUtil.dpToPx(ActivityCameraNew.this, 130));
                int takingBarH = minTakingBarH;
                int originDeviceH = deviceH;

                deviceH = deviceH - minTakingBarH;

                int width = u.getPreviewWidth();
                int height = u.getPreviewHeight();

                // True when the space above the minimum bar is proportionally narrower than the
                // rotated preview. For example, with a 1080 by 1920 screen and a 1440 by 1080
                // preview: 1080 / 1482 = 0.73 < 1080 / 1440 = 0.75.
                boolean widthFirst = deviceW / (float) deviceH < height / (float) width;

                if (widthFirst) {
                    // The bar takes all the height left under a full-width preview: 1920 - 1080 *
                    // 1440 / 1080 = 480 px in that example. Otherwise it keeps the minimum.
                    takingBarH = originDeviceH - (int) ((float) deviceW * width / height);
                } else {
                    int newWidth = (int) ((float) deviceH * height / width);
                    takingBarH = minTakingBarH;
                }

                Log.v(logTag, logTag + " takingBarH:" + takingBarH + " MIN takingBarH:" + minTakingBarH);

                FrameLayout.LayoutParams previewContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                previewContainerParams.leftMargin = 0;
                previewContainerParams.height = originDeviceH;
                previewContainerParams.width = deviceW;
                previewContainerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

                previewContainer.setLayoutParams(previewContainerParams);

                // s and t keep the container size so that j() can hand it to u again later.
                t = originDeviceH;
                s = deviceW;
                u.setSurfaceContainerSize(s, t);
                Log.v("DEV----", "ScreenSize:" + deviceW + " ," + originDeviceH);

                FrameLayout.LayoutParams captureBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                captureBarParams.leftMargin = 0;
                captureBarParams.bottomMargin = 0;
                captureBarParams.height = takingBarH;
                captureBarParams.width = deviceW;
                captureBarParams.gravity = Gravity.BOTTOM;

                captureBar.setLayoutParams(captureBarParams);

                FrameLayout.LayoutParams bottomBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                bottomBarParams.bottomMargin = 0;
                bottomBarParams.height = takingBarH;
                bottomBarParams.width = deviceW;
                bottomBarParams.gravity = Gravity.BOTTOM;

                bottomActionBar.setLayoutParams(bottomBarParams);

                FrameLayout.LayoutParams filterParams = (FrameLayout.LayoutParams) filterContainer.getLayoutParams();
                filterParams.leftMargin = 0;
                // A negative top margin equal to the panel's height parks the filter panel just
                // above the top edge. toggleFilterPanel slides it down from there.
                filterParams.topMargin = -filterParams.height;
                filterParams.width = deviceW;
                filterParams.gravity = Gravity.TOP;
                filterContainer.setLayoutParams(filterParams);

                FrameLayout.LayoutParams seekBarParams = (FrameLayout.LayoutParams) filterSeekBar.getLayoutParams();
                // The strength bar sits 10 dp above the capture bar, and its label 45 dp above it,
                // so the label clears the bar.
                seekBarParams.bottomMargin = takingBarH + DensityUtil.dpToPx(ActivityCameraNew.this, 10);
                seekBarParams.gravity = Gravity.BOTTOM;
                filterSeekBar.setLayoutParams(seekBarParams);

                FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) filterProgressText.getLayoutParams();
                textParams.bottomMargin = takingBarH + DensityUtil.dpToPx(ActivityCameraNew.this, 45);
                textParams.gravity = Gravity.BOTTOM;
                filterProgressText.setLayoutParams(textParams);

                FrameLayout.LayoutParams recordTipParams = (FrameLayout.LayoutParams) recordTipLayout.getLayoutParams();
                // The hint's bottom margin is measured from the capture button's upper edge,
                // within the bar, plus 10 px.
                int progressTop = takingBarH - (takingBarH - captureButton.getHeight()) / 2;
                recordTipParams.bottomMargin = progressTop + 10;
                recordTipParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                recordTipLayout.requestLayout();

                layoutBottomButtons(deviceW);

                // Sends message 2 to v once the layout is done.
                Message message = v.obtainMessage(2);
                v.sendMessage(message);

                takePicTip.bringToFront();

                // The listener removes itself after its one full pass.
                // removeOnGlobalLayoutListener exists from API 16, and older devices use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= 16) {
                    captureBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    captureBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Spreads five button-width slots across the screen. For a 1080 px screen and 120 px buttons,
     * space = (1080 - 600) / 4 = 120, so the frame and flash buttons sit 240 px in from their
     * edges.
     */
    private void layoutBottomButtons(int deviceW) {
        int buttonWidth = backButton.getWidth();
        int space = (deviceW - buttonWidth * 5) / 4;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameButton.getLayoutParams();
        params.leftMargin = buttonWidth + space;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameButton.requestLayout();

        params = (FrameLayout.LayoutParams) flashView.getLayoutParams();
        params.rightMargin = buttonWidth + space;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        flashView.requestLayout();
    }

    /**
     * When showing, the bar is made visible first so that the fade from 0 to 1 can be seen. When
     * hiding, it fades from 1 to 0 and becomes invisible at the end. Both take 300 ms.
     */
    private void animateFilterSeekBar(final boolean toShow) {
        if (toShow) {
            filterSeekBar.setVisibility(View.VISIBLE);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(filterSeekBar, "alpha", toShow ? 0f : 1f, toShow ? 1f : 0f);
        animator.setDuration(300);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!toShow) {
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
     * Over 300 ms the value runs from 0 to the panel's height. Opening slides the panel down by
     * that much, shrinks the bottom bar by the same amount and scales the capture button from 1 to
     * 0.8. Closing reverses all of it. With a 300 px panel at value 150, the scale is 0.9.
     */
    private void toggleFilterPanel(final boolean shouldOpen) {
        if (!filterAnimating) {

            // Start positions are captured once, so every frame offsets from the same base rather
            // than adding to the last frame's margins.
            final int startTop = filterContainer.getTop();
            final int bottomStartHeight = bottomActionBar.getHeight();
            final int panelHeight = filterContainer.getHeight();

            filterAnimating = true;

            ValueAnimator animator = ValueAnimator.ofInt(0, panelHeight);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();

                    if (shouldOpen) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) filterContainer.getLayoutParams();
                        layoutParams.topMargin = startTop + value;
                        filterContainer.requestLayout();

                        layoutParams = (FrameLayout.LayoutParams) bottomActionBar.getLayoutParams();
                        layoutParams.height = bottomStartHeight - value;
                        layoutParams.gravity = Gravity.BOTTOM;
                        bottomActionBar.requestLayout();

                        float scaleAmount = 1 - 0.2f * value / panelHeight;
                        captureButton.setScaleX(scaleAmount);
                        captureButton.setScaleY(scaleAmount);
                        roundProgress.setScaleX(scaleAmount);
                        roundProgress.setScaleY(scaleAmount);

                        filterSeekBar.setAlpha((float) value / panelHeight);
                    } else {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) filterContainer.getLayoutParams();
                        layoutParams.topMargin = startTop - value;
                        filterContainer.requestLayout();

                        layoutParams = (FrameLayout.LayoutParams) bottomActionBar.getLayoutParams();
                        layoutParams.height = bottomStartHeight + value;
                        layoutParams.gravity = Gravity.BOTTOM;
                        bottomActionBar.requestLayout();

                        float scaleAmount = 0.8f + 0.2f * value / panelHeight;
                        captureButton.setScaleX(scaleAmount);
                        captureButton.setScaleY(scaleAmount);
                        roundProgress.setScaleX(scaleAmount);
                        roundProgress.setScaleY(scaleAmount);

                        filterSeekBar.setAlpha(1 - (float) value / panelHeight);
                        Log.v("DEV", " ---- scale:" + scaleAmount);
                    }
                }
            });
            // Closing hides the panel and the strength bar only at the end and releases the guard
            // then. Opening shows the panel and releases the guard at once.
            if (!shouldOpen) {
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterContainer.setVisibility(View.INVISIBLE);
                        filterSeekBar.setVisibility(View.INVISIBLE);
                        filterAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                filterAnimating = false;
                filterContainer.setVisibility(View.VISIBLE);
            }
            animator.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sessions end with onEndSession in onStop, and a return within 90 seconds continues the
        // same session.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setReportLocation(false);
        FlurryAgent.setContinueSessionMillis(90 * 1000);
        FlurryAgent.logEvent("userActive");
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    /**
     * Sets x to true and removes the processing dialog. It then acts only while a recording or
     * prepare-record state is current. The record timer is cancelled, and an unsuccessful result
     * is handled below.
     */
    @Override
    public void onEncodeDone(boolean successed) {
        Log.v("DEV", "onEncodeFinished");
        x = true;

        dismissProcessingDialog();
        if (u != null) {
            CameraGLSurfaceView.EnumCameraCaptureState state = u.getCaptureState();
            if (state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD
                    || state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD) {
                cancelRecordTimer();

                if (!successed) {
                    // The clip is deleted, and the media scanner told, when it was too short,
                    // captureMode is 0 or the screen had left the foreground. In any other case,
                    // the player opens.
                    if (recordTooShort || captureMode == 0 || !cameraActive) {
                        x = true;
                        deleteRecursively(new File(videoPath));
                        ImageFileUtil.notifyMediaScanner(videoPath, this);
                    } else {
                        openVideoPlayer(videoPath);
                    }
                }
            }
        }
    }

    @Override
    public void onCameraReady() {

    }

    /**
     * Directories are emptied depth-first before being deleted. A path that does not exist is left
     * alone.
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
     * Stops the record timer, shows a "record failed." toast, deletes the video file, tells the
     * media scanner and sets x to true.
     */
    @Override
    protected void c() {
        cancelRecordTimer();

        Toast.makeText(getApplicationContext(), "record failed.", Toast.LENGTH_SHORT).show();
        deleteRecursively(new File(videoPath));
        ImageFileUtil.notifyMediaScanner(videoPath, this);
        x = true;
    }

    /**
     * When toFilterPanel is false the photo comes from this camera: a Filter_Cam_Selected event is
     * logged and EXTRA_FROM_CAMERA is true. A gallery pick passes true, which adds the image Uri
     * instead. The filter, its strength and the sensed orientation go along in both cases.
     */
    private void openEditorWithUri(boolean toFilterPanel, Uri uri) {
        try {
            if (!toFilterPanel) {
                logFilterEvent(false, currentFilterName);
            }
            Intent intent = new Intent(this, HKProEditAdjustActivity.class);
            intent.putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_ID, selectedInfoId);
            intent.putExtra(HKProEditAdjustActivity.EXTRA_SELECTED_FILTER_LEVEL, filterLevel);
            intent.putExtra("ori", orientation);
            if (uri != null) {
                intent.putExtra(HKProEditAdjustActivity.EXTRA_IMAGE_URI, uri.toString());
            }
            intent.putExtra(HKProEditAdjustActivity.EXTRA_FROM_CAMERA, !toFilterPanel);
            startActivity(intent);
            ActivityCameraNew.this.overridePendingTransition(R.anim.fade_in, 0);
            System.gc();
            // Resets the photo counter and removes the touch-blocking overlay shown when the photo
            // arrived. Exceptions are logged, not rethrown.
            savedCount = 0;
            noTouchContainer.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    /**
     * Passes the file path to the player. Preview height is passed under "video_width" and preview
     * width under "video_height". captureMode then returns to 0.
     */
    public void openVideoPlayer(String filepath) {
        Intent intent = new Intent(this, ActivityMediaPlayerTest.class);
        Bundle bundle = new Bundle();
        bundle.putString("movie_name", filepath);
        bundle.putInt("video_width", u.getPreviewHeight());
        bundle.putInt("video_height", u.getPreviewWidth());
        intent.putExtras(bundle);
        startActivity(intent);
        captureMode = 0;
    }

    /**
     * Does nothing until u has a camera. Failures are sent to Crashlytics, so a preview that
     * cannot restart does not crash the screen.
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
     * Over 300 ms the name scales from 1 to 1.2 while fading in. A second 300 ms animation fades
     * it out and hides it. Any running animation is cleared first.
     */
    private void showFilterName(final String filterName) {
        filterText.clearAnimation();
        filterText.setText(filterName);
        final ObjectAnimator objectAnimator = new ObjectAnimator();
        ObjectAnimator objectAnimator1 = objectAnimator.ofFloat(filterText, "anim", new float[]{0, 1}).setDuration(300);
        objectAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                filterText.setScaleX(1 + value * 0.2f);
                filterText.setScaleY(1 + value * 0.2f);
                filterText.setAlpha(value);
            }
        });
        objectAnimator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                final ObjectAnimator fadeOutAnim = new ObjectAnimator();
                ObjectAnimator alpha = fadeOutAnim.ofFloat(filterText, "alpha", new float[]{1, 0}).setDuration(300);
                alpha.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterText.setVisibility(View.INVISIBLE);
                    }
                });
                alpha.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                filterText.setVisibility(View.VISIBLE);
            }
        });
        objectAnimator1.start();
    }

    /**
     * Fades the digit and the ring in over one second and out over another. Alpha frames are
     * applied only while progressVisible is true, and both views return to full alpha when hidden.
     */
    private void showProgressText(String text) {

        progressText.clearAnimation();
        circleProgress.clearAnimation();

        progressText.setText(text);
        ValueAnimator progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.setDuration(1000);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (progressVisible) {
                    float value = (float) animation.getAnimatedValue();
                    circleProgress.setAlpha(value);
                    progressText.setAlpha(value);
                }
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressText.setVisibility(View.VISIBLE);
                circleProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ValueAnimator progressAnimator = ValueAnimator.ofFloat(1, 0);
                progressAnimator.setDuration(1000);
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (progressVisible) {
                            float value = (float) animation.getAnimatedValue();
                            circleProgress.setAlpha(value);
                            progressText.setAlpha(value);
                        }
                    }
                });
                progressAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (progressVisible) {
                            circleProgress.setVisibility(View.INVISIBLE);
                        }
                        progressText.setVisibility(View.INVISIBLE);
                        circleProgress.setAlpha(1f);
                        progressText.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (progressVisible) {
                            circleProgress.setVisibility(View.INVISIBLE);
                        }
                        progressText.setVisibility(View.INVISIBLE);
                        circleProgress.setAlpha(1f);
                        progressText.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                progressAnimator.start();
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
        progressAnimator.start();
        // Set after start(). The first update frame comes later, so the fade sees true unless
        // setProgressVisible(true) resets it in between.
        progressVisible = true;
    }

    /**
     * Non-null only between startCountdown and the handler messages that clear it.
     * handleCaptureClick uses null to decide between starting and pausing or resuming.
     */
    private CountdownController countdown = null;

    private void startCountdown() {
        // The controller receives the current delay and countdownHandler. When it finishes,
        // onTimeStateChanged runs.
        countdown = new CountdownController(this, timeState, countdownHandler, new CountdownController.Listener() {
            @Override
            public void onCountdownFinished() {
                onTimeStateChanged();
            }
        });
        countdown.start();
    }

    /**
     * Dialog id 1 is shown when a normal-length recording stops and removed in onEncodeDone.
     */
    private void showProcessingDialog() {
        showDialog(1);
    }

    private void dismissProcessingDialog() {
        removeDialog(1);
    }

    /**
     * Converts radians to rounded degrees, shifts the history left and averages the newest
     * averageWindow values. With the window of 1, the loop does not run, so 0.5236 rad simply
     * gives 30.
     */
    private float smoothAngle(float value, float[] history) {
        float rounded = (float) Math.round(Math.toDegrees(value));
        float result = 0;
        for (int i = 1; i < averageWindow; i++) {
            history[i - 1] = history[i];
            result += history[i];
        }
        history[averageWindow - 1] = rounded;
        result += rounded;
        result /= averageWindow;
        return result;
    }

    /**
     * While already in a landscape state with roll within ±30°, the pitch sign alone picks left or
     * right. Otherwise, a pitch of at least 30° picks landscape by sign, and a smaller pitch picks
     * upside down for positive roll and portrait for the rest. Pitch 10 with roll 100 gives upside
     * down.
     */
    private int computeOrientation() {
        int result = orientationLeft;
        if ((orientation == orientationRight || orientation == orientationLeft) && averageRoll > -30f && averageRoll < 30f) {
            if (averagePitch > 0) {
                result = orientationLeft;
            } else {
                result = orientationRight;
            }
        } else {
            if (Math.abs(averagePitch) >= 30f) {
                if (averagePitch > 0) {
                    result = orientationLeft;
                } else {
                    result = orientationRight;
                }
            } else {
                if (averageRoll > 0) {
                    result = orientationUpsideDown;
                } else {
                    result = orientationPortrait;
                }
            }
        }
        return result;
    }

    /**
     * Each unregister is guarded, so calling this before registerSensors, or with a sensor the
     * device lacks, does nothing.
     */
    private void unregisterSensors() {
        if (gyroListener != null && gyroSensor != null) {
            sensorManager.unregisterListener(gyroListener, gyroSensor);
        }
        if (motionListener != null && accelerometer != null) {
            sensorManager.unregisterListener(motionListener, accelerometer);
        }
        if (motionListener != null && magnetometer != null) {
            sensorManager.unregisterListener(motionListener, magnetometer);
        }
    }

    private void registerSensors() {
        // A new listener is built on each resume and registered only for the sensors present.
        // unregisterSensors in onPause removes it.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensorManager != null) {
            motionListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // The event's value arrays are stored as given, not copied.
                        accelValues = event.values;
                    }
                    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        magnetValues = event.values;
                    }
                    if (accelValues != null && magnetValues != null) {
                        // Orientation is computed only when getRotationMatrix succeeds. Index 1 of
                        // the result is pitch and index 2 is roll, both in radians.
                        boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magnetValues);
                        if (success) {
                            SensorManager.getOrientation(rotationMatrix, orientationAngles);
                            averagePitch = smoothAngle(orientationAngles[1], pitchHistory);
                            averageRoll = smoothAngle(orientationAngles[2], rollHistory);
                            orientation = computeOrientation();
                            Log.e(logTag, "averagePitch=" + averagePitch + ", averageRoll" + averageRoll + ", orientation = " + orientation);
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    Log.e(logTag, "accuracy = " + accuracy);
                }
            };

            if (accelerometer != null) {
                sensorManager.registerListener(motionListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(motionListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * The idle look is set first, then the state adjusts it. Recording hides every control but the
     * capture button and shows the progress ring. Prepare-record shows them all again, and other
     * states keep only the reset.
     */
    private void updateControlsForState(CameraGLSurfaceView.EnumCameraCaptureState state) {
        captureButton.setBackgroundResource(R.drawable.btn_cam);
        roundProgress.setVisibility(View.INVISIBLE);

        switch (state) {
            case STATE_PREPARE_CONTINOUS_RECORD:
                captureButton.setBackgroundResource(R.drawable.btn_cam);
                roundProgress.setVisibility(View.INVISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                galleryButton.setVisibility(View.VISIBLE);
                frameButton.setVisibility(View.VISIBLE);
                delayView.setVisibility(View.VISIBLE);
                flashView.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                break;
            case STATE_CONTINOUS_RECORD:
                roundProgress.setVisibility(View.VISIBLE);
                captureButton.setBackgroundResource(R.drawable.bg_recording_btn);
                filterButton.setVisibility(View.INVISIBLE);
                galleryButton.setVisibility(View.INVISIBLE);
                frameButton.setVisibility(View.INVISIBLE);
                delayView.setVisibility(View.INVISIBLE);
                flashView.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Request code 245 brings the result back to onRequestPermissionsResult, which resumes the
     * preview when camera access is granted.
     */
    public void requestCameraPermissions() {
        PermissionHelper.requestPermissions(this, 245, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * The one second delay lets the screen finish starting before the probe thread opens the
     * microphone.
     */
    private void scheduleAudioCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkMicrophone(audioTestHandler);
            }
        }, 1000);
    }

    /**
     * Runs on a new thread and always returns true at once. The answer reaches AudioTestHandler as
     * MICROPHONE_AVAILABILITY with a Boolean.
     */
    private boolean checkMicrophone(final AudioTestHandler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecord audioRecord = null;

                for (int audioSource : AUDIO_SOURCES) {
                    try {
                        // 44100 Hz mono 16-bit PCM with a 25600 byte buffer. A constructor that
                        // throws or leaves the record uninitialized moves the loop on to the next
                        // source.
                        audioRecord = new AudioRecord(audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 25600);
                        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                            audioRecord.release();
                            audioRecord = null;
                        }
                    } catch (Exception ignored) {
                        audioRecord = null;
                    }
                    if (audioRecord != null) break;
                }

                // If no source opened, false is reported.
                if (audioRecord == null && handler != null) {
                    handler.sendMessage(handler.obtainMessage(AudioTestHandler.MICROPHONE_AVAILABILITY, false));
                } else {
                    boolean readingError = false;
                    int bufferSize = 1024;
                    try {
                        ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);

                        try {
                            audioRecord.startRecording();
                        } catch (Exception e) {
                            readingError = true;
                        }

                        if (!readingError) {
                            try {
                                buffer.clear();
                                // The probe reads 1024 bytes once, and a negative return from read
                                // counts as failure. The record is stopped in the finally block
                                // whether or not the read succeeds.
                                readingError = audioRecord.read(buffer, bufferSize) < 0;
                            } catch (Exception e) {
                                readingError = true;
                            } finally {
                                buffer.clear();
                                audioRecord.stop();
                            }
                        }

                        audioRecord.release();

                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(AudioTestHandler.MICROPHONE_AVAILABILITY, !readingError));
                        }
                    } catch (Exception initError) {
                        audioRecord.release();
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(AudioTestHandler.MICROPHONE_AVAILABILITY, false));
                        }
                    }
                }
            }
        });
        thread.start();
        return true;
    }

    /**
     * Created with the activity, so its messages run on the looper of the thread that built the
     * activity. The result flag is written there, not on the probe thread.
     */
    public class AudioTestHandler extends Handler {
        public static final int MICROPHONE_AVAILABILITY = 3;

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MICROPHONE_AVAILABILITY:
                    audioAvailable = (Boolean) message.obj;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 245: {
                // Under code 245 the preview resumes for each granted CAMERA entry. Code 246 calls
                // startRecording without looking at grantResults.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        resumeCameraPreview();
                    }
                }
                break;
            }
            case 246:
                startRecording();
                break;
        }
    }

    /**
     * Runs on the Timer thread and posts to recordProgressHandler for all view work. With the 100
     * ms period, recordSeconds passes 600 after about 60 s, and message 2 then stops the
     * recording.
     */
    class RecordTimerTask extends TimerTask {
        public void run() {
            recordSeconds++;
            recordProgressHandler.sendEmptyMessage(1);
            if (recordSeconds > 600) {
                recordSeconds = 0;
                recordProgressHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Counts timer ticks, not seconds. cancelRecordTimer puts it back to 0.
     */
    private int recordSeconds = 0;
    private Timer recordTimer;
    private RecordTimerTask recordTimerTask;

    private long recordStartTime = 0;
    /**
     * Set when a recording stopped under 500 ms, so that onEncodeDone deletes the file.
     */
    private boolean recordTooShort = false;


    /**
     * Each message code has its own action. 0 clears the countdown, marks it running and hides the
     * ring. 1 steps the ring, wrapping to 0 at its maximum, and hides the switch button. 2 clears
     * the countdown and marks it stopped. 3 restarts a running countdown and, having no break,
     * also does what 4 does: show the switch button.
     */
    public class CountdownHandler extends Handler {
        public boolean countdownRunning = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    countdown = null;
                    countdownRunning = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgressVisible(false);
                            switchCameraView.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case 1:
                    int currentProgress = circleProgress.getProgress();
                    circleProgress.setProgress(++currentProgress);
                    if (currentProgress == circleProgress.getMaxProgress()) {
                        circleProgress.setProgress(0);
                    }
                    switchCameraView.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    countdown = null;
                    countdownRunning = false;
                    switchCameraView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    if (countdownRunning) {
                        startCountdown();
                    }
                case 4:
                    switchCameraView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Progress is a percentage of 60 seconds taken from the wall clock rather than from ticks.
     * After 30 s it is 30000 * 100 / 60000 = 50.
     */
    private void updateRecordProgress() {
        long time = System.currentTimeMillis() - recordStartTime;
        float mills = time * 100f / 60000;
        Log.v("devfilterlog", "progress:" + mills + " recordtime:" + time);
        roundProgress.setProgress(mills);
    }

    private RecordProgressHandler recordProgressHandler;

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

    private String videoPath;

    /**
     * Refuses to start when the microphone probe has failed. Otherwise it picks a new file under
     * the video directory, marks the start time and passes the path to b. The EnumRecordResult
     * returned picks the next step.
     */
    public void startRecording() {
        if (!audioAvailable) {
            RecordErrorHelper.showRecordError(this, null);
        } else {
            captureButton.setBackgroundResource(R.drawable.bg_recording_btn);
            roundProgress.setVisibility(View.VISIBLE);
            videoPath = new File(StorageHelper.getVideoDirectory(InstaCameraApplication.appContext).toString(), newVideoFileName()).toString();
            recordStartTime = System.currentTimeMillis();
            recordTooShort = false;
            CameraCaptureActivity.EnumRecordResult recordResult = b(videoPath);
            switch (recordResult) {
                // On success the switch button is hidden, swipes are blocked, the state changes to
                // recording and the 100 ms tick timer starts at once.
                case RESULT_SUCCESS:
                    if (switchCameraView != null && switchCameraView.getVisibility() == View.VISIBLE) {
                        switchCameraView.setVisibility(View.GONE);
                    }
                    canSwipeFilter = false;
                    u.setCaptureState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD);
                    updateControlsForState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD);
                    recordTimer = new Timer();
                    recordTimerTask = new RecordTimerTask();
                    recordTimer.schedule(recordTimerTask, 0, 100);
                    break;
                case RESULT_FAIL_NOT_PREPARE:
                    // Not prepared moves the state to prepare-record so that a later press can try
                    // again. A denied permission shows a toast.
                    u.setCaptureState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
                    break;
                case RESULT_FAIL_PERMISSION_DENY:
                    Toast.makeText(InstaCameraApplication.appContext, R.string.record_fail_toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void stopRecording() {
        canSwipeFilter = true;
        if (switchCameraView != null) {
            switchCameraView.setVisibility(View.VISIBLE);
        }

        //设置最短录时间，单位毫秒
        final int SHORTEST_RECORD_TIME = 500;
        // Elapsed time since startRecording marked the start. A 300 ms clip falls under the limit
        // and is flagged as too short.
        long recordTime = System.currentTimeMillis() - recordStartTime;

        if (recordTime < SHORTEST_RECORD_TIME) {
            recordTooShort = true;
            // q() is called in both branches, and both reset the state and the controls. Only a
            // clip of normal length also shows the processing dialog, which is removed in the
            // encode callback.
            q();
            u.setCaptureState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            updateControlsForState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            Toast.makeText(InstaCameraApplication.appContext, R.string.video_too_short, Toast.LENGTH_SHORT).show();
        } else {
            q();
            u.setCaptureState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            updateControlsForState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            showProcessingDialog();
            // Only the normal-length branch tells the media scanner about the new file.
            ImageFileUtil.notifyMediaScanner(videoPath, InstaCameraApplication.appContext);
        }
    }

    /**
     * Either object may already be null, and then its step is skipped. The progress ring is
     * redrawn from recordStartTime afterwards.
     */
    private void cancelRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        recordSeconds = 0;
        updateRecordProgress();
    }

    private static final String formatTimestamp() {
        final GregorianCalendar now = new GregorianCalendar();
        return TIMESTAMP_FORMAT.format(now.getTime());
    }

    /**
     * Names follow the pattern Palette- + date digits + - + time digits + .mp4, at one second
     * resolution.
     */
    private static final String newVideoFileName() {
        return "Palette-" + formatTimestamp() + ".mp4";
    }

    /**
     * Every touch on the preview goes to the gesture detector and is consumed. Touches on other
     * views are consumed but otherwise ignored.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.cameraPreview_surfaceView) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap on the preview closes an open filter panel.
            onPreviewTapped();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Swipes are ignored while recording, and flings missing a start event are dropped.
            if (!canSwipeFilter) {
                return false;
            }
            if (e1 == null || e2 == null) return false;
            final float x1 = e1.getX();
            final float x2 = e2.getX();
            final float y1 = e1.getY();
            final float y2 = e2.getY();

            float offsetX = Math.abs(x2 - x1);
            float offsetY = Math.abs(y2 - y1);

            // Horizontal travel must exceed vertical travel by more than 50 px. A leftward swipe
            // then picks the next filter, and a rightward one picks the previous filter.
            if ((offsetX - offsetY) > 50 && Math.abs(velocityX) > 0) {
                if (x1 - x2 > 50) {
                    filterListView.nextOneSelected(true);
                    Log.v(logTag, "ScreenSliderRight");
                } else if (x2 - x1 > 50) {
                    filterListView.nextOneSelected(false);
                    Log.v(logTag, "ScreenSliderLeft");
                }
            }
            return false;
        }
    };

    private void onPreviewTapped() {
        if (filterContainer.getVisibility() == View.VISIBLE) {
            toggleFilterPanel(false);
        }
    }

    /**
     * The wait image blinks between full alpha and 0.3 every 100 ms until stopWaitAnimation runs.
     */
    private void startWaitAnimation() {
        waitPhotoView.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        waitPhotoView.startAnimation(alphaAnimation);
    }

    private void stopWaitAnimation() {
        waitPhotoView.setVisibility(View.INVISIBLE);
        waitPhotoView.clearAnimation();
    }

    /**
     * Reports the error text and exception, then shows the camera-unavailable hint on the UI
     * thread. A failure while showing the hint is only logged.
     */
    @Override
    public void a(String debugInfo, Exception ex) {
        AnalyticsTracker.trackError(debugInfo);
        Crashlytics.logException(ex);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CamHintDialog.showNoOpenHint(ActivityCameraNew.this);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        });
    }

    @Override
    public void g() {
        // Sets the switch-camera flag on u back to false.
        u.setIsSwitchCamera(false);
    }

    @Override
    public void a(int number) {

    }

    @Override
    public void j() {
        // Hands u the container size stored when the layout listener last ran.
        u.setSurfaceContainerSize(s, t);

        Log.v("DEV----", "surface containerSize:" + s + " , " + t);
    }

    @Override
    public void b(boolean successed) {


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the gallery picker is handled. Missing data shows a toast,
        // and a non-null Uri opens the editor with toFilterPanel set to true.
        if (resultCode == RESULT_OK && requestCode == pickRequestCode) {
            if (data == null) {
                ToastUtils.showToast(this, getResources().getString(R.string.photoPickerNotFoundText1));
            } else {
                ArrayList<Uri> imgs = new ArrayList<Uri>();
                Uri uri = data.getData();
                if (uri != null) {
                    EventLogger.logAction("PickPhoto");
                    openEditorWithUri(true, uri);
                }
            }
        }
    }

    /**
     * Filter_Cam_Click is logged when a filter is picked, Filter_Cam_Selected when a camera photo
     * reaches the editor. Both go to Flurry and to Answers with the filter name, and any exception
     * is only printed.
     */
    private void logFilterEvent(boolean click, String filterName) {
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Filter", filterName);
            FlurryAgent.logEvent(click ? "Filter_Cam_Click" : "Filter_Cam_Selected", map);
            Log.v(logTag, click ? "Filter_Cam_Click" : "Filter_Cam_Selected" + filterName);

            Answers.getInstance().logCustom(new CustomEvent(click ? "Filter_Cam_Click" : "Filter_Cam_Selected")
                    .putCustomAttribute("Filter", filterName));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
