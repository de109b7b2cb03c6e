package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A collage template: its id, its width / height ratio and its photo cells.
 */
public class TemplateData {
    public int id;
    /**
     * Width divided by height, so 2 means twice as wide as tall.
     */
    public float ratio;
    public List<TemplateRegion> regions = new ArrayList<TemplateRegion>();
}
