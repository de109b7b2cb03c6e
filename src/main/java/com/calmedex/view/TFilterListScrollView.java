/*
 * Builds a horizontal row of filter cells, one per addFilterItem call, so a cell's index is the
 * order in which it was added. placeFilterItem later swaps in a cell's thumbnail, and
 * setItemSelected and cancelSelected move the highlight. A tap on a cell highlights it and reports
 * its index and name to the callback.
 */
package com.calmedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.brinedor.starcamera.camera.CameraStarFilterItemView;

/**
 * The editor's filter strip: one thumbnail with its name per filter. A tap selects that filter
 * alone and tells the callback its index and name.
 */
public class TFilterListScrollView extends HorizontalScrollView {

    public interface Callback {
        void onFilterSelected(int index, String name);
    }

    private final LinearLayout row;
    private Callback callback;

    public TFilterListScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView holds a single child, so all cells go into this inner row.
        addView(row);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void addFilterItem(Bitmap thumb, final String name) {
        final CameraStarFilterItemView item = new CameraStarFilterItemView(getContext(), null);
        item.setFilterName(name);
        item.setFilterIcon(thumb);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up when the cell is tapped rather than stored when it is
                // added, so it reflects the cell's position in the row at that moment.
                int index = row.indexOfChild(item);
                // The highlight changes before the callback runs, so the callback already sees the
                // new selection.
                setItemSelected(index, true);
                if (callback != null) {
                    callback.onFilterSelected(index, name);
                }
            }
        });
        row.addView(item);
    }

    /**
     * Shows the thumbnail at the index; an index past the strip is ignored.
     */
    public void placeFilterItem(Bitmap thumb, int index) {
        // An index past the last cell is skipped, so a thumbnail can arrive before its cell exists
        // without failing.
        if (index < row.getChildCount()) {
            ((CameraStarFilterItemView) row.getChildAt(index)).setFilterIcon(thumb);
        }
    }

    public void setItemSelected(int index, boolean selected) {
        // A cell is selected only when selected is true and its index matches, so passing false
        // clears every cell, not just the one at index.
        for (int i = 0; i < row.getChildCount(); i++) {
            ((CameraStarFilterItemView) row.getChildAt(i)).setIsSelected(selected && i == index);
        }
    }

    public void cancelSelected() {
        // The index -1 matches no cell, and selected is false, so every highlight is cleared.
        setItemSelected(-1, false);
    }
}
