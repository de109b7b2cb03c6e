/*
 * Drives selfie video capture over a beauty-filter camera preview: it sizes the preview and its
 * top, bottom and filter bars to the camera's preview size, wires the ratio, flash, filter and
 * record controls, and writes MP4 recordings through a muxer and a video encoder that is attached
 * to the GL renderer. A record tap checks permissions and the result of a delayed background audio
 * probe, then startEncoding builds the muxer and encoder, and a Timer posts one-second ticks to
 * RecordHandler on the UI thread. A second tap stops the muxer, and finishRecording later resets
 * the timer and either deletes the recording or hands its path to the host's RecordCallback. The
 * fields muxer, canStartRecord, skipNextStop, recordTooShort and resumed carry that shared
 * recording state between these steps. The host activity is cast to SelfActivityCameraNew and to
 * RecordCallback, so it is expected to be both.
 */
package com.brinedor.beautyui.secnewui;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.brinedor.beautyui.secnewui.VideoTopContainer.TopBarListener;
import com.brinedor.beautyui.secnewui.filter.CameraFilterItem;
import com.brinedor.beautyui.secnewui.filter.SelfieFilterContainer;
import com.brinedor.beautyui.secnewui.filter.SelfieFilterContainer.FilterChangeListener;
import com.brinedor.starcamera.application.InstaCameraApplication;
import com.brinedor.starcamera.commonview.SAutoBgFrameLayout;
import com.neptune.camera.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.camera.export.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView.EnumCameraCaptureState;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView.EnumPreviewRatio;
import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE;
import jp.co.cyberagent.android.gpuimage.render.export.BaseVideoRender;

import unnamed.RecordErrorHelper;
import unnamed.PrefsHelper;
import unnamed.StorageHelper;
import unnamed.RecordCallback;
import unnamed.CameraFilterManager;
import unnamed.DensityUtil;
import unnamed.PermissionHelper;
import unnamed.ImageFileUtil;
import unnamed.VideoConfig;
import unnamed.MuxerCallbackBinder;
import unnamed.MuxerCallbackBinder.RecorderCallback;
import unnamed.MediaEncoder;
import unnamed.MediaEncoder.MediaEncoderListener;
import unnamed.MediaMuxerWrapper;
import unnamed.MediaMuxerWrapper.MuxerListener;
import unnamed.VideoEncoder;

/**
 * Implements RecorderCallback so that MuxerCallbackBinder can call back into this fragment;
 * onCameraReady is that callback and does no work here.
 */
