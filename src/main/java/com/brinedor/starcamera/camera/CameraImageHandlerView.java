/*
 * Shows a just-captured result either as an editable collage photo or as a playable video, and
 * routes taps on the bottom bar and the share panel to a HandlerListener supplied by the host. The
 * host calls setTemplateAndBmp for a photo or setVideoView for a video, and each call sets
 * isPlayPhoto. Every later tap checks isPlayPhoto to decide whether to render the collage into a
 * bitmap or to pass on the stored video path. Photos are rendered at 1.5 times their on-screen
 * size, then either saved on a worker thread or handed to the listener for sharing; a video can be
 * shared by path or deleted after confirmation. Border width and corner radius step through four
 * values on repeated taps, and the recent-share target is read from preferences.
 */
package com.brinedor.starcamera.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.starcamera.application.InstaCameraApplication;
import com.brinedor.starcamera.commonview.EnumState;
import com.brinedor.starcamera.commonview.SAutoBgFrameLayout;
import com.neptune.camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.CollageConfigInfo;
import unnamed.DensityUtil;
import unnamed.PrefHelper;
import unnamed.ImageFileUtil;
import unnamed.TemplateRegion;
import unnamed.TemplateData;

import calmedex.sephiroth.android.library.imagezoom.TRoundImageViewLayout;

/**
 *
 * 相机拍照编辑分享界面
 *
 */
public class CameraImageHandlerView extends FrameLayout {
    private String TAG = CameraImageHandlerView.class.getSimpleName();
    /**
     * 编辑模板界面
     */
    TRoundImageViewLayout mTemplateView;

    //底部编辑部分
    SAutoBgFrameLayout mBtnBack;
    SAutoBgFrameLayout mBtnEdge;
    SAutoBgFrameLayout mBtnRadius;
    SAutoBgFrameLayout mBtnShare;
    SAutoBgFrameLayout mBtnRencent;
    SAutoBgFrameLayout mBtnSave;

    /***
     * 三连拍
     */
    FrameLayout mThreeContainer;
    ImageView mBtnThreeResult;

    /**
     * 分享界面Gone
     */
    ImageView mBtnShare1;
    ImageView mBtnShare2;
    ImageView mBtnShare3;
    ImageView mBtnShare4;
    ImageView mBtnShareMore;
    LinearLayout mBtnShareBack;
    FrameLayout mShareContainer;


    /**
     * 视频播放
     */
    public BeautyVideoView mVideoPlayer;
    /**
     * Path of the recorded video, set by setVideoView; the video share callbacks and the delete
     * dialog use it as given, so it stays null in photo mode.
     */
    private String mStrMovieName;

    /**
     * Video 控制器
     */
    private MediaController mediaco;

    /**
     * 保存提示
     */
    FrameLayout mSaveTipView;


    /**
     * 分享回调接口
     */
    public static interface HandlerListener {

        /**
         * The bitmap comes from prepareTempBmp and is null when the template view has not been
         * laid out yet.
         */
        void onShareBitmap(EnumState.ShareState type, Bitmap bitmap);

        /**
         * Only the "more" button uses this, and the uri is null when the temporary file could not
         * be written.
         */
        void onShareUri(EnumState.ShareState type, Uri uri);

        /**
         * 分享结果回调
         *
         * @param bitmap
         */
        void onResultOk(Bitmap bitmap);

        /**
         * @param type
         * @param path
         */
        void onShareVideo(EnumState.ShareState type, String path);

        /**
         * Called by the back button through closeView, and again after a video has been deleted.
         */
        void onClose();

    }

    /**
     * When this is null, every tap routed to shareListener does nothing, and the back button only
     * logs an event.
     */
    private HandlerListener mListener;

    /**
     * 最近一次分享方式
     */
    private EnumState.ShareState mRencentState;

    /**
     * Field initializers, including both click listeners and the first-time flags, run before the
     * constructor body, so init can attach listeners that already exist.
     */
    public CameraImageHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Must be called before any share, save or result tap can reach the host.
     */
    public void setLisenter(HandlerListener listen) {
        mListener = listen;
    }

