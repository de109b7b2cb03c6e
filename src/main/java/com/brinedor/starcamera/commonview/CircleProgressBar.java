/*
 * Draws a stroked arc whose sweep is proportional to progress out of 10. setProgress stores the
 * value and asks for a redraw, and callers can read getMaxProgress to scale their own count to the
 * ring.
 */
package com.brinedor.starcamera.commonview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.neptune.camera.R;

/**
 * The self-timer's ring: the arc grows with the progress, one full turn per second.
 */
public class CircleProgressBar extends View {
    private static final int MAX_PROGRESS = 10;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 4dp, converted to pixels using the screen density.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
        paint.setColor(getResources().getColor(R.color.accent));
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting the arc's bounds by the full stroke width keeps the stroke, which is centred
        // on the path, inside the view.
        float inset = paint.getStrokeWidth();
        // The arc starts at -90 degrees (twelve o'clock) and sweeps clockwise; for example
        // progress 5 gives 360 * 5 / 10 = 180 degrees, a half ring.
        canvas.drawArc(new RectF(inset, inset, getWidth() - inset, getHeight() - inset), -90,
                360f * progress / MAX_PROGRESS, false, paint);
    }
}
