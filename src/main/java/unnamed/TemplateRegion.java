package unnamed;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * One photo cell of a collage template: its polygon, as fractions of the template's width and
 * height, and for each corner whether its x and its y lie on the template's outer edge (1) or
 * inside (0).
 */
public class TemplateRegion {
    public List<PointF> points = new ArrayList<PointF>();
    /**
     * One entry per corner, in the same order as points. (1, 0) means x lies on the outer edge and
     * y inside.
     */
    public List<PointF> borderPoints = new ArrayList<PointF>();
}
