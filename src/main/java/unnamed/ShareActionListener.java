package unnamed;

/**
 * Told which share target was picked, and by which view.
 */
public interface ShareActionListener {
    void onShareAction(String shareType, Object source);
}
