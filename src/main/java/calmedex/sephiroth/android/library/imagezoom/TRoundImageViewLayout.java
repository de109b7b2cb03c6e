package calmedex.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.CollageConfigInfo;

/**
 * A collage: one cell per template region, each showing its photo clipped to the region's
 * polygon, drawn inside the borders and with rounded corners.
 */
public class TRoundImageViewLayout extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private CollageConfigInfo config;
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public TRoundImageViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configByInfo(CollageConfigInfo config) {
        this.config = config;
        // The list is copied, so later changes to config.bitmaps don't change what is drawn. The
        // config itself is kept by reference, so the border and corner setters below change the
        // caller's object.
        this.bitmaps = new ArrayList<Bitmap>(config.bitmaps);
        invalidate();
    }

    /** Shows these photos in the cells, in order. */
    public void updateBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = new ArrayList<Bitmap>(bitmaps);
        invalidate();
    }

    /** Sets the outer and the inner border, in pixels. */
    public void changeViewEdge(int border) {
        config.setOuterBorder(border);
        config.setInnerBorder(border);
        invalidate();
    }

    /** Sets the corner radius, in pixels. */
    public void changeViewCorner(int radius) {
        config.cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (config == null) {
            return;
        }
        // The paint is reused for every cell, so the effect is set for each draw. A radius of 0 or
        // less clears it and leaves sharp corners.
        paint.setPathEffect(config.cornerRadius > 0 ? new CornerPathEffect(config.cornerRadius) : null);
        // Only cells that have both a region and a photo are drawn. A null photo leaves its cell
        // empty.
        for (int i = 0; i < config.regions.size() && i < bitmaps.size(); i++) {
            Bitmap photo = bitmaps.get(i);
            if (photo == null) {
                continue;
            }
            // borderPoints needs an entry for every region that gets drawn.
            Path cell = insetPolygon(config.regions.get(i), config.borderPoints.get(i));
            RectF bounds = new RectF();
            // The bounds of the inset path are used, not of the raw region, so the photo is fitted
            // to the cell as it appears.
            cell.computeBounds(bounds, true);
            // With CLAMP, any part of the cell the fitted photo doesn't cover repeats the photo's
            // edge pixels.
            BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(placement(photo, bounds));
            paint.setShader(shader);
            canvas.drawPath(cell, paint);
        }
        // Clearing the shader stops the paint from holding on to the last photo.
        paint.setShader(null);
    }

    /** The photo centred on the cell, cropped to fill it or fitted inside, mirrored and turned. */
    private Matrix placement(Bitmap photo, RectF bounds) {
        float scaleX = bounds.width() / photo.getWidth();
        float scaleY = bounds.height() / photo.getHeight();
        // Example: a 200x100 cell and a 400x400 photo give scaleX 0.5 and scaleY 0.25. Crop takes
        // 0.5 (200x200, top and bottom cut off); fit takes 0.25 (100x100).
        float scale = config.cropToFill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        Matrix matrix = new Matrix();
        // The photo is centred on the origin first, so mirroring, scaling and rotating all turn
        // about its middle before it moves to the cell's centre.
        matrix.postTranslate(-photo.getWidth() / 2f, -photo.getHeight() / 2f);
        matrix.postScale(config.mirror ? -scale : scale, scale);
        matrix.postRotate(config.rotation);
        matrix.postTranslate(bounds.centerX(), bounds.centerY());
        return matrix;
    }

    /**
     * The region's polygon with each corner moved towards the middle: by the outer border where
     * the corner lies on the collage's edge, by half the inner border where it lies inside.
     */
    private Path insetPolygon(List<Point> points, List<PointF> onEdge) {
        float centerX = 0;
        float centerY = 0;
        for (Point point : points) {
            // The centre is the plain average of the corners.
            centerX += point.x / (float) points.size();
            centerY += point.y / (float) points.size();
        }
        float[] xs = new float[points.size()];
        float[] ys = new float[points.size()];
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            // A corner with no entry counts as on the edge on both axes and gets the outer border.
            PointF edge = i < onEdge.size() ? onEdge.get(i) : new PointF(1, 1);
            // On an axis where the corner is not on the edge, each of two neighbouring cells gives
            // up half the inner border, which together makes one full border.
            float insetX = edge.x >= 1 ? config.outerBorder : config.innerBorder / 2f;
            float insetY = edge.y >= 1 ? config.outerBorder : config.innerBorder / 2f;
            // Each axis moves by a fixed amount towards the centre. Example: corner (0,0), centre
            // (50,30), outer border 10 gives (10,10). A corner level with the centre on an axis
            // stays put on that axis.
            xs[i] = point.x + Math.signum(centerX - point.x) * insetX;
            ys[i] = point.y + Math.signum(centerY - point.y) * insetY;
        }
        // Starting halfway along the last side lets the corner effect round every corner.
        int last = points.size() - 1;
        // The region needs at least one point; an empty list fails when the last corner is read.
        Path path = new Path();
        path.moveTo((xs[last] + xs[0]) / 2, (ys[last] + ys[0]) / 2);
        for (int i = 0; i <= last; i++) {
            path.lineTo(xs[i], ys[i]);
        }
        path.lineTo((xs[last] + xs[0]) / 2, (ys[last] + ys[0]) / 2);
        path.close();
        return path;
    }
}
