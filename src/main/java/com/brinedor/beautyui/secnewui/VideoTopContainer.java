/*
 * Inflates the top bar's back, flash and switch buttons into this layout and forwards each tap to
 * one TopBarListener. Taps before setListener is called are dropped. The flash button is kept in a
 * field so its visibility and icon can be changed later through setFlashState.
 */
package com.brinedor.beautyui.secnewui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.neptune.camera.R;

/**
 * The selfie video screen's top bar: back, flash and switch camera.
 */
public class VideoTopContainer extends LinearLayout {

    public interface TopBarListener {
        void onBackClick();

        void onFlashClick();

        void onSwitchCamClick();
    }

    private final ImageView flashButton;
    private TopBarListener listener;

    public VideoTopContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this layout makes the inflated buttons its children, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_video_top, this, true);
        flashButton = (ImageView) findViewById(R.id.btn_top_flash);
        findViewById(R.id.btn_top_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler checks the listener at tap time, so setting or replacing it later
                // takes effect at once.
                if (listener != null) {
                    listener.onBackClick();
                }
            }
        });
        flashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFlashClick();
                }
            }
        });
        findViewById(R.id.btn_top_switch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSwitchCamClick();
                }
            }
        });
    }

    public void setListener(TopBarListener listener) {
        this.listener = listener;
    }

    /**
     * Visibility and icon are set together, so hiding the button and changing its flash icon take
     * a single call.
     */
    public void setFlashState(int visibility, int iconResId) {
        flashButton.setVisibility(visibility);
        flashButton.setImageResource(iconResId);
    }
}
