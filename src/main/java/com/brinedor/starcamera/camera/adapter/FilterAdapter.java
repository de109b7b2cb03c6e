/*
 * Shows a list of FilterItem objects in an adapter view, building or reusing one
 * CameraStarFilterItemView per position and filling it with that item's name and icon.
 */
package com.brinedor.starcamera.camera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinedor.starcamera.camera.CameraStarFilterItemView;

import java.util.ArrayList;

import unnamed.FilterItem;

/**
 * One filter cell (icon and name) per item of the camera's filter list.
 */
public class FilterAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<FilterItem> items;

    public FilterAdapter(Context context, ArrayList<FilterItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FilterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id field, not its position, so an id stays tied to its
        // filter even if the list order changes.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already a filter cell, which keeps the cast
        // safe from other view types; name and icon are set on every bind, so a reused cell never
        // shows the previous item.
        CameraStarFilterItemView cell = convertView instanceof CameraStarFilterItemView
                ? (CameraStarFilterItemView) convertView : new CameraStarFilterItemView(context, null);
        cell.setFilterName(items.get(position).name);
        cell.setFilterIcon(items.get(position));
        return cell;
    }
}
