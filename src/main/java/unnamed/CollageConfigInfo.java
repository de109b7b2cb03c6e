package unnamed;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.List;

/**
 * How a collage view lays out its photos: one polygon in pixels per cell with its border flags
 * (see TemplateRegion), the photo of each cell, the corner radius and the borders, in pixels.
 * Photos can be mirrored, cropped to fill their cell (else fitted inside it) and turned.
 */
public class CollageConfigInfo {
    /**
     * Indexed alongside bitmaps: the polygon at position i holds the photo at position i.
     */
    public final List<List<Point>> regions;
    public final List<List<PointF>> borderPoints;
    public final List<Bitmap> bitmaps;
    /**
     * Both borders are zero until their setters run; the corner radius and the borders can change
     * after construction.
     */
    public int cornerRadius;
    public final boolean mirror;
    public final boolean cropToFill;
    public final float rotation;
    public int outerBorder;
    public int innerBorder;

    public CollageConfigInfo(List<List<Point>> regions, List<List<PointF>> borderPoints, List<Bitmap> bitmaps,
                             int cornerRadius, boolean mirror, boolean cropToFill, float rotation) {
        this.regions = regions;
        this.borderPoints = borderPoints;
        this.bitmaps = bitmaps;
        this.cornerRadius = cornerRadius;
        this.mirror = mirror;
        this.cropToFill = cropToFill;
        this.rotation = rotation;
    }

    /** The border along the collage's outer edge. */
    public void setOuterBorder(int outerBorder) {
        this.outerBorder = outerBorder;
    }

    /** The border between two cells. */
    public void setInnerBorder(int innerBorder) {
        this.innerBorder = innerBorder;
    }
}
