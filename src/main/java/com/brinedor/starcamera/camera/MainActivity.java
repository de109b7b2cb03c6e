/*
 * Runs the home screen. Two buttons open the camera or the gallery picker once runtime permissions
 * are granted, and a two-page image pager turns its swipe position into a background color. A
 * splash view slides away shortly after launch. Each button stores its action in pendingFuncType,
 * then either runs it at once or requests permissions and runs it from onRequestPermissionsResult.
 * A picked gallery image goes on to the editor screen, and each launch counts app opens and
 * reports the installer package once, guarded by a stored flag.
 */
package com.brinedor.starcamera.camera;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.neptune.camera.R;
import com.brinedor.fotoproedit.activity.HKProEditAdjustActivity;
import com.brinedor.starcamera.application.InstaCameraApplication;
import com.brinedor.starcamera.main.FullscreenActivity;
import com.brinedor.starcamera.main.photoselector.SinglePhotoSelectorActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import unnamed.AnalyticsTracker;
import unnamed.DensityUtil;
import unnamed.DeviceUtils;
import unnamed.EventTracker;
import unnamed.PermissionHelper;
import unnamed.PrefsUtils;
import unnamed.ToastUtils;

public class MainActivity extends FullscreenActivity {

    private FrameLayout cameraButton;

    private FrameLayout galleryButton;
    private ViewPager viewPager;

    /**
     * Action to run once permissions allow: OnAviaryBtnClicked_Camera is set by the gallery button
     * and doRecordMovie_Camera by the camera button, as performPendingAction maps them.
     */
    public enum MainFuncType{
        Default,
        OnAviaryBtnClicked_Camera,
        doRecordMovie_Camera,
    }

    private MainFuncType pendingFuncType = MainFuncType.Default;

