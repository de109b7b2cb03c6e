package unnamed;

/**
 * Progress and outcome of one ImageDownloader download.
 */
public interface DownloadListener {
    void onStart();

    /**
     * length is -1 when the server sends no content length.
     */
    void onProgress(long current, long length);

    void onSuccess(int index, byte[] data);

    void onFailure(int index, String url);
}
