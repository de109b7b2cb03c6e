/*
 * Builds the filter list once, lazily: for each lookup-table stem it reads the display name in the
 * current locale and in simplified and traditional Chinese, and records the asset path.
 * getInstance creates the single instance under the class lock, and callers then read the shared
 * list or find a filter by id. The constructor reads InstaCameraApplication.appContext, so the
 * application's onCreate must already have run before the first getInstance call.
 */
package com.brinedor.starcamera.camera.model;

import android.content.Context;
import android.content.res.Configuration;

import com.brinedor.starcamera.application.InstaCameraApplication;
import com.neptune.camera.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The editor's filter list: the original ("OR", id 10000) first, then one lookup-table filter per
 * id from 10001. FilterTextureManager locks on this class while it creates its singleton.
 */
public class FilterInfoManager {
    private static FilterInfoManager instance;
    private final ArrayList<FilterInfo> filterInfos = new ArrayList<FilterInfo>();

    private FilterInfoManager() {
        Context context = InstaCameraApplication.appContext;
        // Contexts pinned to a Chinese locale resolve the same string ids to their Chinese
        // translations whatever the device language is.
        Context simplified = inLocale(context, Locale.SIMPLIFIED_CHINESE);
        Context traditional = inLocale(context, Locale.TRADITIONAL_CHINESE);
        filterInfos.add(new FilterInfo(10000, "OR", "OR", "OR", null));
        // luts and names are parallel arrays, so they must keep the same length and order; for
        // example i = 2 gives id 10003, the haze string and the asset "filter/lut_haze.png".
        String[] luts = {"natural", "latte", "haze", "sweet", "sexy", "juicy", "summer", "fresh", "crisp",
                "pole", "morning", "warm", "serene", "bw"};
        int[] names = {R.string.natural, R.string.latte, R.string.haze, R.string.sweet, R.string.sexy,
                R.string.juicy, R.string.summer, R.string.fresh, R.string.crisp, R.string.pole,
                R.string.morning, R.string.warm, R.string.serene, R.string.black_white};
        for (int i = 0; i < luts.length; i++) {
            filterInfos.add(new FilterInfo(10001 + i, context.getString(names[i]), simplified.getString(names[i]),
                    traditional.getString(names[i]), "filter/lut_" + luts[i] + ".png"));
        }
    }

    private static Context inLocale(Context context, Locale locale) {
        // The configuration is copied before setLocale, so the application context's own
        // configuration stays unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static synchronized FilterInfoManager getInstance() {
        if (instance == null) {
            instance = new FilterInfoManager();
        }
        return instance;
    }

    public ArrayList<FilterInfo> getFilterInfos() {
        // Returns the list held by the singleton, so a change made by one caller is seen by every
        // other caller.
        return filterInfos;
    }

    /**
     * Null for an id no filter has.
     */
    public FilterInfo getFilterInfoById(int id) {
        // A linear scan over the fifteen entries that returns the first filter whose id matches.
        for (FilterInfo info : filterInfos) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }
}
