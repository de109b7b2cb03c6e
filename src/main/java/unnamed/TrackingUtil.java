package unnamed;

import com.flurry.android.FlurryAgent;

/**
 * Times how long the user spends on one tool.
 */
public class TrackingUtil {

    public static void startEvent(String event) {
        // Starts a timed event that runs until endEvent is called with the same name.
        FlurryAgent.logEvent(event, true);
    }

    public static void endEvent(String event) {
        FlurryAgent.endTimedEvent(event);
    }
}
