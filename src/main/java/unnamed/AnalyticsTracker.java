package unnamed;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Screens, camera facts and errors for analytics.
 */
public class AnalyticsTracker {

    public static void trackScreen(String screen) {
        // For example, trackScreen("Gallery") logs the event "Screen_Gallery".
        FlurryAgent.logEvent("Screen_" + screen);
    }

    public static void trackError(String message) {
        FlurryAgent.logEvent("Error", singleton("Message", message));
    }

    public static void trackPreviewRatio(String previewRatio, String desiredRatio) {
        Map<String, String> parameters = singleton("Preview", previewRatio);
        // Both ratios go into one event as separate parameters.
        parameters.put("Desired", desiredRatio);
        FlurryAgent.logEvent("PreviewRatio", parameters);
    }

    private static Map<String, String> singleton(String key, String value) {
        // A new mutable map on every call, so callers such as trackPreviewRatio can add further
        // keys.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(key, value);
        return parameters;
    }

    public static void logEvent(String event, String key, String value) {
        FlurryAgent.logEvent(event, singleton(key, value));
    }

    /** A feature (such as "Camera" or "Gallery") the user opened. */
    public static void logFeatureOpen(String feature) {
        FlurryAgent.logEvent("FeatureOpen_" + feature);
    }

    /** A feature the user went through to its end. */
    public static void logFeatureDone(String feature) {
        FlurryAgent.logEvent("FeatureDone_" + feature);
    }

    /** A collage's filter settings as it is saved. */
    public static void trackEvent(Map<String, String> parameters) {
        // Every entry of the map becomes a parameter of the "Filter_Saved" event.
        FlurryAgent.logEvent("Filter_Saved", parameters);
    }
}
