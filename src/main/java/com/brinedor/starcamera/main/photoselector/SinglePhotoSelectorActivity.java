/*
 * Reads the device's image ids from MediaStore once in onCreate, turns each into a content Uri
 * kept in a list, and shows the list as a grid of square thumbnails. Tapping a cell returns that
 * cell's Uri with RESULT_OK and closes the screen; leaving any other way returns the default
 * canceled result.
 */
package com.brinedor.starcamera.main.photoselector;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brinedor.starcamera.main.FullscreenActivity;
import com.neptune.camera.R;

import java.util.ArrayList;

import unnamed.ImageProcessor;

/**
 * The photo picker: the device's images, newest first; the picked one's Uri comes back as the
 * result data.
 */
public class SinglePhotoSelectorActivity extends FullscreenActivity {
    private final ArrayList<Uri> photos = new ArrayList<Uri>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selector);
        // Only the _ID column is requested, sorted by DATE_ADDED descending so the newest images
        // come first; each full Uri is rebuilt from its id below.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // When the query returns null the list stays empty, and the no-photo text is shown below.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is _ID, the only column in the projection.
                photos.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
            cursor.close();
        }
        // The empty-state text is visible exactly when no image was found, and is removed from the
        // layout otherwise.
        findViewById(R.id.txt_no_photo).setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        GridView grid = (GridView) findViewById(R.id.grid_photos);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Uri getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, since Uris carry no numeric row id of their own
                // here.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled ImageView is reused, and its size and scale type are set again on
                // each bind so every cell stays a square of photo_thumb_size pixels.
                ImageView thumb = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
                int size = getResources().getDimensionPixelSize(R.dimen.photo_thumb_size);
                thumb.setLayoutParams(new GridView.LayoutParams(size, size));
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The placeholder is set as the background, so it shows wherever the thumbnail
                // bitmap does not cover the cell.
                thumb.setBackgroundResource(R.drawable.icon_placeholder);
                // The thumbnail is decoded synchronously each time a cell is bound, with the cell
                // size as the target, so a recycled cell gets a fresh decode.
                thumb.setImageBitmap(ImageProcessor.decode(photos.get(position), size));
                return thumb;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked Uri travels as the Intent's data, which is where the caller reads it
                // from in onActivityResult.
                setResult(Activity.RESULT_OK, new Intent().setData(photos.get(position)));
                finish();
            }
        });
    }
}
