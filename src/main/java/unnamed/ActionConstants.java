package unnamed;

/**
 * Broadcast actions inside the app.
 */
public class ActionConstants {
    /** The filter list has changed. */
    public static final String ACTION_FILTER_UPDATE = "com.neptune.camera.action.FILTER_UPDATE";
}
