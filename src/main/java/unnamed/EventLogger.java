package unnamed;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;

import java.util.Collections;

/**
 * Sends one analytics event to both reporters.
 */
public class EventLogger {

    public static void log(String event, String key, String value) {
        // Both reporters get the same event with one attribute.
        FlurryAgent.logEvent(event, Collections.singletonMap(key, value));
        Answers.getInstance().logCustom(new CustomEvent(event).putCustomAttribute(key, value));
    }

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    /** Something the user did, such as picking a photo. */
    public static void logAction(String action) {
        // "Pick" is logged as "Action_Pick".
        logEvent("Action_" + action);
    }
}