    /**
     * Preference key set once the installer report has been sent.
     */
    private final String installerFlagKey = "hasPostInstaller";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cameraButton = ( FrameLayout)findViewById(R.id.main_camera);
        galleryButton = ( FrameLayout)findViewById(R.id.main_gallery);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCameraAccess();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestGalleryAccess();
            }
        });

        // setupViewPager fills pageImageIds before it calls startColorAnimation, which sizes its
        // color list from them; the splash overlay is added last so it sits above everything in
        // the content root.
        setupViewPager();

        recordAppOpen();
        reportInstaller();
        showSplashOverlay();

    }

    private void reportInstaller(){
        //google market installer 统计上报
        try {
            // The flag is written only after every report has gone out, so if any step throws, the
            // catch logs it and the report is tried again on the next launch.
            if(!PrefsUtils.getBoolean(installerFlagKey,false)){
                String appPackageName = getPackageName();
                String installerPackageName = getPackageManager().getInstallerPackageName(appPackageName);
                String installerName = installerPackageName;
                // A null installer, as when the app was installed outside a store, is reported
                // with the label "null" and falls under HASNOINSTALLER below.
                if(installerName == null){
                    installerName = "null";
                }
                AnalyticsTracker.logEvent("INSTALLERSOURCE","GOOGLESOURCE", installerName);
                EventTracker.logEvent("INSTALLERSOURCE","GOOGLESOURCE", installerName);
                // The same event goes to the Google Analytics tracker, with the app package placed
                // in the category, as in "<package>_Installer".
                InstaCameraApplication.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory(String.format("%s_Installer", appPackageName)).setAction("GOOGLESOURCE").setLabel(installerName).build());
                Log.d("InstallerLog", "installer packageName:" + installerName);

                if(installerPackageName != null){
                    AnalyticsTracker.logEvent("INSTALLERSOURCE_DEVICE","HASINSTALLER", DeviceUtils.getDeviceModel());
                    EventTracker.logEvent("INSTALLERSOURCE_DEVICE","HASINSTALLER", DeviceUtils.getDeviceModel());
                    InstaCameraApplication.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory(String.format("%s_Installer_Device", appPackageName)).setAction("HASINSTALLER").setLabel(DeviceUtils.getDeviceModel()).build());
                }else{
                    AnalyticsTracker.logEvent("INSTALLERSOURCE_DEVICE","HASNOINSTALLER", DeviceUtils.getDeviceModel());
                    EventTracker.logEvent("INSTALLERSOURCE_DEVICE","HASNOINSTALLER", DeviceUtils.getDeviceModel());
                    InstaCameraApplication.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory(String.format("%s_Installer_Device", appPackageName)).setAction("HASNOINSTALLER").setLabel(DeviceUtils.getDeviceModel()).build());
                }
                PrefsUtils.putBoolean(installerFlagKey, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Serves one full-size image page per resource id. The inflated page itself is the key object,
     * so isViewFromObject is an identity check and destroyItem removes that same view.
     */
    class ImagePagerAdapter extends PagerAdapter{

        int[] imageIds;

        public ImagePagerAdapter(int imgIds[]){
            imageIds = imgIds;
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            // Inflated without a parent, then added to the container below with match-parent
            // params.
            FrameLayout layout = (FrameLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_main_page, null);
            ImageView image = ((ImageView) layout.findViewById(R.id.iv_main_view));
            int mImageId;
            mImageId = imageIds[position];
            image.setImageResource(mImageId);
            container.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            if (object instanceof FrameLayout) {
                container.removeView((FrameLayout) object);
            } else {
                // A key that is not a FrameLayout clears the whole container.
                container.removeAllViews();
            }
        }
    }

    private CirclePageIndicator pageIndicator;

    private ArrayList<Integer> pageImageIds = new ArrayList<>();

    private void setupViewPager(){

        // The ids are also copied into pageImageIds, whose size later sets the number of colors
        // and the divisor that turns scroll position into animation time.
        int resImageIds[] = {R.drawable.gr_main_1 ,R.drawable.gr_main_2};
        for(int i = 0; i< resImageIds.length; i++){
            pageImageIds.add(resImageIds[i]);
        }

        viewPager = ((ViewPager) findViewById(R.id.view_pager));
        ImagePagerAdapter adapter = new ImagePagerAdapter(resImageIds);

        viewPager.setAdapter(adapter);
        viewPager.setPageMargin(200);
        // With a limit equal to the page count, both pages stay alive, so instantiateItem is not
        // repeated on each swipe.
        viewPager.setOffscreenPageLimit(resImageIds.length);
        pageIndicator = (CirclePageIndicator)findViewById(R.id.circle_page_indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(pageChangeListener);

        // Posted to the main thread so the sizing runs after onCreate returns, once the pager has
        // the layout params of its RelativeLayout parent.
        viewPager.post(new Runnable() {
            public void run() {
                // Despite the names, width starts as the screen height and heightPixels is the
                // screen width. Height is the screen height minus 350dp, and width is 8/9 of that,
                // capped at 5/6 of the screen width. Example: 1080x1920 px at 3x density gives
                // height 1920-1050=870 and 870*8/9=773, below the 900 cap, so the pager is
                // 773x870.
                int width = getResources().getDisplayMetrics().heightPixels;
                int heightPixels = getResources().getDisplayMetrics().widthPixels;
                int height = width - DensityUtil.dpToPx(MainActivity.this,350);

                int newWidth = height * 8 / 9; // width : height = 8: 9

                if(newWidth> ((heightPixels * 5.0f) / 6)){//原8:9 比例太长，做屏幕长宽的最大值相应调整
                    width = (int) ((heightPixels * 5.0f) / 6);
                }else{
                    width = newWidth;
                }

                ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
                params.width = width;
                params.height = height;
                viewPager.requestLayout();
            }
        });

        startColorAnimation();

    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {


            // Maps scroll position onto the 3000 ms color animation. With two pages, pages is 1,
            // so page 0 at offset 0.5 gives (0+0.5)/1*3000 = 1500 ms, halfway between the two
            // colors. A single page skips the seek, since pages would be 0.
            int pages = pageImageIds.size() - 1;
            if(pages > 0){
                int time =  (int) (((arg0 + arg1)/pages ) *3000);
                if(colorAnimator != null){
                    colorAnimator.setCurrentPlayTime(time);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private ValueAnimator colorAnimator;

    private void startColorAnimation( ) {

        try {

            // One color per page; entry i is read for each page i, so this array needs at least as
            // many entries as pageImageIds.
            String bgColors[] =  {"#FCF7F7", "#FCFBF7",};;
            final FrameLayout content = ((FrameLayout)findViewById(R.id.layout_content));
            if(colorAnimator == null){
                // The single start value only stands until setIntValues below replaces it with the
                // per-page colors; animating "backgroundColor" calls setBackgroundColor on the
                // content frame.
                colorAnimator = ObjectAnimator.ofInt(content, "backgroundColor", new int[]{Color.parseColor("#FFF7DB")});
            }

            int colorCount = pageImageIds.size();
            int setColors[] = new int[colorCount];
            for(int i = 0; i<colorCount; i++){
                if(bgColors != null && bgColors.length>0){
                    String bgColor = bgColors[i];
                    if(bgColor != null){
                        try{
                            setColors[i] = Color.parseColor(bgColor);
                        }catch (Exception e){
                            // Fallback value used when a color string fails to parse.
                            setColors[i] = 0xFCF7F7;
                        }
                    }else{
                        setColors[i] = 0xFCF7F7;
                    }
                }
            }

            if(setColors.length > 0){
                colorAnimator.setIntValues(setColors);
            }
            // ArgbEvaluator blends each color channel, and the linear interpolator keeps play time
            // proportional to scroll position, so 1500 of 3000 ms lands exactly midway between the
            // two page colors.
            colorAnimator.setEvaluator(new ArgbEvaluator());
            colorAnimator.setInterpolator(new LinearInterpolator());
            colorAnimator.setDuration(3000);
            // The animator is not started here; onPageScrolled seeks it with setCurrentPlayTime,
            // and each resulting update repaints the frame.
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(content != null){
                        content.invalidate();
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    private void showSplashOverlay(){

        // Inflated without a parent and added to the activity's content root, so it covers the
        // home layout until its animation ends.
        final View overlay = LayoutInflater.from(this).inflate(R.layout.view_splash, null);

        final ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
        root.addView(overlay);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_left);
        // fillAfter holds the overlay at its slid-out position once the animation finishes, and
        // the 500 ms offset delays the slide after launch.
        animation.setFillAfter(true);
        animation.setStartOffset(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removed only while it is still a child of root, so a repeated end callback or an
                // earlier removal does nothing.
                if (overlay.getParent() == root) {
                    root.removeView(overlay);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        overlay.startAnimation(animation);
    }

    private void requestGalleryAccess(){

        // Set before the permission check so the result callback knows which screen to open.
        pendingFuncType = MainFuncType.OnAviaryBtnClicked_Camera;

        if (PermissionHelper.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            performPendingAction();
        } else {
            // Code 253 is matched in onRequestPermissionsResult, which looks only at the first
            // result because a single permission is asked for.
            PermissionHelper.requestPermissions(this, 253, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        }
    }

    private void requestCameraAccess(){

        pendingFuncType = MainFuncType.doRecordMovie_Camera;

        // The camera screen needs storage, camera and microphone access; code 251 requires every
        // one of them to be granted.
        if (PermissionHelper.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.CAMERA","android.permission.RECORD_AUDIO"})) {
            performPendingAction();
        } else {
            PermissionHelper.requestPermissions(this, 251, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO"});
        }
    }

    private void openCameraScreen() {

        AnalyticsTracker.logFeatureOpen("Camera");
        EventTracker.logFeatureOpen("Camera");

        Intent intent = new Intent(this, HKActivityCameraNew.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.fade, R.anim.hold);
    }



    private void openGallery(){

        AnalyticsTracker.logFeatureOpen("Gallery");
        EventTracker.logFeatureOpen("Gallery");

        Intent intent = new Intent(this, SinglePhotoSelectorActivity.class);
        // Request code 783 is matched in onActivityResult, which passes the picked image on.
        startActivityForResult(intent, 783);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void recordAppOpen() {
        int appOpenNum = PrefsUtils.getInt("APP_OPEN_TIME", 0);
        // Each app version has its own first-open flag, cleared on that version's first launch,
        // while APP_OPEN_TIME counts every launch across versions.
        if (PrefsUtils.getBoolean("APP_FIRST_OPEN" + DeviceUtils.getVersionName(this), true)) {
            PrefsUtils.putBoolean("APP_FIRST_OPEN" + DeviceUtils.getVersionName(this), false);
        }
        appOpenNum++;
        PrefsUtils.putInt("APP_OPEN_TIME", appOpenNum);
    }

    private boolean exitPending = false;

    private void exitApp(){
        this.finish();
    }

    private void performPendingAction(){
        if(pendingFuncType == MainFuncType.OnAviaryBtnClicked_Camera){
            openGallery();
        }else if( pendingFuncType == MainFuncType.doRecordMovie_Camera){
            openCameraScreen();
        }
    }

    @Override
    public void onBackPressed() {

        // The first back press shows a hint and arms exit for 2000 ms; a second press inside that
        // window finishes the activity, and after it the flag resets so the hint shows again.
        if (!exitPending) {
            Toast.makeText(this, R.string.exit_tip, Toast.LENGTH_SHORT).show();
            exitPending = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            exitApp();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored. An OK result without data shows a not-found toast, and a
        // returned URI is passed to the editor as a string extra.
        if(resultCode != RESULT_OK){
            return;
        }

        if(requestCode == 783){
            if(data == null){
                ToastUtils.showToast(this, this.getResources().getString(R.string.photoPickerNotFoundText1));
            }else{
                AnalyticsTracker.logFeatureDone("Gallery");
                EventTracker.logFeatureDone("Gallery");
                Uri imageUri = data.getData();
                if(imageUri !=null){
                    Intent intent = new Intent(this, HKProEditAdjustActivity.class);
                    intent.putExtra(HKProEditAdjustActivity.EXTRA_IMAGE_URI, imageUri.toString());
                    startActivity(intent);
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Only a granted first result runs the pending action; an empty result array, meaning
            // the request was cancelled, runs nothing.
            case 253: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performPendingAction();
                }
                return;
            }
            case 252:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performPendingAction();
                }
                break;
            }
            case 251:{
                // If request is cancelled, the result arrays are empty.
                boolean granted = grantResults.length > 0;
                // granted starts false for an empty result and turns false at the first denied
                // permission, so the pending action runs only when all are granted.
                if (grantResults.length > 0) {
                    for(int i = 0; i< grantResults.length; i++){
                        if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                            granted = false;
                            break;
                        }
                    }
                }
                if(granted){
                    performPendingAction();
                }
                return;
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
