/*
 * Draws a clockwise arc whose length follows the progress value, starting at the top of the view;
 * setProgress stores the value and asks for a redraw.
 */
package com.brinedor.beautyui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.neptune.camera.R;

/**
 * The recording ring around the capture button: 0 to 100 percent of the longest recording.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 5);
        paint.setColor(getResources().getColor(R.color.recording));
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // Insetting the oval by the stroke width keeps the stroke inside the view; the arc sweeps
        // 3.6 degrees per percent from the top, so 25 draws a quarter ring and 100 the full
        // circle.
        canvas.drawArc(new RectF(inset, inset, getWidth() - inset, getHeight() - inset), -90,
                360f * progress / 100f, false, paint);
    }
}