    public CameraImageHandlerView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout into this frame and wires the buttons: taps that produce output (save,
     * recent, share targets, result) go to shareListener, and taps that only change the layout or
     * panel go to clickLidtener.
     */
    private void init() {
        LayoutInflater mInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_handle_camimage, this, true);

        //模板界面
        mTemplateView = (TRoundImageViewLayout) findViewById(R.id.templateview);

        mBtnBack = (SAutoBgFrameLayout) findViewById(R.id.btn_back);
        mBtnRencent = (SAutoBgFrameLayout) findViewById(R.id.btn_rencent);
        mBtnShare = (SAutoBgFrameLayout) findViewById(R.id.btn_share);
        mBtnSave = (SAutoBgFrameLayout) findViewById(R.id.btn_save);
        mBtnEdge = (SAutoBgFrameLayout) findViewById(R.id.btn_flip);
        mBtnRadius = (SAutoBgFrameLayout) findViewById(R.id.btn_radius);

        mBtnShare1 = (ImageView) findViewById(R.id.camhandle_share_1);
        mBtnShare2 = (ImageView) findViewById(R.id.camhandle_share_2);
        mBtnShare3 = (ImageView) findViewById(R.id.camhandle_share_3);
        mBtnShare4 = (ImageView) findViewById(R.id.camhandle_share_4);
        mBtnShareMore = (ImageView) findViewById(R.id.camhandle_share_more);
        mBtnShareBack = (LinearLayout) findViewById(R.id.camhandle_share_back);

        mShareContainer = (FrameLayout) findViewById(R.id.continue_viewer_frame_bar_share);
        mVideoPlayer = (BeautyVideoView) findViewById(R.id.vvcameracapture);
        mSaveTipView = (FrameLayout) findViewById(R.id.savetip);

        //三连拍控件
        mThreeContainer = (FrameLayout) findViewById(R.id.threecapContainer);
        mBtnThreeResult = (ImageView) findViewById(R.id.btn_result_ok);
        mBtnThreeResult.setOnClickListener(shareListener);

        mBtnShare1.setOnClickListener(shareListener);
        mBtnShare2.setOnClickListener(shareListener);
        mBtnShare3.setOnClickListener(shareListener);
        mBtnShare4.setOnClickListener(shareListener);
        mBtnShareMore.setOnClickListener(shareListener);
        mBtnShareBack.setOnClickListener(clickLidtener);
        mBtnBack.setOnClickListener(clickLidtener);

        mBtnRencent.setOnClickListener(shareListener);
        mBtnSave.setOnClickListener(shareListener);
        mBtnShare.setOnClickListener(clickLidtener);
        mBtnRadius.setOnClickListener(clickLidtener);
        mBtnEdge.setOnClickListener(clickLidtener);

        mVideoPlayer.setVideoViewTouchListener(videoTouchListener);

        // Both cycles start at step 1, so the first border tap gives 3dp and the first corner tap
        // gives 7dp.
        curEdgeState = 1;
        curRadiusState = 1;

        // This runs after the field initializer that set true, so the view ends up with the
        // non-Chinese share targets and INSTAGRAM as the default recent share.
        isSimpleChinese = false;

