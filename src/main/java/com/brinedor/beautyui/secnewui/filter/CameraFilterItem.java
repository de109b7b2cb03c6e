package com.brinedor.beautyui.secnewui.filter;

import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory;

/**
 * One filter of the camera's list, kept as JSON by CameraFilterManager: every field below is a key
 * that the stored list must carry.
 */
public class CameraFilterItem {
    /**
     * SelfieFilterContainer.setFilterSelected matches names ignoring case.
     */
    public String filterName;
    public GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType;
    public int filterstate;
    public String iconPath;
    public boolean isBaffle;
    public boolean isRecommented;
    public boolean isSelected;
    public boolean hasBlur;
    public boolean hasVignette;
    public int softenStatus;
    public int groupType;
    /**
     * Runs from 0 to 1. The strength slider shows it times 100.
     */
    public float filterLevel;
    public boolean needSetLevel;
}
