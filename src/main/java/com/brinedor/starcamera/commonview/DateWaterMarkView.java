package com.brinedor.starcamera.commonview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The date stamp shown over the camera preview.
 */
public class DateWaterMarkView extends TextView {

    /**
     * Only the two-argument constructor exists, which is the one layout inflation calls.
     */
    public DateWaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
