package com.brinedor.beautyui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.neptune.camera.R;

/**
 * An on/off switch for the date watermark; a tap flips it and tells the listener.
 */
public class SlideSwitch extends TextView {

    public interface SlideListener {
        void showWatermark();

        void hideWatermark();
    }

    private boolean on;
    private SlideListener listener;

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap always notifies the listener.
                setState(!on, true);
            }
        });
        // The switch starts off and shows that state.
        show();
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    /** Sets the switch, and tells the listener when notify is set. */
    public void setState(boolean on, boolean notify) {
        this.on = on;
        show();
        if (notify && listener != null) {
            if (on) {
                listener.showWatermark();
            } else {
                listener.hideWatermark();
            }
        }
    }

    private void show() {
        setText(on ? R.string.switch_on : R.string.switch_off);
        setBackgroundResource(on ? R.color.accent : R.color.tab_normal);
    }
}
