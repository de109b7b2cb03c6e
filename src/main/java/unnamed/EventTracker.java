/*
 * Sends analytics events to Answers, either as one event with a single attribute or as open and
 * done events named with the prefix FeatureOpen_ or FeatureDone_ before the feature.
 */
package unnamed;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * The same home-screen events as AnalyticsTracker, sent to Answers.
 */
public class EventTracker {

    public static void logEvent(String event, String key, String value) {
        Answers.getInstance().logCustom(new CustomEvent(event).putCustomAttribute(key, value));
    }

    public static void logFeatureOpen(String feature) {
        Answers.getInstance().logCustom(new CustomEvent("FeatureOpen_" + feature));
    }

    public static void logFeatureDone(String feature) {
        Answers.getInstance().logCustom(new CustomEvent("FeatureDone_" + feature));
    }
}
