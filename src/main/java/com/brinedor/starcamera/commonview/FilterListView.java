package com.brinedor.starcamera.commonview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.brinedor.starcamera.camera.CameraStarFilterItemView;
import com.brinedor.starcamera.camera.adapter.FilterAdapter;

import unnamed.FilterItem;

/**
 * The camera's filter strip. One filter is selected at a time; a tap, a pick by index and a step to
 * the next or previous filter all tell the listener.
 */
public class FilterListView extends HorizontalScrollView {

    public interface CommonListener {
        void onItemClicked(int index, FilterItem item, boolean alreadySelected);
    }

    private final LinearLayout row;
    private FilterAdapter adapter;
    private CommonListener listener;
    /**
     * -1 means nothing is selected yet. scrolltoCurrentItem does nothing in that state.
     */
    private int selectedIndex = -1;

    public FilterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setAdapter(FilterAdapter adapter) {
        this.adapter = adapter;
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            // Cells are built once, without recycling, and each keeps its index in its click
            // listener. A changed list needs setAdapter again.
            View cell = adapter.getView(i, null, row);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            row.addView(cell);
        }
    }

    public void setCommonListener(CommonListener listener) {
        this.listener = listener;
    }

    public void setSelectedByIndex(int index) {
        select(index);
    }

    /** Selects the filter with that id, when the list has it. */
    public void setItemSelectedById(int id) {
        // The loop does not stop at the first match. If an id repeats, each match is selected in
        // turn, the last one wins, and the listener hears every step.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).id == id) {
                select(i);
            }
        }
    }

    /** Scrolls the selected filter into view. */
    public void scrolltoCurrentItem() {
        if (selectedIndex >= 0) {
            // Puts the selected cell's left edge at the strip's left edge, as far as scrolling
            // allows. Its position is only known after layout.
            smoothScrollTo(row.getChildAt(selectedIndex).getLeft(), 0);
        }
    }

    /** Selects the next filter (or the previous one), wrapping around the ends. */
    public void nextOneSelected(boolean next) {
        int count = adapter.getCount();
        // Wraps in both directions. With count 5, previous from 0 gives ((-1)%5+5)%5 = 4, and next
        // from 4 gives 0. With nothing selected, next gives 0. An empty list throws
        // ArithmeticException here.
        select(((selectedIndex + (next ? 1 : -1)) % count + count) % count);
    }

    private void select(int index) {
        // Lets the listener tell a repeat tap on the selected filter from a change. The listener
        // is called either way.
        boolean alreadySelected = index == selectedIndex;
        selectedIndex = index;
        for (int i = 0; i < row.getChildCount(); i++) {
            ((CameraStarFilterItemView) row.getChildAt(i)).setIsSelected(i == index);
        }
        if (listener != null) {
            // An index outside the list throws from the adapter's list.
            listener.onItemClicked(index, adapter.getItem(index), alreadySelected);
        }
    }
}
