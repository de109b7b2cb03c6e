/*
 * Inflates a filter-cell layout into this frame and offers setters that fill its icon, name label
 * and selection mask. Callers bind a name and an icon per item and toggle the mask on its own,
 * apart from the view's selected state.
 */
package com.brinedor.starcamera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.neptune.camera.R;
import com.brinedor.starcamera.camera.model.ResType;

import unnamed.FilterConfigUtils;
import unnamed.FilterItem;

public class CameraStarFilterItemView extends FrameLayout {

    private ImageView mResIcon;
    private TextView  mResText;
    private ImageView mMaskView;
    private boolean isFolder = true;


    public CameraStarFilterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become direct content of this FrameLayout
        // and the findViewById lookups below resolve against them.
        inflater.inflate(R.layout.item_camera_star_filter, this, true);

        mResIcon = (ImageView) findViewById(R.id.filter_icon);
        mMaskView = (ImageView) findViewById(R.id.filter_mask);
        mResText = (TextView) findViewById(R.id.filter_name);

    }

    public void setIsFolder(boolean bfolder){
        isFolder = bfolder;
    }



    public void setFilterName(String name){
        // Clears the view's selected state whenever a name is bound, so a reused cell does not
        // keep an earlier selection; the mask is driven separately by setIsSelected.
        setSelected(false);
        mResText.setText(name);

        // A null or empty name, or any name containing "more", hides the label; INVISIBLE keeps
        // its layout space, so the cell keeps its height.
        if (name != null && !name.isEmpty() && !name.contains("more")) {
            mResText.setVisibility(View.VISIBLE);
        } else{
            mResText.setVisibility(View.INVISIBLE);
        }
    }

    public void setFilterIcon(FilterItem mResInfo) {
        try {
            // When the item is null, has no path or is flagged unavailable, the icon is left as it
            // was, so a reused cell can still show an earlier icon. Load errors are printed and
            // also leave the icon unchanged.
            if (mResInfo != null && mResInfo.iconPath != null && !mResInfo.isIconUnavailable()) {
                if (mResInfo.resType == ResType.ASSET) {
                    mResIcon.setImageBitmap(FilterConfigUtils.loadAssetBitmap(mResInfo.iconPath));
                } else {
                    mResIcon.setImageBitmap(FilterConfigUtils.loadFileBitmap(mResInfo.iconPath));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setFilterIcon(Bitmap iconImage) {
        if(iconImage != null){
            mResIcon.setImageBitmap(iconImage);
        }else{
            mResIcon.setImageBitmap(null);
        }
    }

    public String getFilterName(){
        return mResText.getText().toString();
    }

    public void setFilterPath(String imagePath ) {
        // The path is only stored as the icon view's tag; no image is loaded here.
        mResIcon.setTag(imagePath);
    }

    public void setRecommend(boolean recommend) {
    }

    public void setIsBattle(boolean isBattle) {
    }

    public boolean isBattle() {
        return false;
    }

    public void setIsSelected(boolean isSelected){
        // INVISIBLE rather than GONE keeps the mask's space reserved while it is hidden.
        if(isSelected){
            mMaskView.setVisibility(View.VISIBLE);
        }else{
            mMaskView.setVisibility(View.INVISIBLE);
        }
    }
}
