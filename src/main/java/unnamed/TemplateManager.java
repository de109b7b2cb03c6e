/*
 * Loads the collage templates once from assets/templates.json and looks them up by id or by shape.
 * The JSON is an array of objects with id, ratio and regions, where each region has points and
 * border arrays of [x, y] pairs. getInstance builds the single instance on first use and parses
 * the whole file in the constructor, so later lookups only scan the list in file order.
 */
package unnamed;

import android.graphics.PointF;

import com.brinedor.starcamera.application.InstaCameraApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The collage templates shipped in assets/templates.json.
 */
public class TemplateManager {
    /**
     * Stays null until a constructor call succeeds, so a failed load is retried on the next
     * getInstance.
     */
    private static TemplateManager instance;
    private final ArrayList<TemplateData> templates = new ArrayList<TemplateData>();

    private TemplateManager() {
        try {
            InputStream in = InstaCameraApplication.appContext.getAssets().open("templates.json");
            // available() is taken as the full length of the asset, and the loop below fills
            // exactly that many bytes.
            byte[] data = new byte[in.available()];
            try {
                int read = 0;
                while (read < data.length) {
                    read += in.read(data, read, data.length - read);
                }
            } finally {
                in.close();
            }
            JSONArray list = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                TemplateData template = new TemplateData();
                template.id = item.getInt("id");
                template.ratio = (float) item.getDouble("ratio");
                JSONArray regions = item.getJSONArray("regions");
                for (int r = 0; r < regions.length(); r++) {
                    TemplateRegion region = new TemplateRegion();
                    JSONArray points = regions.getJSONObject(r).getJSONArray("points");
                    JSONArray border = regions.getJSONObject(r).getJSONArray("border");
                    // Border pairs are read at the same index as the points, so each border array
                    // needs at least as many entries as its points array.
                    for (int p = 0; p < points.length(); p++) {
                        region.points.add(point(points.getJSONArray(p)));
                        region.borderPoints.add(point(border.getJSONArray(p)));
                    }
                    template.regions.add(region);
                }
                templates.add(template);
            }
        } catch (IOException | JSONException e) {
            // Any read or parse error makes the constructor, and therefore getInstance, throw
            // instead of handing out a partial list.
            throw new IllegalStateException("templates.json cannot be read", e);
        }
    }

    /**
     * Reads the first two numbers of the pair as x and y.
     */
    private static PointF point(JSONArray xy) throws JSONException {
        return new PointF((float) xy.getDouble(0), (float) xy.getDouble(1));
    }

    /**
     * Synchronized so that two threads cannot both build and parse the file.
     */
    public static synchronized TemplateManager getInstance() {
        if (instance == null) {
            instance = new TemplateManager();
        }
        return instance;
    }

    /** The template with that id; the first one for an unknown id. */
    public TemplateData getTemplate(int id) {
        // The first template in file order wins when ids repeat; an empty template list makes the
        // fallback get(0) throw.
        for (TemplateData template : templates) {
            if (template.id == id) {
                return template;
            }
        }
        return templates.get(0);
    }

    /** The single-photo template whose width / height ratio is nearest to the photo's. */
    public TemplateData getTemplateByRatio(float ratio) {
        TemplateData nearest = null;
        for (TemplateData template : templates) {
            // Only single-cell templates are considered; the strict less-than keeps the earlier
            // one on a tie. With ratios 1.0, 0.75 and 1.33 and a photo of 0.8, the differences are
            // 0.2, 0.05 and 0.53, so 0.75 is chosen.
            if (template.regions.size() == 1
                    && (nearest == null || Math.abs(template.ratio - ratio) < Math.abs(nearest.ratio - ratio))) {
                nearest = template;
            }
        }
        // Null when no template has exactly one region.
        return nearest;
    }
}
