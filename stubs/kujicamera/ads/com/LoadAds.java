/*
 * Stand-in for the ad service: it is not rebuilt, so init() only notes that ads would load, and no
 * ad is ever shown.
 */
package kujicamera.ads.com;

import android.content.Context;
import android.util.Log;

public class LoadAds {

    public void init(Context context) {
        Log.i("LoadAds", "ad service stand-in: no ads");
    }
}
