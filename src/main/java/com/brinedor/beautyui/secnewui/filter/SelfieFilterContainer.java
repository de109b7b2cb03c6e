/*
 * Builds one CameraStarFilterItemView per entry of the shared CameraFilterManager list, in list
 * order, so a cell's position in the row equals its item's index. Tapping a cell or stepping with
 * nextOneSelected goes through pick, which marks the cell, moves the slider to the filter's stored
 * level and tells the listener; setFilterSelected only marks. The slider reports its position to
 * the listener as a level from 0 up.
 */
package com.brinedor.beautyui.secnewui.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brinedor.starcamera.camera.CameraStarFilterItemView;
import com.neptune.camera.R;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE;
import unnamed.CameraFilterManager;
import unnamed.FilterConfigUtils;

/**
 * The selfie video screen's filter panel: the camera filter list and a strength slider. Picking a
 * filter (a tap, or the next or previous one) tells the listener its type and name.
 */
public class SelfieFilterContainer extends LinearLayout {

    public interface FilterChangeListener {
        void onFilterChanged(BEAUTYCAM_FILTER_TYPE newFilterType, String name);

        void onFilterSelectionDone();

        void onFilterLevelChanged(float level);
    }

    /**
     * The cells are built from this list once, in the constructor; pick and showSelection assume
     * the list still matches the row.
     */
    private final ArrayList<CameraFilterItem> items = CameraFilterManager.getInstance().filterItems;
    private final LinearLayout row;
    private final SeekBar levelBar;
    private FilterChangeListener listener;
    /**
     * -1 means no filter is marked.
     */
    private int selectedIndex = -1;

    public SelfieFilterContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_selfie_filters, this, true);
        row = (LinearLayout) findViewById(R.id.selfie_filter_row);
        levelBar = (SeekBar) findViewById(R.id.selfie_filter_level);
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            CameraStarFilterItemView cell = new CameraStarFilterItemView(context, null);
            cell.setFilterName(items.get(i).filterName);
            cell.setFilterIcon(FilterConfigUtils.loadAssetBitmap(items.get(i).iconPath));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick(index);
                }
            });
            row.addView(cell);
        }
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    // Progress is divided by 100, so a slider position of 50 reports a level of
                    // 0.5.
                    listener.onFilterLevelChanged(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setListener(FilterChangeListener listener) {
        this.listener = listener;
    }

    /** Where the panel is used from the camera; the strength slider shows when asked for. */
    public void setFilterSeekbarIsFromCam(boolean fromCam, boolean showSeekbar) {
        // The slider shows only when both flags are true; otherwise it is removed from the layout.
        levelBar.setVisibility(fromCam && showSeekbar ? View.VISIBLE : View.GONE);
    }

    /** Marks the filter of that name as picked, without telling the listener. */
    public void setFilterSelected(String name) {
        selectedIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            // Names match ignoring case; with duplicates the last match wins, and with none every
            // cell ends unmarked.
            if (items.get(i).filterName.equalsIgnoreCase(name)) {
                selectedIndex = i;
            }
        }
        showSelection();
    }

    /** Picks the next filter (or the previous one), wrapping around the ends. */
    public void nextOneSelected(boolean next) {
        int count = items.size();
        // Adding count before the second % turns a negative remainder into a valid index: with 5
        // filters, previous from 0 gives (-1 % 5 + 5) % 5 = 4, and next from -1 gives 0. At least
        // one filter is needed, since a count of 0 makes % throw ArithmeticException.
        pick(((selectedIndex + (next ? 1 : -1)) % count + count) % count);
    }

    private void pick(int index) {
        selectedIndex = index;
        showSelection();
        CameraFilterItem item = items.get(index);
        // If the value changes, setProgress fires onProgressChanged with fromUser false, so the
        // listener hears the new level before onFilterChanged.
        levelBar.setProgress(Math.round(item.filterLevel * 100));
        if (listener != null) {
            listener.onFilterChanged(item.filterType, item.filterName);
            listener.onFilterSelectionDone();
        }
    }

    /**
     * Marks exactly the cell at selectedIndex and clears the rest.
     */
    private void showSelection() {
        for (int i = 0; i < row.getChildCount(); i++) {
            ((CameraStarFilterItemView) row.getChildAt(i)).setIsSelected(i == selectedIndex);
        }
    }
}
