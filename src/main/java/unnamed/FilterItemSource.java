/*
 * Builds the camera's filter list from the editor's filter infos and can look up a filter's
 * preview type by its id. Each info is paired by its position with an icon name and a preview
 * filter type. ICONS and TYPES are indexed by an info's position in FilterInfoManager's list. The
 * arrays must therefore stay in the same order as that list and hold at least as many entries as
 * it has infos.
 */
package unnamed;

import com.brinedor.starcamera.camera.model.FilterInfo;
import com.brinedor.starcamera.camera.model.FilterInfoManager;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE;

/**
 * The camera's filter list: the editor's filters, with the same ids and names, each with its icon
 * and the preview filter type the camera shows it with.
 */
public class FilterItemSource {
    /**
     * Asset names without folder or extension; getFilterItems turns entry i into
     * filtericon/<name>.jpg.
     */
    private static final String[] ICONS = {"filter_original", "filter_natural", "filter_latte", "filter_haze",
            "filter_sweet", "filter_sex", "filter_juicy", "filter_summer", "filter_fresh", "filter_crisp", "filter_pole",
            "filter_morning", "filter_warm", "filter_serene", "filter_bw"};
    /**
     * Entry 0 is null, so the first filter in the list has no preview filter type.
     */
    private static final BEAUTYCAM_FILTER_TYPE[] TYPES = {null, BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_MF1,
            BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_LIANGBAI, BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_MENGLONG,
            BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_TIANMI, BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_ABAO,
            BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_ABAO_LIBRA, BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_XIARI,
            BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_QINGXIN, BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_QINGSHUANG,
            BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_LIANGLI, BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_XIAOQINGXIN,
            BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_LUANFENG, BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_JINGMI,
            BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_LUT_HEIBAI};

    public static ArrayList<FilterItem> getFilterItems() {
        ArrayList<FilterItem> items = new ArrayList<FilterItem>();
        ArrayList<FilterInfo> infos = FilterInfoManager.getInstance().getFilterInfos();
        for (int i = 0; i < infos.size(); i++) {
            FilterItem item = new FilterItem();
            item.id = infos.get(i).id;
            item.name = infos.get(i).name;
            // The position i picks the icon, not the filter id, so the info list must not be
            // longer than ICONS.
            item.iconPath = "filtericon/" + ICONS[i] + ".jpg";
            items.add(item);
        }
        return items;
    }

    /** The preview filter type of the filter with this id; null for the original or an unknown id. */
    public static BEAUTYCAM_FILTER_TYPE getFilterType(int id) {
        ArrayList<FilterInfo> infos = FilterInfoManager.getInstance().getFilterInfos();
        // Linear search by id. The position of the match indexes TYPES, so ids need not be
        // consecutive or start at 0.
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).id == id) {
                return TYPES[i];
            }
        }
        return null;
    }
}
