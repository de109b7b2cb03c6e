/*
 * Keeps the list of camera filter items and stores it as JSON in a CacheStore under one key.
 * Construction runs in a fixed order. A built-in default list is created first. loadCache then
 * replaces it with the cached list when one exists and passes validation, removing items whose
 * name or icon is missing or whose icon asset fails to load. Finally saveCache writes the
 * resulting list back. Lookups by name go through the shared instance's list, and needsDefaults
 * tells callers whether any cached string was found.
 */
package unnamed;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.neptune.camera.R;
import com.brinedor.beautyui.secnewui.filter.CameraFilterItem;
import com.brinedor.starcamera.application.InstaCameraApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraFilterManager {
    private static CameraFilterManager instance = null;
    /**
     * Replaced as a whole by the constructor and loadCache, so anyone holding an earlier reference
     * keeps the old list. It is public and mutable, and saveCache writes whatever it contains.
     */
    public ArrayList<CameraFilterItem> filterItems = new ArrayList();
    public ArrayList<CameraFilterItem> recommendedItems = new ArrayList();
    /**
     * Cache key holding the JSON of filterItems; loadCache reads it and saveCache writes it.
     */
    private String commonKey = "cameraFilterCommon";
    private String recommendKey = "cameraFilterRecommend";
    private String logTag = "CameraFilterManager";
    private CacheStore cache;
    /**
     * True until loadCache finds any cached string, valid or not.
     */
    public boolean needsDefaults;

    /**
     * Defaults come first so a usable list exists when the cache is absent or rejected. The
     * closing save means the first run stores the defaults, and later runs rewrite the pruned
     * cached list.
     */
    public CameraFilterManager() {
        this.needsDefaults = true;
        this.cache = new CacheStore(InstaCameraApplication.appContext, "CameraFilter");
        this.filterItems = this.createDefaultFilters();
        this.loadCache();
        this.saveCache();
    }

    /**
     * The first call constructs the manager, which reads and rewrites the cache.
     */
    public static CameraFilterManager getInstance() {
        if (CameraFilterManager.instance == null) {
            CameraFilterManager.instance = new CameraFilterManager();
        }

        return CameraFilterManager.instance;
    }

    /**
     * Scans the shared instance's list rather than this object's and skips null entries. It
     * returns the first item whose name matches ignoring case, or null when none does; a null name
     * never matches.
     */
    public CameraFilterItem findByName(String name) {
        ArrayList items = CameraFilterManager.getInstance().filterItems;
        CameraFilterItem item;
        if(items != null) {
            int i;
            for(i = 0; i < items.size(); ++i) {
                item = (CameraFilterItem)items.get(i);
                if(item != null && item.filterName.equalsIgnoreCase(name)) {
                    return item;
                }
            }
        }

        return null;
    }

    // Checks that the first cached entry carries every expected field
    private boolean isValidCache(String cached) {
        // Only entry 0 is examined, so later entries are not checked here. An empty array, a
        // string that is not an array, or any parse error gives false, and a parse error is also
        // logged to Crashlytics. Keys are compared exactly, so an entry written with other field
        // names is rejected.
        boolean valid = true;
        int firstIndex = 0;
        try {
            JSONArray ja=new JSONArray(cached);
            if(ja.length() > firstIndex) {
                JSONObject j = ja.getJSONObject(firstIndex);
                if(!j.has("filterName")) {
                    valid = false;
                } else if(!j.has("filterType")) {
                    valid = false;
                } else if(!j.has("filterstate")) {
                    valid = false;
                } else if(!j.has("iconPath")) {
                    valid = false;
                } else if(!j.has("isBaffle")) {
                    valid = false;
                } else if(!j.has("isRecommented")) {
                    valid = false;
                } else if(!j.has("isSelected")) {
                    valid = false;
                } else if(!j.has("hasBlur")) {
                    valid = false;
                } else if(!j.has("hasVignette")) {
                    valid = false;
                } else if(!j.has("softenStatus")) {
                    valid = false;
                } else if(!j.has("groupType")) {
                    valid = false;
                } else if(!j.has("filterLevel")) {
                    valid = false;
                }
            } else {
                valid = false;
            }
        }
        catch(Exception e){
            Crashlytics.logException(e);
            valid = false;
        }
        return valid;
    }

    private void loadCache() {
        Object cached = this.cache.get(this.commonKey,new StringSerializer());
        // With no cached string, the defaults stay in place and needsDefaults stays true.
        if(cached == null) {
            return;
        }
        else {
            // Cleared before validation, so a cached string that is then rejected still counts as
            // found.
            this.needsDefaults = false;
            // When the string is rejected, filterItems keeps the defaults and the constructor's
            // saveCache overwrites the stored string.
            if(this.isValidCache(((String)cached))) {
                try {
                    // Gson builds an ArrayList for a List type token, which is why the cast holds.
                    this.filterItems = (ArrayList<CameraFilterItem>)new Gson().fromJson(((String)cached),new TypeToken<List<CameraFilterItem>>() {
                    }.getType());
                    // Bad items are collected first and removed after the loop, so removing them
                    // does not shift the indices being walked.
                    List<CameraFilterItem> invalidItems = new ArrayList<CameraFilterItem>();
                    for(int i=0;i<this.filterItems.size();i++){
                        CameraFilterItem item = this.filterItems.get(i);

                        // An item with no name or no icon path is dropped. A null iconPath is
                        // caught here and skipped by the next check.
                        if(item.filterName==null || item.filterName.length()==0||item.iconPath==null || item.iconPath.length()<=0){
                            invalidItems.add(item);
                        }

                        // An icon path that loads no asset bitmap also drops the item, for example
                        // a cached filter whose icon is no longer bundled. An item that fails both
                        // checks is listed twice.
                        if(item.iconPath!=null&&FilterConfigUtils.loadAssetBitmap(item.iconPath)==null){
                            invalidItems.add(item);
                        }

                    }

                    if(invalidItems!=null && invalidItems.size()>0) {
                        for (int i = 0; i < invalidItems.size(); i++) {
                            this.filterItems.remove(invalidItems.get(i));
                        }
                    }
                }
                catch(JsonSyntaxException e) {
                    // Malformed JSON drops the cache entry. filterItems was not reassigned, so the
                    // defaults remain and the constructor saves them again.
                    this.cache.remove(this.commonKey);
                }

            }
        }
    }

    /**
     * Serializes the whole current list. The Gson call runs outside the try, while a failure to
     * store is only logged to Crashlytics.
     */
    public void saveCache() {
        String json = new Gson().toJson(this.filterItems);
        try
        {
            this.cache.put(this.commonKey,json,new StringSerializer());
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }
    }

    /**
     * Builds fourteen built-in filters. Their names come from string resources in the current
     * locale and, once cached, are read back from the cache instead. Icon paths are asset paths
     * under filtericon/ that loadCache later checks through FilterConfigUtils.loadAssetBitmap.
     * Every item sets needSetLevel, with a filterLevel between 0.7 and 1.
     */
    private ArrayList<CameraFilterItem> createDefaultFilters() {
        ArrayList list = new ArrayList();
        Context context = InstaCameraApplication.appContext;
        CameraFilterItem item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.natural);
        item.iconPath = "filtericon/filter_natural.jpg";
        // Each item sets the same four fields plus needSetLevel, and filterType selects the effect
        // by a GPUImageBeautyFilterFactory constant.
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_MF1;
        item.filterLevel = 0.7f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.latte);
        item.iconPath = "filtericon/filter_latte.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_LIANGBAI;
        item.filterLevel = 0.7f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.haze);
        item.iconPath = "filtericon/filter_haze.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_MENGLONG;
        item.filterLevel = 0.7f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.sweet);
        item.iconPath = "filtericon/filter_sweet.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_TIANMI;
        item.filterLevel = 0.7f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.sexy);
        item.iconPath = "filtericon/filter_sex.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_ABAO;
        // Levels differ per filter: this one uses 0.8, where the first four use 0.7.
        item.filterLevel = 0.8f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.juicy);
        item.iconPath = "filtericon/filter_juicy.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_ABAO_LIBRA;
        item.filterLevel = 0.7f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.summer);
        item.iconPath = "filtericon/filter_summer.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_XIARI;
        item.filterLevel = 0.7f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.fresh);
        item.iconPath = "filtericon/filter_fresh.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_QINGXIN;
        item.filterLevel = 0.8f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.crisp);
        item.iconPath = "filtericon/filter_crisp.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_QINGSHUANG;
        item.filterLevel = 0.8f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.pole);
        item.iconPath = "filtericon/filter_pole.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_LIANGLI;
        item.filterLevel = 0.8f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.morning);
        item.iconPath = "filtericon/filter_morning.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_XIAOQINGXIN;
        item.filterLevel = 0.8f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.warm);
        item.iconPath = "filtericon/filter_warm.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_LUANFENG;
        item.filterLevel = 0.7f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.serene);
        item.iconPath = "filtericon/filter_serene.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_JINGMI;
        item.filterLevel = 0.9f;
        item.needSetLevel = true;
        list.add(item);
        item = new CameraFilterItem();
        item.filterName = context.getResources().getString(R.string.black_white);
        item.iconPath = "filtericon/filter_bw.jpg";
        item.filterType = GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_HEIBAI;
        // Black and white is the only default set to the top level of 1.
        item.filterLevel = 1f;
        item.needSetLevel = true;
        list.add(item);
        // Returned as a raw ArrayList, which the constructor assigns to the typed field.
        return list;
    }
}
