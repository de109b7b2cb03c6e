package unnamed;

/**
 * What the selfie video screen tells its host.
 */
public interface RecordCallback {
    void onBackClicked();

    /** The user tapped the preview to focus the back camera. */
    void onFocusRequested();

    /** The user asked for the other camera. */
    void onPreviewReady();

    void onPreviewSizeChanged(int width, int height);

    /** A recording is finished and kept in the file at the path. */
    void onRecordFinished(String path);
}
