/*
 * Shows one FilterTexture's name and asset icon through the inherited filter cell, marks itself
 * when tapped and passes its texture to the Listener. setmInfo must be called before the view is
 * tapped or shown, since both the label and the tap depend on it.
 */
package com.brinedor.fotoproedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.brinedor.starcamera.camera.CameraStarFilterItemView;

import unnamed.FilterConfigUtils;
import unnamed.FilterTexture;

/**
 * One flash texture in a texture row: its icon and name; a tap marks it and tells the listener.
 */
public class TextureItemView extends CameraStarFilterItemView {

    public interface Listener {
        void onTextureSelected(FilterTexture texture);
    }

    private FilterTexture info;
    private Listener listener;

    public TextureItemView(Context context) {
        super(context, null);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks only this view; any other item in the row keeps its own mark.
                showMask(true);
                if (listener != null) {
                    // Passes the texture set by setmInfo, which is null if setmInfo was never
                    // called.
                    listener.onTextureSelected(info);
                }
            }
        });
    }

    public void setmInfo(FilterTexture info) {
        this.info = info;
        setFilterName(info.getName());
        // The icon is read from the texture's asset path each time info is set.
        setFilterIcon(FilterConfigUtils.loadAssetBitmap(info.getIconPath()));
    }

    public FilterTexture getInfo() {
        return info;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The mask is the inherited selected state, so true marks the item and false clears it.
     */
    public void showMask(boolean show) {
        setIsSelected(show);
    }

    public void setItemIcon(Bitmap icon) {
        setFilterIcon(icon);
    }
}
