/*
 * Shows path strings as rows labelled with their last path part, marking as activated the row
 * whose path equals currentPathName. Each row reports two actions to one callback: a tap on the
 * row asks isNotOpenable and, if the path can be opened, passes its position to onItemSelected;
 * the select button makes that path current, redraws the rows and reports onFolderSelected. The
 * owner replaces the list with updateItems as the user moves between folders.
 */
package com.calmedex.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neptune.camera.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the folder picker: a tap on a row opens the folder, its select button picks it as the
 * save folder; the picked folder's row is shown selected.
 */
public class FileAdapter extends BaseAdapter {

    private final Context context;
    private final int rowLayout;
    private ArrayList<String> paths;
    private String currentPathName;
    private OnSelectedBtnItemCall callback;

    public FileAdapter(Context context, int rowLayout, ArrayList<String> paths) {
        this.context = context;
        this.rowLayout = rowLayout;
        // A null list becomes an empty one, so getCount works before the first updateItems call.
        this.paths = paths != null ? paths : new ArrayList<String>();
    }

    public void setOnSelectedBtnItemCall(OnSelectedBtnItemCall callback) {
        this.callback = callback;
    }

    public void setCurrentPathName(String currentPathName) {
        // No redraw is requested here; the new mark shows the next time the rows are bound.
        this.currentPathName = currentPathName;
    }

    public void updateItems(ArrayList<String> paths) {
        // Unlike the constructor, this does not replace null, so callers must pass a list.
        this.paths = paths;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final String path = paths.get(position);
        ((TextView) row.findViewById(R.id.txt_file_name)).setText(new File(path).getName());
        // Activation uses an exact string match, so "a/b" and "a/b/" count as different paths.
        row.setActivated(path.equals(currentPathName));
        // Listeners are set again on every bind, replacing a recycled row's old ones, so the
        // captured position and path always belong to the row's current item.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null && !callback.isNotOpenable(path)) {
                    callback.onItemSelected(position);
                }
            }
        });
        row.findViewById(R.id.btn_select_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current path is updated and the rows redrawn before the callback runs, so
                // the newly picked row is already marked when the callback is told.
                currentPathName = path;
                notifyDataSetChanged();
                if (callback != null) {
                    callback.onFolderSelected(path);
                }
            }
        });
        return row;
    }

    public interface OnSelectedBtnItemCall {
        void onFolderSelected(String path);

        boolean isNotOpenable(String path);

        void onItemSelected(int position);
    }
}