@SuppressWarnings("deprecation")
public class SelfieVideoFragment extends Fragment implements RecorderCallback {
    /**
     * Shared pattern for recording file names: date, a dash, then a 24-hour time, fixed to the US
     * locale so the digits stay ASCII whatever the device locale is.
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    /**
     * Audio inputs tried in this order by probeAudioInput; the first one whose AudioRecord reaches
     * the initialized state is the one tested.
     */
    private static final int[] AUDIO_SOURCES = new int[] {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    /**
     * Set in onAttach(Context); used for permission checks, for the permission request and for
     * display metrics in the layout pass.
     */
    private Activity hostActivity;
    private BeautyCameraGLSurfaceView cameraView;
    /**
     * Stays null when the activity does not implement RecordCallback, because onAttach only logs
     * the ClassCastException; each use below checks for null.
     */
    private RecordCallback callback = null;

    private ImageButton recordButton;
    private ImageButton scaleButton;
    private View switchCamView;
    private LinearLayout videoLayout;
    private VideoTopContainer topContainer;
    private ImageView focusIndicator;
    private SelfieFilterContainer filterContainer;
    private FrameLayout filterToolContainer;
    private SAutoBgFrameLayout filterBar;
    private FrameLayout previewContainer;
    private TextView timeText;

    /**
     * Preview container size computed by updateLayoutForPreview; kept for the log output there.
     */
    private int surfaceHeight;
    private int surfaceWidth;
    /**
     * Filled by updateScreenSize and used only as the initial preview size passed to
     * applyCaptureState.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Index into the back camera's flash mode list; with the front camera in a photo state it
     * cycles through 0, 1 and 2 instead.
     */
    private int flashIndex = 0;
    private Timer timer;
    /**
     * The live tick task; RecordHandler compares each tick's obj against this reference, and
     * resetRecordTimer sets it to null.
     */
    private DurationTimerTask durationTask;
    private int recordSeconds = 0;
    /**
     * Cleared in onPause; finishRecording treats a recording finished while this is false as
     * interrupted and deletes it.
     */
    boolean resumed = true;
    private RecordHandler recordHandler;
    /**
     * Taken from System.nanoTime, which is monotonic, so the duration check in stopRecording is
     * unaffected by wall-clock changes.
     */
    private long recordStartNanos = 0L;
    private GestureDetector gestureDetector;
    private String filterName = "";
    /**
     * Starts false and is set only by message 3 from the audio probe, which is scheduled one
     * second after setupCamera; a record tap before that result arrives shows the record error.
     */
    private boolean audioAvailable;
    private boolean recordTooShort = false;
    private VideoConfig videoConfig;
    private MuxerListener muxerListener;
    /**
     * Non-null only between a successful startEncoding and releaseMuxer; startEncoding refuses to
     * build a second one while it is set.
     */
    private MediaMuxerWrapper muxer = null;
    private String recordPath;

    /**
     * Cleared when startEncoding creates a muxer and set again by finishRecording or by the
     * not-ready branch, so two recordings cannot be started back to back without a finish in
     * between.
     */
    protected boolean canStartRecord = true;

    /**
     * When set, the next finishRecording only clears it and restores canStartRecord, skipping the
     * timer reset and the delete or hand-off.
     */
    protected boolean skipNextStop = false;

    /**
     * Fields are assigned directly on the new instance; filterName starts as the "origin" string
     * and is replaced by the saved name when updateLayoutForPreview runs.
     */
    public static SelfieVideoFragment newInstance(VideoConfig videoConfig, MuxerListener muxerListener) {
        SelfieVideoFragment selfieVideoFragment = new SelfieVideoFragment();
        selfieVideoFragment.videoConfig = videoConfig;
        selfieVideoFragment.muxerListener = muxerListener;
        selfieVideoFragment.filterName = InstaCameraApplication.appContext.getResources().getString(R.string.origin);
        return selfieVideoFragment;
    }

    /**
     * Casts the activity to RecordCallback; on failure the exception goes to Crashlytics and
     * callback remains null instead of crashing the attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (RecordCallback) activity;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; setClickable(true) keeps touches from passing through to
        // views beneath the fragment.
        View view = inflater.inflate(R.layout.fragment_selfie_video, container, false);
        view.setClickable(true);
        // Order matters: setupListeners and setupCamera both use views found by initViews, and
        // setupCamera creates recordHandler before the audio probe is scheduled.
        initViews(view);
        setupListeners();
        setupCamera();

        return view;
    }

    private void initViews(View view) {
        // Hands the preview view to the host activity, which is cast to SelfActivityCameraNew.
        cameraView = (BeautyCameraGLSurfaceView) view.findViewById(R.id.cameraPreview_surfaceView);
        ((SelfActivityCameraNew) getActivity()).setCameraView(cameraView);

        filterBar = (SAutoBgFrameLayout) view.findViewById(R.id.btn_showfilterbar);
        videoLayout = (LinearLayout) view.findViewById(R.id.selfie_video_layout);
        topContainer = (VideoTopContainer) view.findViewById(R.id.selfie_top_container);
        recordButton = (ImageButton) view.findViewById(R.id.button_continous_record);
        scaleButton = (ImageButton) view.findViewById(R.id.button_change_scale);
        timeText = (TextView) view.findViewById(R.id.tv_movie_time);
        previewContainer = (FrameLayout) view.findViewById(R.id.cameraPreview_afl);
        focusIndicator = (ImageView) view.findViewById(R.id.img_touch_focus);
        switchCamView = view.findViewById(R.id.view_switchcam_use);
        filterContainer = (SelfieFilterContainer) view.findViewById(R.id.video_filter_container);
        filterToolContainer = (FrameLayout) view.findViewById(R.id.filtertoolcontianer);
        filterContainer.setFilterSeekbarIsFromCam(true, false);
        // Shows the ready-to-record controls before any recording exists.
        updateRecordControls(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
        // Layout is computed in a posted runnable, after the views have been measured.
        updateLayoutForPreview();

        // Starts selected so that it agrees with toolVisible, which is initialised to true.
        filterBar.setSelected(true);
        filterBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the selection and shows or hides the filter tools to match,
                // keeping toolVisible in step for the single-tap handler.
                filterBar.setSelected(!filterBar.isSelected());
                if (filterBar.isSelected()) {
                    showFilterTools();
                    toolVisible = true;
                } else {
                    hideFilterTools();
                    toolVisible = false;
                }

            }
        });


    }

    /**
     * True while a show or hide slide runs; flings that would change the filter are ignored during
     * that time.
     */
    private boolean toolAnimating = false;
    private boolean toolVisible = true;
    /**
     * Slides the filter tools down by 84dp over 300 ms, then turns the animated offset into a real
     * layout change and hides the container. For example, with an 84dp size of 252px and a bottom
     * bar 400px high, the margin goes from 400 to 148.
     */
    private void hideFilterTools() {
        // Cancels any slide still running so the new one starts from the current layout position.
        filterToolContainer.clearAnimation();
        int height = DensityUtil.dpToPx(InstaCameraApplication.appContext, 84);
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, height);
        anim.setDuration(300);
        // fillAfter keeps the translated position visible until onAnimationEnd replaces it with
        // the new margin.
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before the margin changes, otherwise the 84dp
                // translation would be applied on top of the lowered margin.
                filterToolContainer.clearAnimation();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) filterToolContainer.getLayoutParams();
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = videoLayout.getHeight() - DensityUtil.dpToPx(InstaCameraApplication.appContext, 84);
                filterToolContainer.setLayoutParams(params);
                toolAnimating = false;
                // INVISIBLE rather than GONE, so the container keeps its size for the next show
                // slide.
                filterToolContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        filterToolContainer.startAnimation(anim);
        toolAnimating = true;
    }
    /**
     * Reverse of hideFilterTools: makes the container visible, slides it up by 84dp, and at the
     * end sets its bottom margin to the bottom bar's height.
     */
    private void showFilterTools() {
        // Made visible before the slide starts so the upward motion can be seen.
        filterToolContainer.setVisibility(View.VISIBLE);
        filterToolContainer.clearAnimation();
        int height = DensityUtil.dpToPx(InstaCameraApplication.appContext, 84);
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -height);
        anim.setDuration(300);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterToolContainer.clearAnimation();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) filterToolContainer.getLayoutParams();
                params.gravity = Gravity.BOTTOM;
                // Sits the tools directly on top of the bottom bar, the same margin
                // updateLayoutForPreview gives them.
                params.bottomMargin = videoLayout.getHeight();
                filterToolContainer.setLayoutParams(params);
                toolAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        filterToolContainer.startAnimation(anim);
        toolAnimating = true;
    }

    /**
     * Uses the deprecated Display size getters; when the fragment has no activity the previous
     * values, zero at first, stay in place.
     */
    private void updateScreenSize() {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    /**
     * Prepares gestures, the message handler, autofocus feedback and the initial capture state,
     * and then queues the audio probe.
     */
    private void setupCamera() {
        gestureDetector = new GestureDetector(InstaCameraApplication.appContext, gestureListener);
        recordHandler = new RecordHandler();
        cameraView.setUseAutoFocus(true);

        // AutoFocusMoveCallback exists only from API 16, so older devices get no continuous-focus
        // indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cameraView.setAutoFocusCallBack(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    if (start) {
                        // In moving mode the indicator is not repositioned; it blinks wherever it
                        // was last placed until focusing stops.
                        showFocusIndicator(0, 0, true);
                    } else {
                        focusIndicator.setVisibility(View.INVISIBLE);
                        focusIndicator.clearAnimation();
                    }
                }
            });
        }

        updateScreenSize();

        // Puts the view into the record-prepare state, which loads the saved preview ratio inside
        // applyCaptureState.
        applyCaptureState(screenWidth, screenHeight, EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);

        scheduleAudioCheck();
    }

    /**
     * Receives selections from the filter strip, applies them to the preview and stores the chosen
     * name for the next layout pass.
     */
    private FilterChangeListener filterListener = new FilterChangeListener() {
        @Override
        public void onFilterChanged(BEAUTYCAM_FILTER_TYPE newFilterType, String name) {
            // The item is looked up by name so that its default level can be applied along with
            // the new filter type.
            CameraFilterItem filterItem = CameraFilterManager.getInstance().findByName(name);
            filterName = name;
            if (cameraView != null) {
                cameraView.setFilterType(newFilterType);
                // Each filter change replaces any level set earlier with the item's own default
                // level.
                cameraView.setFilterLevel(filterItem.filterLevel);
                // Saved only when the preview exists, the same condition under which the filter is
                // applied.
                PrefsHelper.saveString(PrefsHelper.KEY_FILTER_NAME, InstaCameraApplication.appContext, name);
            }
        }

        @Override
        public void onFilterSelectionDone() {

        }

        @Override
        public void onFilterLevelChanged(float level) {
            if (cameraView != null) {
                // Level changes apply to the preview only and are not stored here.
                cameraView.setFilterLevel(level);
            }
        }
    };

    private void setupListeners() {
        topContainer.setListener(topListener);
        recordButton.setOnClickListener(recordClickListener);
        scaleButton.setOnClickListener(ratioClickListener);
        cameraView.setOnTouchListener(touchListener);
        filterContainer.setListener(filterListener);
    }

    /**
     * Sets the capture state, then the preview ratio, then the preview size. Photo states use no
     * fixed ratio; every other state, recording included, uses the ratio loaded from preferences.
     */
    public void applyCaptureState(int width, int height, EnumCameraCaptureState state) {
        if (cameraView != null) {
            cameraView.setCaptureState(state);
            if (state == EnumCameraCaptureState.STATE_TAKE_PHOTO
                    || state == EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO) {
                cameraView.setPreviewRatio(EnumPreviewRatio.Ratio_none);
                cameraView.initCameraPreviewSize(width, height);
            } else {
                EnumPreviewRatio previewRatio = loadPreviewRatio();
                cameraView.setPreviewRatio(previewRatio);
                cameraView.initCameraPreviewSize(width, height);
            }

        }
    }

    /**
     * Created in setupCamera during onCreateView, so it is bound to the UI thread's looper and can
     * touch the views directly.
     */
    public class RecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 counts a second and refreshes the elapsed-time label; a tick of a task that
            // was reset since is dropped. Message 3 carries the audio probe result as a Boolean in
            // obj. Both are handled on the thread that created the handler.
            switch (msg.what) {
                case 1:
                    // After resetRecordTimer, durationTask is null or a new task, so a tick
                    // already queued from the old task fails this identity check.
                    if (msg.obj != durationTask) {
                        break;
                    }
                    // The task is scheduled with no delay, so the first tick arrives at once and
                    // the label reads 00:01 immediately after the start.
                    recordSeconds++;
                    String durationString = formatDuration(recordSeconds);
                    timeText.setText(durationString);
                    timeText.invalidate();
                    break;
                case 3:
                    // The obj is the Boolean posted by the probe thread.
                    audioAvailable = (Boolean) msg.obj;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the focus marker with a 500 ms fade between opaque and clear that reverses and repeats
     * without end, until hideFocusIndicator or the end of autofocus clears it. x and y are passed
     * to setX and setY as the marker's position in its parent.
     */
    private void showFocusIndicator(float x, float y, boolean movingMode) {
        focusIndicator.setVisibility(View.VISIBLE);

        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        focusIndicator.startAnimation(anim);

        if (!movingMode) {
            focusIndicator.setX(x);
            focusIndicator.setY(y);
        }
    }

    public void hideFocusIndicator() {
        focusIndicator.setVisibility(View.INVISIBLE);
        focusIndicator.clearAnimation();
    }

    /**
     * Null-checked because it can be reached before onCreateView has found the view.
     */
    public void setSwitchCamVisibility(int visibility) {
        if (switchCamView != null)
            switchCamView.setVisibility(visibility);
    }

    /**
     * Re-applies the current flash index, for example after the camera changes.
     */
    public void refreshFlashMode() {
        applyFlashLight(flashIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // resumed is cleared before the muxer is released, so a finishRecording that runs after
        // this deletes the recording as interrupted.
        super.onPause();
        resumed = false;
        if (cameraView != null) {
            cameraView.pauseAll();
        }
        // Stops any recording in progress when the fragment leaves the foreground.
        releaseMuxer();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Flash state is re-applied on each resume; the camera itself restarts only when CAMERA
        // permission is already held.
        applyFlashLight(flashIndex);
        if (PermissionHelper.hasPermissions(hostActivity, new String[] { permission.CAMERA })) {
            resumeCamera();
        }
    }

    @Override
    public void onAttach(Context context) {
        // In the support library this super call also invokes onAttach(Activity) when an activity
        // hosts the fragment, which is where callback gets set.
        super.onAttach(context);
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        } else {
            hostActivity = getActivity();
        }
    }

    /**
     * Restarts the paused preview, resets rotation for the current facing and the photo flag, then
     * redoes the layout from the preview size reported after the restart.
     */
    public void resumeCamera() {
        cameraView.resumeAll();
        cameraView.startPreview();
        cameraView.setRotation(cameraView.isFrontFacing(), false);
        cameraView.setIsTakingPhoto(false);
        updateLayoutForPreview();
    }

    public void handleVolumeKey(int keyCode) {
        // Acts only while recording, and it routes the volume keys to the music stream.
        if (cameraView.getCaptureState() == EnumCameraCaptureState.STATE_CONTINOUS_RECORD && getActivity() != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                default:
                    break;
            }
        }
    }

    /**
     * Toggles between 4:3 and 1:1. Any ratio other than 4:3, including none, switches to 4:3. The
     * video size, preview ratio, button icon and stored preference are updated together.
     */
    private OnClickListener ratioClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("SelfieVideoFragment", "changeSurfaceScaleListener");
            EnumPreviewRatio ratioToSave;
            if (cameraView.getPreviewRatio() == EnumPreviewRatio.Ratio_four2three) {
                ratioToSave = EnumPreviewRatio.Ratio_one2one;
                scaleButton.setBackgroundResource(R.drawable.btn_frame_one2one_white);
                cameraView.updateVideoSize(EnumPreviewRatio.Ratio_one2one);
            } else {
                ratioToSave = EnumPreviewRatio.Ratio_four2three;
                scaleButton.setBackgroundResource(R.drawable.btn_frame_three2four_white);
                cameraView.updateVideoSize(EnumPreviewRatio.Ratio_four2three);

            }
            cameraView.setPreviewRatio(ratioToSave);
            savePreviewRatio(ratioToSave);
        }
    };

    /**
     * Acts as a start/stop toggle. In the ready state it needs camera, audio and storage
     * permission, and without them it asks the host activity to request them. In other capture
     * states a tap does nothing.
     */
    private OnClickListener recordClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("SelfieVideoFragment", "continousRecordListener");
            if (cameraView.getCaptureState() == EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                stopRecording();
            } else if (cameraView.getCaptureState() == EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD) {
                if (PermissionHelper.hasPermissions(hostActivity, new String[] { permission.CAMERA,
                        permission.RECORD_AUDIO, permission.WRITE_EXTERNAL_STORAGE })) {
                    startRecording();
                } else {
                    ((SelfActivityCameraNew) hostActivity).requestPermissions();
                }
            }
        }
    };

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view.getId() == R.id.cameraPreview_surfaceView) {
                gestureDetector.onTouchEvent(motionEvent);
            }
            // Always consumes the event so the gesture detector sees the full down-to-up sequence.
            return true;
        }
    };

    private SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return super.onSingleTapUp(event);
        }

        // Handles a tap that is confirmed as a single tap, not part of a double tap. It hides the
        // filter tools if they are open, and on the back camera without autofocus support it shows
        // the focus marker and asks the host to focus.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            PointF focusPoint = new PointF(event.getX(), event.getY());

            if (toolVisible) {
                filterBar.setSelected(!filterBar.isSelected());
                hideFilterTools();
                toolVisible = false;
            }

            if ((cameraView != null) && !cameraView.isFrontFacing()) {
                if (!cameraView.getSupportAutoFocus()) {
                    // The marker is shifted left by half its height and placed at the tap's raw y.
                    showFocusIndicator(event.getX() - focusIndicator.getHeight() / 2, event.getY(), false);
                    if (callback != null) {
                        callback.onFocusRequested();
                    }
                }
            }
            return true;
        }

        // A horizontal swipe of more than 50px with any nonzero horizontal speed steps the filter.
        // For example, going down at x=300 and up at x=200 gives 100, which is more than 50, so
        // nextOneSelected(true) runs. It returns false so the fling is not reported as consumed.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float veloX, float veloY) {
            if (e1.getX() - e2.getX() > 50 && Math.abs(veloX) > 0) {
                if (!toolAnimating)
                    filterContainer.nextOneSelected(true);
            } else if (e2.getX() - e1.getX() > 50 && Math.abs(veloX) > 0) {
                if (!toolAnimating)
                    filterContainer.nextOneSelected(false);
            }
            return false;
        }
    };

    private TopBarListener topListener = new TopBarListener() {
        @Override
        public void onBackClick() {
            if (callback != null) {
                callback.onBackClicked();
            }
        }

        // With a back camera that has flash modes, it cycles through them: with 3 modes and index
        // 2, the next index is 3 % 3 = 0. With the front camera it cycles through three indices
        // only in photo states, and applyFlashLight then just hides the flash button.
        @Override
        public void onFlashClick() {
            ArrayList<String> flashList = cameraView.getFlashLightList();
            if ((flashList.size() != 0) && !cameraView.isFrontFacing()) {
                flashIndex++;
                flashIndex = flashIndex % cameraView.getFlashLightList().size();
                applyFlashLight(flashIndex);
            } else {
                if (cameraView.getCaptureState() == EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO
                        || cameraView.getCaptureState() == EnumCameraCaptureState.STATE_TAKE_PHOTO) {
                    if (cameraView.isFrontFacing()) {
                        flashIndex++;
                        flashIndex = flashIndex % 3;
                        applyFlashLight(flashIndex);
                    }
                }
            }
        }

        // Shows the switch-camera view and clears the focus marker, then lets the host react.
        // While a muxer exists, its reported visibility replaces the VISIBLE set first.
        @Override
        public void onSwitchCamClick() {
            switchCamView.setVisibility(View.VISIBLE);
            hideFocusIndicator();
            if (callback != null) {
                callback.onPreviewReady();
            }
            if (muxer != null) {
                setSwitchCamVisibility(muxer.getCamVisibility());
            }
        }
    };

    /**
     * Only the video encoder is wired to the renderer: it is attached when prepared and detached
     * with null when stopped. Other encoders are only logged.
     */
    private final MediaEncoderListener encoderListener = new MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            Log.i("SelfieVideoFragment", "onPrepared:encoder=" + encoder);
            if (encoder instanceof VideoEncoder)
                attachEncoder((VideoEncoder) encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            Log.i("SelfieVideoFragment", "onStopped:encoder=" + encoder);
            if (encoder instanceof VideoEncoder)
                attachEncoder(null);
        }
    };

    @Override
    public void onCameraReady() {

    }

    public void onEncoderUpdate() {

    }

    /**
     * startEncoding returns RESULT_FAIL_NOT_PREPARE when a muxer already exists or canStartRecord
     * is false, and RESULT_FAIL_UNKOWN on IOException; startRecording reacts only to success and
     * to RESULT_FAIL_PERMISSION_DENY.
     */
    public enum EnumRecordResult {
        RESULT_SUCCESS,
        RESULT_FAIL_NOT_PREPARE,
        RESULT_FAIL_PERMISSION_DENY,
        RESULT_FAIL_UNKOWN,
    }

    /**
     * Starts a recording only once the audio probe has reported a usable input. On success it
     * switches the view to the recording state and starts the one-second tick timer.
     */
    public void startRecording() {
        if (!audioAvailable) {
            RecordErrorHelper.showRecordError(getActivity(), null);
        } else {
            File saveDir = StorageHelper.getVideoDirectory(InstaCameraApplication.appContext);
            // The path is the app's video directory plus a timestamped name, so two starts within
            // the same second produce the same name.
            recordPath = new File(saveDir.toString(), newRecordFileName()).toString();
            // Taken before encoding starts; stopRecording measures the recording's length from
            // this point.
            recordStartNanos = System.nanoTime();
            // Cleared so that a discard flag from the previous recording does not carry into this
            // one.
            recordTooShort = false;
            EnumRecordResult res = startEncoding(recordPath);
            switch (res) {
                case RESULT_FAIL_PERMISSION_DENY:
                    Toast.makeText(InstaCameraApplication.appContext, R.string.record_fail_toast, Toast.LENGTH_SHORT).show();
                    break;
                case RESULT_SUCCESS:
                    cameraView.setCaptureState(EnumCameraCaptureState.STATE_CONTINOUS_RECORD);
                    updateRecordControls(EnumCameraCaptureState.STATE_CONTINOUS_RECORD);

                    // A new Timer is needed each time, because a cancelled Timer cannot be
                    // scheduled again; resetRecordTimer cancels it.
                    timer = new Timer();
                    durationTask = new DurationTimerTask();
                    timer.schedule(durationTask, 0, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cancels the tick source and zeroes the count. It sets the label, so it must run on the UI
     * thread.
     */
    private void resetRecordTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (durationTask != null) {
            durationTask.cancel();
            durationTask = null;
        }

        recordSeconds = 0;
        timeText.setText("00:00");
    }

    /**
     * Stops the muxer in both branches. A press 0.3 s after the start gives 300,000,000 ns, below
     * the limit, so only the too-short flag and a toast are added. The capture state is then left
     * to finishRecording, which sees the flag, deletes the recording and restores the ready state.
     */
    private void stopRecording() {
        long duration = System.nanoTime() - recordStartNanos;
        // recordings shorter than half a second are discarded
        if (duration < 500000000L) {
            recordTooShort = true;
            releaseMuxer();
            Toast.makeText(InstaCameraApplication.appContext, R.string.video_too_short, Toast.LENGTH_SHORT).show();
        } else {
            releaseMuxer();
            cameraView.setCaptureState(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            updateRecordControls(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            // Tells the media scanner about the finished recording so that it gets indexed.
            ImageFileUtil.notifyMediaScanner(recordPath, InstaCameraApplication.appContext);
        }
    }

    /**
     * Passes itself as the message obj so RecordHandler can tell a tick of the current task from
     * one of a cancelled task.
     */
    class DurationTimerTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer thread, so the count and the label are updated by posting to
            // recordHandler, on the thread where the timer is also reset.
            if (recordHandler != null)
                recordHandler.obtainMessage(1, this).sendToTarget();
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, the UI thread here. The probe starts one
     * second after camera setup.
     */
    private void scheduleAudioCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                probeAudioInput(recordHandler);
            }
        }, 1000);
    }

    // Looks for a working audio source and posts message 3 telling whether audio can be read.
    private boolean probeAudioInput(final RecordHandler handler) {
        // The probe runs on its own thread because creating, starting and reading an AudioRecord
        // can block.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecord ar = null;
                for (int source : AUDIO_SOURCES) {
                    try {
                        // The probe uses 44.1 kHz, mono, 16-bit PCM and a 25600-byte internal
                        // buffer, the same settings for every source.
                        ar = new AudioRecord(source, 44100, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, 25600);
                        // An AudioRecord that failed to initialize is released at once, so the
                        // next source can try the microphone.
                        if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
                            ar.release();
                            ar = null;
                        }
                    } catch (Exception e) {
                        ar = null;
                    }
                    if (ar != null)
                        break;
                }
                // No source could be opened, so false is posted and recording stays blocked.
                if (ar == null) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(3, Boolean.valueOf(false)));
                    }
                } else {
                    boolean isAvailable = true;
                    try {
                        ByteBuffer buf = ByteBuffer.allocateDirect(1024);
                        try {
                            ar.startRecording();
                            try {
                                buf.clear();
                                // A single read of up to 1024 bytes. A negative return is an error
                                // code and marks audio unavailable; zero bytes still counts as
                                // available.
                                int n = ar.read(buf, buf.limit());
                                if (n < 0) {
                                    isAvailable = false;
                                }
                            } catch (Exception e) {
                                isAvailable = false;
                            } finally {
                                buf.clear();
                                // Stopped in finally so the input is stopped even when the read
                                // throws.
                                ar.stop();
                            }
                        } catch (Exception e) {
                            isAvailable = false;
                        }
                    } catch (Exception e) {
                        isAvailable = false;
                    } finally {
                        // Release and the result post happen in finally, so exactly one message 3
                        // follows each probe that opened a source.
                        ar.release();
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(3, Boolean.valueOf(isAvailable)));
                        }
                    }
                }
            }
        });
        thread.start();
        // The return value is fixed; the real result arrives only through message 3.
        return true;
    }

    private static final String formatTimestamp() {
        GregorianCalendar cal = new GregorianCalendar();
        return FILE_DATE_FORMAT.format(cal.getTime());
    }

    /**
     * The name is a fixed prefix, the timestamp and the .mp4 extension.
     */
    private static final String newRecordFileName() {
        return "FOTORUS-" + formatTimestamp() + ".mp4";
    }

    /**
     * canStartRecord is restored first, so every path allows the next recording. With
     * stopPreviewOnly the timer is reset but the recording is neither deleted nor handed on.
     * Outside the two recording states nothing else happens.
     */
    public void finishRecording(boolean stopPreviewOnly) {
        canStartRecord = true;
        if (skipNextStop) {
            skipNextStop = false;
        } else {
            EnumCameraCaptureState state = cameraView.getCaptureState();
            if (state == EnumCameraCaptureState.STATE_CONTINOUS_RECORD
                    || state == EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD) {
                resetRecordTimer();
                if (!stopPreviewOnly) {
                    // too short or interrupted recordings are deleted instead of being handed on
                    if (recordTooShort || !resumed) {
                        deleteRecursively(new File(recordPath));
                        // The scanner is notified after the delete so that the removed path drops
                        // out of the media index.
                        ImageFileUtil.notifyMediaScanner(recordPath, InstaCameraApplication.appContext);
                        cameraView.setCaptureState(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
                        updateRecordControls(EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
                    } else {
                        if (callback != null) {
                            // A completed recording is handed to the host by path.
                            callback.onRecordFinished(recordPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties a directory depth-first before deleting it, and deletes plain files directly; paths
     * that do not exist are ignored.
     */
    public void deleteRecursively(File mFile) {
        if (mFile.exists()) {
            if (mFile.isFile()) {
                mFile.delete();
            } else if (mFile.isDirectory()) {
                File[] files = mFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
            mFile.delete();
        }

    }

    protected EnumRecordResult startEncoding(String mFilePath) {
        EnumRecordResult result = EnumRecordResult.RESULT_FAIL_NOT_PREPARE;
        // Works only when no muxer exists and the previous recording has finished; otherwise it
        // returns the initial RESULT_FAIL_NOT_PREPARE.
        if ((muxer == null) && canStartRecord) {
            try {
                muxer = new MediaMuxerWrapper(mFilePath, muxerListener);

                // Cleared as soon as the muxer exists, before the encoder is built, so a second
                // tap during setup is refused.
                canStartRecord = false;
                new VideoEncoder(muxer, encoderListener, this.cameraView.mVideoHeight, this.cameraView.mVideoWidth, true,
                        muxerListener);

                // Binds the muxer, the encoder listener and this fragment as RecorderCallback.
                new MuxerCallbackBinder(muxer, encoderListener, this);

                // When the muxer is not ready, it is released and dropped before the method returns,
                // and canStartRecord is set again, so a later tap can start a new muxer.
                if (!muxer.isReady()) {
                    muxer.release();
                    muxer = null;
                    canStartRecord = true;
                    return EnumRecordResult.RESULT_FAIL_PERMISSION_DENY;
                }
                // notifyStart follows start, after the readiness check has passed.
                muxer.start();
                muxer.notifyStart();

                result = EnumRecordResult.RESULT_SUCCESS;
            } catch (IOException e) {
                // Any IOException raised while building the muxer or encoder maps to this result.
                result = EnumRecordResult.RESULT_FAIL_UNKOWN;
            }
        }
        return result;
    }

    /**
     * Returns true only when a muxer existed and its stop returned normally. Exceptions are
     * swallowed, and the field is cleared only after stop returns.
     */
    protected boolean releaseMuxer() {
        boolean result = false;
        try {
            if (muxer != null) {
                muxer.stop();
                muxer = null;
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The encoder must take the renderer's EGL context, which is current only on the GL thread, so
     * the work is queued there with queueEvent. Passing null detaches the encoder in the same way.
     */
    public void attachEncoder(final VideoEncoder encoder) {
        final BaseVideoRender render = (BaseVideoRender) cameraView.getRender();
        cameraView.queueEvent(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // Synchronized on the renderer so this swap does not overlap other code that locks
                // the same object.
                synchronized (render) {
                    if (encoder != null) {
                        encoder.setEglContext(EGL14.eglGetCurrentContext(), render.k());
                    }
                    render.X = encoder;
                }
            }
        });
    }

    /**
     * Reads the ratio stored by savePreviewRatio as "none", "11" or "43". A missing or unknown
     * value falls back to 4:3 for Chinese-language devices and to 1:1 otherwise; an empty
     * preference on an English device gives "en", so 1:1.
     */
    public EnumPreviewRatio loadPreviewRatio() {
        SharedPreferences ratioRef = InstaCameraApplication.appContext.getSharedPreferences("PreviewRatio",
                android.content.Context.MODE_PRIVATE);
        String strRatio = ratioRef.getString("ratio", "");
        EnumPreviewRatio ratio;
        if (strRatio.compareTo("none") == 0) {
            ratio = EnumPreviewRatio.Ratio_none;
        } else if (strRatio.compareTo("11") == 0) {
            ratio = EnumPreviewRatio.Ratio_one2one;
        } else if (strRatio.compareTo("43") == 0) {
            ratio = EnumPreviewRatio.Ratio_four2three;
        } else {
            ratio = EnumPreviewRatio.Ratio_four2three;
            String lang = Locale.getDefault().getLanguage();
            if (lang.compareTo("zh") != 0) {
                ratio = EnumPreviewRatio.Ratio_one2one;
            }
        }
        return ratio;
    }

    /**
     * commit writes synchronously. An unmatched ratio stores an empty string, which
     * loadPreviewRatio treats as unset.
     */
    public void savePreviewRatio(EnumPreviewRatio previewRatio) {
        SharedPreferences ratioRef = InstaCameraApplication.appContext.getSharedPreferences("PreviewRatio",
                android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = ratioRef.edit();
        String strRatio = "";
        switch (previewRatio) {
            case Ratio_none: {
                strRatio = "none";
            }
                break;
            case Ratio_four2three: {
                strRatio = "43";
            }
                break;
            case Ratio_one2one: {
                strRatio = "11";
            }
                break;
            default:
                break;
        }
        edit.putString("ratio", strRatio);
        edit.commit();
    }

    /**
     * The front camera hides the flash button. On the back camera an index inside the list sets
     * the matching icon and camera mode, with torch sharing the "on" icon. Modes other than auto,
     * off, on and torch, or an index past the end, change nothing.
     */
    public void applyFlashLight(int flashType) {
        ArrayList<String> flashList = cameraView.getFlashLightList();
        if (cameraView.isFrontFacing()) {
            topContainer.setFlashState(View.GONE, R.drawable.btn_flashoff);
        } else if (!cameraView.isFrontFacing() && flashType < flashList.size()) {
            if (flashList.get(flashType).equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flashauto);
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_AUTO);
            }
            if (flashList.get(flashType).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flashoff);
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_OFF);
            }
            if (flashList.get(flashType).equals(Camera.Parameters.FLASH_MODE_ON)) {
                topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flashon);
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_ON);
            }
            if (flashList.get(flashType).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flashon);
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
    }

    /**
     * The ratio icon always follows the current preview ratio. The ready state shows the record
     * icon and the ratio button and hides the timer, and recording does the reverse; other states
     * change only the icon.
     */
    private void updateRecordControls(EnumCameraCaptureState captureState) {
        if (cameraView.getPreviewRatio() == EnumPreviewRatio.Ratio_four2three) {
            scaleButton.setBackgroundResource(R.drawable.btn_frame_three2four_white);
        } else {
            scaleButton.setBackgroundResource(R.drawable.btn_frame_one2one_white);
        }

        switch (captureState) {
            case STATE_PREPARE_CONTINOUS_RECORD:
                recordButton.setBackgroundResource(R.drawable.btn_record);
                scaleButton.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                break;
            case STATE_CONTINOUS_RECORD:
                scaleButton.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
                recordButton.setBackgroundResource(R.drawable.btn_record_dn);
                break;

            default:
                break;
        }
    }

    // Lays out the preview, top bar, bottom bar and filter tools to fit the camera preview size,
    // then restores the saved filter.
    private void updateLayoutForPreview() {
        videoLayout.post(new Runnable() {

            @Override
            public void run() {
                int dstH = hostActivity.getResources().getDisplayMetrics().heightPixels;
                int dstW = hostActivity.getResources().getDisplayMetrics().widthPixels;
                // The default bottom bar height is 60dp; it is recomputed only when the preview is
                // fitted to the screen width.
                int takingBarH = DensityUtil.dpToPx(InstaCameraApplication.appContext, 60);
                int fixHeight = DensityUtil.dpToPx(InstaCameraApplication.appContext, 44);
                FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) previewContainer
                        .getLayoutParams();
                FrameLayout.LayoutParams bottomBarParams = (FrameLayout.LayoutParams) videoLayout
                        .getLayoutParams();
                int cameraPreviewWidth = cameraView.getPreviewWidth();
                int cameraPreviewHeight = cameraView.getPreviewHeight();
                // When either preview dimension is still zero, layout is skipped but the saved
                // filter is still restored below.
                if (cameraPreviewWidth != 0) {
                    if (cameraPreviewHeight != 0) {
                        int extra = DensityUtil.dpToPx(InstaCameraApplication.appContext, 45);
                        int height = DensityUtil.dpToPx(InstaCameraApplication.appContext, 60);
                        int srcW = getResources().getDisplayMetrics().widthPixels;
                        int srcH = getResources().getDisplayMetrics().heightPixels;
                        // The space left for the preview is the screen height minus the 45dp top
                        // bar and the 60dp bottom bar.
                        int surfaceH = srcH - height - extra;
                        int surfaceW = srcW;
                        float PreviewRatio = (float) srcW / (float) surfaceH;
                        // Camera preview sizes are landscape, so height over width gives the
                        // portrait width-to-height ratio compared with the free area.
                        float CameraRatio = (float) cameraPreviewHeight / (float) cameraPreviewWidth;
                        // A free area narrower than the camera fills the width and gives the rest
                        // to the bottom bar. On a 1080x1920 screen at density 3 with a 640x480
                        // preview, 1080/1605 is 0.67, which is below 0.75, so surfaceH =
                        // 1080*640/480 = 1440 and the bar gets 1920-1440-132 = 348.
                        if (PreviewRatio < CameraRatio) {
                            surfaceH = (int) (surfaceW * (float) cameraPreviewWidth / cameraPreviewHeight);
                            takingBarH = srcH - surfaceH - fixHeight;
                        } else {
                            // Otherwise the preview fills the height and is centred. A 1280x720
                            // preview on the same screen gives 0.67 > 0.5625, so width =
                            // 1605*720/1280 = 902 and the left margin is (1080-902)/2 = 89.
                            surfaceW = (int) (surfaceH * (float) cameraPreviewHeight / cameraPreviewWidth);
                        }
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.leftMargin = (srcW - surfaceW) / 2;
                        params.topMargin = extra;
                        params.height = surfaceH;
                        params.width = surfaceW;
                        params.gravity = Gravity.TOP;
                        previewContainer.setLayoutParams(params);
                        surfaceWidth = surfaceW;
                        surfaceHeight = surfaceH;

                        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        topBarParams.leftMargin = 0;
                        topBarParams.topMargin = 0;
                        topBarParams.gravity = Gravity.TOP;
                        topBarParams.width = srcW;
                        topBarParams.height = extra;
                        topContainer.setLayoutParams(topBarParams);

                        FrameLayout.LayoutParams bottomParams2 = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        bottomParams2.leftMargin = 0;
                        bottomParams2.bottomMargin = 0;
                        bottomParams2.height = takingBarH;
                        bottomParams2.width = srcW;
                        bottomParams2.gravity = Gravity.BOTTOM;
                        videoLayout.setLayoutParams(bottomParams2);


                        FrameLayout.LayoutParams toolParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        toolParams.leftMargin = 0;
                        toolParams.gravity = Gravity.BOTTOM;
                        toolParams.width = srcW;
                        // The filter tools sit directly above the bottom bar, the same position
                        // showFilterTools gives them.
                        toolParams.bottomMargin = takingBarH;
                        filterToolContainer.setLayoutParams(toolParams);

                        if (callback != null) {
                            callback.onPreviewSizeChanged(surfaceW, surfaceH);
                        }

                        Log.e("SelfieVideoFragment", "srcH=" + srcH + ", srcW=" + srcW);
                        Log.e("SelfieVideoFragment", "mCameraPreviewWidth=" + cameraPreviewWidth
                                + ", mCameraPreviewHeight=" + cameraPreviewHeight);
                        Log.e("SelfieVideoFragment", "mSurfaceContainerWidth=" + surfaceWidth
                                + ", mSurfaceContainerHeight=" + surfaceHeight);

                        Log.e("SelfieVideoFragment", "surfaceH=" + surfaceH + ", takingBarH=" + takingBarH);
                    }
                }
                // Reselects the saved filter name, or "origin" when none was saved.
                filterName = PrefsHelper.getString(PrefsHelper.KEY_FILTER_NAME, InstaCameraApplication.appContext,
                        InstaCameraApplication.appContext.getResources().getString(R.string.origin));
                filterContainer.setFilterSelected(filterName);
                // The filter type and level are restored only when a type has been stored under
                // that key, with a default level of 0.7.
                if (cameraView != null && PrefsHelper.getString("filter_state_filterType", InstaCameraApplication.appContext, null) != null) {
                    cameraView.setFilterType(BEAUTYCAM_FILTER_TYPE.valueOf(PrefsHelper.getString("filter_state_filterType", InstaCameraApplication.appContext, null)));
                    cameraView.setFilterLevel(PrefsHelper.getFloat("filter_state_filterLevel", InstaCameraApplication.appContext, 0.7f));
                    PrefsHelper.saveString(PrefsHelper.KEY_FILTER_NAME, InstaCameraApplication.appContext, filterName);
                }
            }
        });
    }

    /**
     * Formats as MM:SS with a cap of 3599 seconds, so longer recordings show 59:59. For example,
     * 75 gives 1 minute and 15 seconds, which is "01:15".
     */
    private String formatDuration(int seconds) {
        if (seconds > 3599)
            seconds = 3599;

        int minutes = seconds / 60;
        seconds %= 60;

        String minutesString;
        if (minutes < 10) {
            minutesString = String.format("0%d", minutes);
        } else {
            minutesString = String.format("%d", minutes);
        }

        String secondsString;
        if (seconds < 10) {
            secondsString = String.format("0%d", seconds);
        } else {
            secondsString = String.format("%d", seconds);
        }

        return minutesString + ":" + secondsString;
    }

}
