/*
 * Holds the data for promoting one other app and sends the user to that app's store page. One
 * shared instance keeps the first Context it was given. getImage starts a download through
 * ImageDownloader when needed, and the download's success callback decodes the bytes into a bitmap
 * and sets imageReady, which getImageUrl checks. showPromoteDialog builds a market link that
 * carries this app's package as the referrer and passes it to openStoreLink, which aims the intent
 * at the Play Store app when that app is installed. isAdRemoved reads a flag from shared
 * preferences.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.neptune.camera.R;

public class AdPromoteManager
{
    private static String TAG = "TPhotoAdPromoteManager";
    private static String LAST_TIME_KEY = "LASTTIME_TAG";
    private static String CACHE_KEY = "CACHE_TAG";
    private static String REQUEST_URL = "http://api.vendor.example/material/Adfocus/getData";
    /**
     * Preference file and key read by isAdRemoved; a missing key counts as false.
     */
    private static String PREF_NAME = "KApplicationPref";
    private static String REMOVE_STATE_KEY = "adRemoveState";
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile AdPromoteManager instance = null;
    private Context context;
    /**
     * Package id that showPromoteDialog puts into the market link.
     */
    private String promotePackage = "com.example.promoted.app";
    private String title;
    private String description;
    private String imageUrl;
    private String localImageUrl;
    private Bitmap image;
    private String fallbackUrl = "http://api.vendor.example/material/Adfocus/getData";
    private boolean shown = false;
    /**
     * Set only in loadImage's success callback, and true exactly when image holds a decoded
     * bitmap.
     */
    private boolean imageReady = false;

    public AdPromoteManager(Context context){
        this.context = context;
    }

    /**
     * Only the first caller's Context is kept, and later arguments are ignored. Any exception is
     * printed, and the current value, which may be null, is returned.
     */
    public static AdPromoteManager getInstance(Context context){
        try
        {
            if (instance == null)
            {
                synchronized (AdPromoteManager.class)
                {
                    if (instance == null)
                    {
                        instance = new AdPromoteManager(context);
                    }
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return instance;
    }

    public String getPromotePackage(){
        return promotePackage;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getImageUrl()
    {
        // Before the bitmap is decoded this is always the remote URL; after that, localImageUrl is
        // used when it is non-null.
        return imageReady?(localImageUrl==null?imageUrl:localImageUrl):imageUrl;
    }

    /**
     * Returns the decoded bitmap if there is one. Otherwise it starts loadImage and returns null
     * for this call, so callers check isImageReady or call again after the download callback has
     * run.
     */
    public Bitmap getImage(){
        try
        {
            if (image != null)
            {
                return image;
            }
            loadImage(imageUrl);
        } catch (Exception e)
        {
            Crashlytics.logException(e);
        }
        return null;
    }

    public boolean isImageReady(){
        return imageReady;
    }

    public void showPromoteDialog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.promote_photoplus)
                .setPositiveButton(R.string.dialog_positive,new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try{

                            // In the format, %% gives a literal %, so %3D is the encoded '='. With
                            // an own package of a.b the link ends referrer=utm_source%3Da.b, which
                            // decodes to utm_source=a.b.
                            String apkUrl = String.format("market://details?id=%s&referrer=utm_source%%3D%s",promotePackage,context.getPackageName());
                            openStoreLink(context,apkUrl);
                            Log.v(TAG, "packageName:" + context.getPackageName()+ " apkUrl:" + apkUrl);

                            // Logged after openStoreLink returns; that method catches its own
                            // failures, so the click is counted even when no store screen opened.
                            FlurryAgent.logEvent("PhotoCollecton_PromoteClicked");
                            Answers.getInstance().logCustom(new CustomEvent("PhotoCollecton_PromoteClicked"));
                        }catch(ActivityNotFoundException e){
                            e.printStackTrace();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                        // Also reached after either catch, so the positive button always closes
                        // the dialog.
                        dialog.dismiss();

                    }

                }).setNegativeButton(R.string.dialog_nagetive,new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();}

                }).create().show();
    }

    public void loadImage(String imageUrl){

        try{
            if(imageUrl!=null&&imageUrl.length()>0){
                new ImageDownloader().download(this.context,imageUrl, new DownloadListener()
                {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(long current, long length) {

                    }

                    @Override
                    public void onSuccess(int index, byte[] data) {
                        // A null payload leaves any earlier bitmap in place, and imageReady is
                        // then recomputed from whatever image now holds.
                        if(data!=null)
                            image = BitmapFactory.decodeByteArray(data,0,data.length);
                        imageReady = image != null;

                    }

                    @Override
                    public void onFailure(int index, String url) {

                    }
                });
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Accepts either a full URI or a bare package id. Every Throwable, including a missing
     * handler, is printed and swallowed, so callers get no sign of failure.
     */
    public void openStoreLink(Context context,String apkUrl){
        boolean isGooglePlayInstalled = false;
        try{
            if(apkUrl.startsWith("com.")){
                apkUrl = "market://details?id=" + apkUrl;
            }

            isGooglePlayInstalled = DensityUtil.isAppInstalled(context, "com.android.vending");
            if(isGooglePlayInstalled){

                Uri marketUri = Uri.parse(apkUrl);

                // Resolve the Play Store launcher activity so the link opens directly in it
                Intent marketIntent = new Intent("android.intent.action.MAIN");
                marketIntent.setPackage("com.android.vending");
                marketIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Null when the Play Store package has no launcher activity to resolve.
                ComponentName resolved = marketIntent.resolveActivity(context.getPackageManager());

                String className = null;
                if (resolved == null){
                    className = null;
                }else{
                    className = resolved.getClassName();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK; an Activity starts it in its own task.
                if(!(context instanceof Activity)){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Pins the intent to the resolved Play Store activity only when a usable name came
                // back; a null, empty or literal "null" name leaves the intent implicit.
                if (className != null && !className.equals("") && !className.equals("null")) {
                    intent.setClassName("com.android.vending", className);
                }

                context.startActivity(intent);

            }else{
                // Without the Play Store, any app that handles the URI opens it; if none does,
                // startActivity throws ActivityNotFoundException, which is caught below.
                Uri uri = Uri.parse(apkUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                if(!(context instanceof Activity)){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        }catch(ActivityNotFoundException e){
            e.printStackTrace();
        }catch(Throwable ex){
            ex.printStackTrace();
        }
    }

    public boolean isShown()
    {
        return shown;
    }

    public boolean isAdRemoved()
    {
        // Private preferences file; the flag reads false until something stores it.
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(REMOVE_STATE_KEY,false);
    }
}