        // The share panel stays hidden until the share button slides it in.
        mShareContainer.setVisibility(INVISIBLE);
        setRecentBtnDrawable();
        initFlurry();
    }

    /**
     * The two timed events started here are ended only on the first save tap and the first
     * recent-share tap, so they measure how long the user takes to reach those first taps.
     */
    private void initFlurry() {
        FlurryAgent.logEvent("StartShowCameraHandler");
        FlurryAgent.logEvent("Time_SavePhotoClicked", true);
        FlurryAgent.logEvent("Time_RencentShareClicked", true);
    }


    /***
     * 读取最近一次分享方式
     */
    private void setRecentBtnDrawable() {
        // The fallback is used when nothing is stored under RECENT_SHARE_KEY; this class only
        // reads the key and never writes it.
        String defaultShare = isSimpleChinese ? EnumState.ShareState.WECHAT.toString()
                : EnumState.ShareState.INSTAGRAM.toString();
        String strRencent = PrefHelper.getString(PrefHelper.RECENT_SHARE_KEY, defaultShare);
        mRencentState = EnumState.ShareState.toEnum(strRencent);
    }

    boolean isSimpleChinese = true;

    private void setShareItemState() {
    }

    public void closeView() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    /**
     * Handles taps that only change what is on screen: back, border and corner cycling, and
     * opening or closing the share panel.
     */
    private OnClickListener clickLidtener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back: {
                    closeView();
                    FlurryAgent.logEvent("CameraHandler_BackClicked");
                }
                break;
                case R.id.btn_flip: {
                    // With curEdgeState at 1, 2, 3 and 0, the border is 3, 6, 9 and 0dp, and the
                    // modulo brings the state back to 0 after 3.
                    int edge = curEdgeState * DensityUtil.dpToPx(getContext(), 3);
                    mTemplateView.changeViewEdge(edge);

                    curEdgeState++;
                    curEdgeState = curEdgeState % 4;

                    FlurryAgent.logEvent("CameraHandler_BorderClicked");
                }
                break;
                case R.id.btn_radius: {
                    // Corner radius steps through 7, 14, 21 and 0dp in the same four-state cycle
                    // as the border.
                    int radioPixs = curRadiusState * DensityUtil.dpToPx(getContext(), 7);
                    mTemplateView.changeViewCorner(radioPixs);

                    curRadiusState++;
                    curRadiusState = curRadiusState % 4;
                    FlurryAgent.logEvent("CameraHandler_RadiusClicked");

                }
                break;
                case R.id.btn_share: {
                    // Passing true keeps the panel visible when its slide-in animation ends.
                    setAnimation(mShareContainer, R.anim.slider_out_bottom_2,
                            true);
                    if (isPlayPhoto)
                        FlurryAgent.logEvent("CameraHandler_PhotoShareShowClicked");
                    else
                        FlurryAgent.logEvent("CameraHandler_VideoShareShowClicked");
                }
                break;
                case R.id.camhandle_share_back: {
                    // Passing false hides the panel once the slide-out ends, and the recent target
                    // is read again in case the host stored a new one.
                    setAnimation(mShareContainer, R.anim.slide_in_bottom_2, false);
                    FlurryAgent.logEvent("CameraHandler_ShareTabCloseClicked");
                    setRecentBtnDrawable();
                }
                break;
            }
        }
    };

    /**
     * Handles every tap that produces output. All of them are ignored without a listener, and also
     * while a photo save is still running.
     */
    private OnClickListener shareListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                if (isSaving) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.btn_save: {
                        if (isPlayPhoto) {
                            if (isFirstSavePhoto) {
                                isFirstSavePhoto = false;
                                FlurryAgent.endTimedEvent("Time_SavePhotoClicked");
                            }
                            FlurryAgent.logEvent("PhotoHandle_BtnPhotoSave");
                            // Set before the worker thread starts and cleared when it finishes,
                            // also when the photo could not be written (saveBitmap returns null).
                            isSaving = true;

                            saveTipAnim();
                            // The collage is rendered on the UI thread before the worker starts,
                            // so the worker only writes the file.
                            final Bitmap tempBitmap = prepareTempBmp();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    File file = ImageFileUtil.saveBitmap(tempBitmap);
                                    // The media scanner is told about the file only when it was
                                    // written, so the photo shows up in the gallery.
                                    if (file != null) {
                                        ImageFileUtil.notifyMediaScanner(file.getAbsolutePath(), InstaCameraApplication.appContext);
                                    }
                                    isSaving = false;
                                }
                            }).start();
                        } else {
                            FlurryAgent.logEvent("PhotoHandle_BtnVideoDelete");
                            // In video mode the save button acts as delete and first asks for
                            // confirmation.
                            onClickDelMovie();
                        }
                    }
                    break;
                    case R.id.btn_rencent: {
                        if (isPlayPhoto) {
                            if (isFirstRencentShare) {
                                isFirstRencentShare = false;
                                FlurryAgent.endTimedEvent("Time_RencentShareClicked");
                            }

                            final Bitmap bmp = prepareTempBmp();
                            // Shares to the target read from preferences: a rendered bitmap in
                            // photo mode, or the video path otherwise.
                            mListener.onShareBitmap(mRencentState, bmp);
                        } else {
                            mListener.onShareVideo(mRencentState, mStrMovieName);
                        }
                    }
                    break;
                    // 分享界面
                    case R.id.camhandle_share_1: {
                        // With isSimpleChinese false, the four panel buttons map to FACEBOOK,
                        // INSTAGRAM, TWITTER and LINE; with it true, they map to WECHAT, SINA, QQ
                        // and a fourth target that depends on the mode.
                        EnumState.ShareState type = EnumState.ShareState.WECHAT;
                        if (!isSimpleChinese) {
                            type = EnumState.ShareState.FACEBOOK;
                        }
                        if (isPlayPhoto) {
                            FlurryAgent.logEvent("PhotoHandle_BtnPhotoShare_"
                                    + type.toString());
                            final Bitmap bmp = prepareTempBmp();
                            mListener.onShareBitmap(type, bmp);
                        } else {
                            FlurryAgent.logEvent("PhotoHandle_BtnVideoShare_"
                                    + type.toString());
                            mListener.onShareVideo(type, mStrMovieName);
                        }
                    }

                    break;
                    case R.id.camhandle_share_2: {
                        EnumState.ShareState type = EnumState.ShareState.INSTAGRAM;
                        if (isSimpleChinese) {
                            type = EnumState.ShareState.SINA;
                        }
                        if (isPlayPhoto) {
                            FlurryAgent.logEvent("PhotoHandle_BtnPhotoShare_"
                                    + type.toString());
                            final Bitmap bmp = prepareTempBmp();
                            mListener.onShareBitmap(type, bmp);
                        } else {
                            mListener.onShareVideo(type, mStrMovieName);
                            FlurryAgent.logEvent("PhotoHandle_BtnVideoShare_"
                                    + type.toString());
                        }
                    }
                    break;
                    case R.id.camhandle_share_3: {
                        EnumState.ShareState type = EnumState.ShareState.TWITTER;
                        if (isSimpleChinese) {
                            type = EnumState.ShareState.QQ;
                        }
                        if (isPlayPhoto) {

                            FlurryAgent.logEvent("PhotoHandle_BtnPhotoShare_"
                                    + type.toString());
                            final Bitmap bmp = prepareTempBmp();
                            mListener.onShareBitmap(type, bmp);
                        } else {
                            mListener.onShareVideo(type, mStrMovieName);
                            FlurryAgent.logEvent("PhotoHandle_BtnVideoShare_"
                                    + type.toString());
                        }
                    }
                    break;
                    case R.id.camhandle_share_4: {
                        EnumState.ShareState type = EnumState.ShareState.LINE;
                        if (isSimpleChinese) {
                            // This is the only button whose target depends on the mode: MOMENT for
                            // a photo and FACEBOOK for a video, when isSimpleChinese is true.
                            type = isPlayPhoto ? EnumState.ShareState.MOMENT
                                    : EnumState.ShareState.FACEBOOK;
                        }
                        if (isPlayPhoto) {
                            type.toString();
                            FlurryAgent.logEvent("PhotoHandle_BtnPhotoShare_"
                                    + type.toString());
                            final Bitmap bmp = prepareTempBmp();
                            mListener.onShareBitmap(type, bmp);
                        } else {
                            mListener.onShareVideo(type, mStrMovieName);
                            FlurryAgent.logEvent("PhotoHandle_BtnVideoShare_"
                                    + type.toString());
                        }
                    }
                    break;
                    case R.id.camhandle_share_more: {
                        if (isPlayPhoto) {
                            // "More" needs a file uri rather than a bitmap, so the collage is
                            // written to a temporary file first; the uri is null if that fails.
                            Uri imgUri = prepareTempBmpPath();
                            mListener.onShareUri(EnumState.ShareState.MORE, imgUri);
                        } else {
                            mListener.onShareVideo(EnumState.ShareState.MORE, mStrMovieName);
                        }
                    }
                    break;
                    case R.id.btn_result_ok: {
                        // Used in three-shot mode, where the rendered collage is handed to
                        // onResultOk instead of a share target.
                        final Bitmap bmp = prepareTempBmp();
                        mListener.onResultOk(bmp);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Shared by the save button and savePhotoWhenPause, so once either one has run, the other
     * skips its first-time branch.
     */
    private boolean isFirstSavePhoto = true;
    private boolean isFirstRencentShare = true;
    private volatile boolean isSaving = false;

    /***
     * 通过存储图片获取处理图片。
     *
     * @return
     */
    private Uri prepareTempBmpPath() {
        final Bitmap bmp = prepareTempBmp();
        File file = ImageFileUtil.saveTempBitmap(bmp);
        if (file != null) {
            return Uri.fromFile(file);
        }
        return null;
    }

    /**
     * 准备输出图片
     *
     * @return
     */
    private Bitmap prepareTempBmp() {
        // Stays null when the template view is missing or has zero width or height, for example
        // before its first layout pass.
        Bitmap bmp = null;
        //模板图片
        int w = 0;
        int h = 0;

        if (mTemplateView != null && mTemplateView.getWidth() > 0
                && mTemplateView.getHeight() > 0) {
            // A view of 600x800px gives a 900x1200px bitmap; the canvas is scaled by the same
            // factor, so the view draws itself at the larger size.
            w = (int) (mTemplateView.getWidth() * 1.5);
            h = (int) (mTemplateView.getHeight() * 1.5);

            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            //设置Bitmap绘制区域
            android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
            canvas.scale(1.5f, 1.5f);
            // Turns on anti-aliasing and bitmap filtering for everything drawn, so the enlarged
            // edges and scaled photos look smooth.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            //开始绘制
            mTemplateView.draw(canvas);
        }
        return bmp;
    }

    /**
     * Step counters in the range 0 to 3 used by the border and corner buttons; each holds the step
     * to apply on the next tap.
     */
    int curEdgeState;
    int curRadiusState;

    /**
     * Deletes recursively: the children of a directory are removed first, because a directory that
     * is not empty cannot be deleted.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * 再次点击了删除，将录制的视频删除
     */
    private void onClickDelMovie() {
        // Asks before deleting; "no" only closes the dialog and leaves the video in place.
        new AlertDialog.Builder(getContext()).setMessage("delete video")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File f = new File(mStrMovieName);
                        CameraImageHandlerView.this.deleteFile(f);
                        // The media scanner is notified of the removed path so the gallery no
                        // longer lists the video, and then the host is told to close this view.
                        ImageFileUtil.notifyMediaScanner(
                                mStrMovieName, getContext());
                        if (mListener != null) {
                            mListener.onClose();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();

    }

    /**
     * Makes the view visible before the animation starts, so it shows during a slide-in; when
     * hideOnEnd is false, the view is set invisible once the animation ends, and when it is true
     * the view stays visible.
     */
    private void setAnimation(final View view, int res,
                              final boolean hideOnEnd) {
        view.setVisibility(VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(
                InstaCameraApplication.appContext, res);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!hideOnEnd) {
                    view.setVisibility(INVISIBLE);
                }
            }
        });
        view.startAnimation(anim);
    }

    /**
     * True after setTemplateAndBmp and false after setVideoView; the save, share and playback
     * methods branch on it.
     */
    private boolean isPlayPhoto = true;

    /**
     * 使用图片作为展示界面
     */
    private void EnableImageView(boolean isPlayPhoto) {
        // Shows either the collage or the video player. Border and corner buttons are hidden in
        // video mode because they only affect the template view.
        this.isPlayPhoto = isPlayPhoto;

        if (isPlayPhoto) {
            mTemplateView.setVisibility(VISIBLE);
            mVideoPlayer.setVisibility(GONE);

            mBtnEdge.setVisibility(VISIBLE);
            mBtnRadius.setVisibility(VISIBLE);
        } else {
            mVideoPlayer.setVisibility(VISIBLE);
            mTemplateView.setVisibility(GONE);

            mBtnEdge.setVisibility(GONE);
            mBtnRadius.setVisibility(GONE);
        }
        setShareItemState();
    }

    private boolean isThreeCapture = false;

    /**
     * The container holds the result button, whose tap passes the rendered collage to onResultOk.
     */
    public void setIsThreeCapture(boolean isThreeCapture) {
        this.isThreeCapture = isThreeCapture;
        if (this.isThreeCapture) {
            mThreeContainer.setVisibility(VISIBLE);
        } else {
            mThreeContainer.setVisibility(GONE);
        }
    }

    /**
     * 根据模板修改图片界面
     *
     * @param bmpList
     * @param tModel
     */
    public void setTemplateAndBmp(ArrayList<Bitmap> bmpList, TemplateData tModel) {
        EnableImageView(true);

        int width = 0;
        int height = 0;
        // The ratio is width over height, as the two branches below show: the width path sets
        // height to width divided by ratio.
        float ratio = tModel.ratio;

        //最大允许宽度
        float max_width = getResources().getDisplayMetrics().widthPixels - DensityUtil.dpToPx(getContext(), 20);
        //最大允许高度
        float max_height = getResources().getDisplayMetrics().heightPixels - DensityUtil.dpToPx(getContext(), 174);//62+68+44

        // If 20dp and 174dp come to 60px and 522px on a 1080x1920px screen, the box is 1020x1398px
        // (about 0.73); a ratio of 1.0 is wider, giving 1020x1020px, while 0.5 gives 699x1398px.
        if (ratio > max_width / max_height) {
            //按照宽度走
            width = (int) max_width;
            height = (int) (max_width / ratio);
        } else {
            height = (int) max_height;
            width = (int) (ratio * max_height);
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        layoutParams.width = width;
        layoutParams.height = height;
        mTemplateView.setLayoutParams(layoutParams);

        //处理模板
        ArrayList<List<Point>> rdPathList = new ArrayList<List<Point>>();
        ArrayList<List<PointF>> touchableFlagList = new ArrayList<List<PointF>>();
        for (int i = 0; i < tModel.regions.size(); i++) {
            TemplateRegion mTemplateRegion = tModel.regions.get(i);
            List<PointF> points = mTemplateRegion.points;
            List<Point> rdpoints = new ArrayList<Point>();
            for (int j = 0; j < points.size(); j++) {
                // Region points are fractions of the template size, so they are scaled by the
                // final width and height; 0.5,0.25 in a 1020x1020 view becomes 510,255.
                float x = points.get(j).x * width;
                float y = points.get(j).y * height;
                rdpoints.add(new Point((int) x, (int) y));
            }
            rdPathList.add(rdpoints);
            touchableFlagList.add(mTemplateRegion.borderPoints);
        }
        // A single-region template gets no border, while templates with more regions get a 3dp
        // outer and inner border.
        int divHight = tModel.regions.size() == 1 ? 0 : DensityUtil.dpToPx(getContext(), 3);
        CollageConfigInfo mInfo = new CollageConfigInfo(rdPathList, touchableFlagList, bmpList, 2, false, true, 0.0f);
        mInfo.setOuterBorder(divHight);
        mInfo.setInnerBorder(divHight);
        mTemplateView.configByInfo(mInfo);
    }

    public void setVideoView(String outputVideoPath) {
        // Puts the video surface above the other windows so the player can be seen.
        if (mVideoPlayer != null)
            mVideoPlayer.setZOrderOnTop(true);
        mStrMovieName = outputVideoPath;
        EnableImageView(false);

        int screen_w = getResources().getDisplayMetrics().widthPixels;
        int screen_h = getResources().getDisplayMetrics().heightPixels;
        // If 154dp comes to 462px on a 1080x1920px screen, vh is 1458 and 1080/1458 is about 0.74,
        // which is below 3/4, so vh becomes 1440 and the width stays 1080.
        int vh = screen_h - DensityUtil.dpToPx(getContext(), 154) - 0;//62+88+4
        int vw = screen_w;
        int expect_w;
        // The player is always sized to a 3:4 width-to-height box: narrow screens keep the full
        // width, and wider ones keep vh.
        if ((float) vw / vh < 3 / 4d) {
            //视频比例小于
            vh = (int) (screen_w * 4 / 3d);
            expect_w = screen_w;
            int pad_h = screen_h - vh - 0;
        } else {
            // For example, if vh is 1740px on a 1536px-wide screen, the ratio is about 0.88, so
            // the width becomes 1305px.
            expect_w = (int) (vh * 3 / 4d);
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        layoutParams.height = vh;
        layoutParams.width = expect_w;
        mVideoPlayer.setLayoutParams(layoutParams);

        // stopPlayVideo uses this controller, so setVideoView must run before any pause.
        mediaco = new MediaController(getContext());

        if (mStrMovieName != null) {
            try {
                File file = new File(mStrMovieName);
                // A missing file leaves the player without a source, but the layout and mode
                // changes above still apply.
                if (!file.exists()) {
                    return;
                }
                mVideoPlayer.setVideoPath(file.getAbsolutePath());
                mVideoPlayer.setMediaController(mediaco);
                mediaco.setMediaPlayer(mVideoPlayer);
                mVideoPlayer.requestFocus();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

    }

    private BeautyVideoView.VideoTouchListener videoTouchListener = new BeautyVideoView.VideoTouchListener() {
        @Override
        public void onVideoTouch() {
            // Zero is View.VISIBLE, so a touch on the video slides the open share panel away and
            // hides it when done.
            if (mShareContainer.getVisibility() == 0) {
                setAnimation(mShareContainer, R.anim.slide_in_bottom, false);
            }
        }
    };

    /**
     * Does nothing in photo mode, so the host can call it on any resume.
     */
    public void startPlayVideo() {
        if (mVideoPlayer != null && !isPlayPhoto) {
            mVideoPlayer.start();
        }
    }

    public void stopPlayVideo() {
        if (mVideoPlayer != null && !isPlayPhoto) {
            // Pauses through the controller by sending it a media-pause key press instead of
            // calling the player directly.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
            mediaco.dispatchKeyEvent(event);
        }
    }

    /**
     * Shows the save tip for the length of its animation and hides it again when the animation
     * ends.
     */
    private void saveTipAnim() {
        mSaveTipView.setVisibility(VISIBLE);
        Animation saveTipAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.anim_savephoto_tip);
        saveTipAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mSaveTipView.setVisibility(INVISIBLE);
            }
        });
        mSaveTipView.setAnimation(saveTipAnim);
        saveTipAnim.startNow();
    }

    /**
     * Saves the collage once, on the UI thread, if the user never pressed save in photo mode; any
     * exception during rendering or writing is printed and ignored, and the flag is already
     * cleared, so no second attempt is made.
     */
    public void savePhotoWhenPause() {
        if (isFirstSavePhoto && isPlayPhoto) {
            isFirstSavePhoto = false;
            try {
                Bitmap tempBitmap = prepareTempBmp();
                File file = ImageFileUtil.saveBitmap(tempBitmap);
                ImageFileUtil.notifyMediaScanner(file.getAbsolutePath(), InstaCameraApplication.appContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
