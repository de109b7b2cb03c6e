/*
 * Each call starts a new thread that fetches the URL, holds the whole body in memory and reports
 * start, progress, and either the bytes or a failure to the listener. Every callback runs on that
 * background thread, and the index it passes is always 0.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL on a background thread and hands its bytes to the listener.
 */
public class ImageDownloader {

    public void download(Context context, final String url, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // Any status other than 200 is a failure. The finally block still
                        // disconnects.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            listener.onFailure(0, url);
                            return;
                        }
                        // This is -1 when the server sends no length, so onProgress may receive -1
                        // as its total.
                        long length = connection.getContentLengthLong();
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            // Reports the running total of bytes after each chunk, not the size of
                            // the chunk.
                            listener.onProgress(out.size(), length);
                        }
                        listener.onSuccess(0, out.toByteArray());
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    listener.onFailure(0, url);
                }
            }
        }).start();
    }
}
