/*
 * Each download is queued as a task on one worker thread, so downloads run in the order download()
 * is called. start() must come before any download(). stop() shuts the executor down, and later
 * download() calls do nothing until start() is called again.
 */
package transfer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.media.FileUtils;

/**
 * Downloads images to a local file one after another on its own thread (start() to stop()) and tells the
 * listener, with the save path, whether it worked.
 */
public class ImageLoader {

    public interface ImageLoadListener {
        void onImageLoaded(boolean success, String savePath);
    }

    private ExecutorService worker;

    public synchronized void start() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void stop() {
        if (worker != null) {
            // shutdownNow drops tasks that have not started, so their listeners are never called.
            worker.shutdownNow();
            worker = null;
        }
    }

    public synchronized void download(final String url, final String savePath, final ImageLoadListener listener) {
        // Calls made before start() or after stop() are ignored without telling the listener.
        if (worker == null) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    // Any other status, such as 404, leaves ok false and nothing is written.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        try {
                            ok = FileUtils.writeStreamToFile(savePath, in);
                        } finally {
                            in.close();
                        }
                    }
                } catch (Exception e) {
                    // Failures, including the 10 s connect or 30 s read timeout, land here with ok
                    // still false, so the listener still hears of them.
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // The listener is called on the worker thread, not on the thread that called
                // download().
                if (listener != null) {
                    listener.onImageLoaded(ok, savePath);
                }
            }
        });
    }
}
