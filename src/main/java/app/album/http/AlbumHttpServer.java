/*
 * Runs one HTTP server on port 1999 that answers album requests from paired devices. serve reads
 * the Device-Id header. It replies with code 3 when the header is missing, and with UnPairedClient
 * when AlbumDeviceManager does not know the device. Otherwise it dispatches by URI prefix to the
 * file, setting or device manager. start and stop lock the instance and act only when the running
 * state would change. A successful start stores its logger in a static field, so the static
 * copyStreamBody can also log read failures there.
 */
package app.album.http;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumSettingManager;

import app.status.ResultCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class AlbumHttpServer extends httpd.HttpServer {
    /**
     * volatile is required by the double-checked locking in getInstance, so that other threads see
     * a fully constructed server and not a partly built one.
     */
    private static volatile AlbumHttpServer instance;
    private Logger logger = Logger.getLogger("AlbumHttpServer");

    String tag = "AlbumHttpServer D";
    private AlbumHttpServer() {
        super(1999);
    }

    public static AlbumHttpServer getInstance() {
        if(instance == null) {
            synchronized (AlbumHttpServer.class) {
                if(instance == null) {
                    instance = new AlbumHttpServer();
                }
            }
        }

        return instance;
    }

    /**
     * Copies contentLength bytes in chunks of at most 1 MiB. For example, 2,500,000 bytes go as
     * reads of 1,048,576, 1,048,576 and 402,848. A non-numeric header makes Long.valueOf throw
     * NumberFormatException. Neither stream is closed or flushed here, so the caller still owns
     * both.
     */
    public static void copyStreamBody(InputStream body, OutputStream output, String contentLengthString) throws IOException {
        long contentLength = Long.valueOf(contentLengthString);
        BufferedInputStream bs = new BufferedInputStream(body);
        byte[] buffer = new byte[1024*1024];
        long total = 0;
        long max_read =1024*1024;
        long read = 0;
        while (total < contentLength) {
            long toRead = Math.min(max_read, contentLength-total);

            read = bs.read(buffer, 0, (int)toRead);
            if (read > 0) {
                output.write(buffer, 0, (int)read);
                total += read;
            }
            // End of stream before contentLength: the remaining count is logged and the loop
            // stops. No exception reaches the caller, so output simply holds fewer bytes than
            // announced.
            if (read < 0) {
                String msg = "Fail to getStreamBody; read = " + read + "; contentLength = " + contentLengthString + "; remaining = " + (contentLength - total)  + "; total = " + contentLength;
                Log.d("AlbumHttpServer", msg);
                // startedLogger is set only after a successful start, so before that the failure
                // is recorded only through Log.d.
                if (startedLogger != null)
                    startedLogger.error(msg);
                break;
            }
        }
    }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8. The header is looked up with a
     * lower-case key, so the request's header map must be keyed in lower case. A missing or
     * non-numeric length, or any exception while reading, is caught and printed, and the method
     * returns null. A body cut short returns the bytes read so far.
     */
    public static String readBody(httpd.HttpServer.ApiRequest apiRequest) {
        int contentLength = 0;
        ByteArrayOutputStream bo = null;
        try {
            String lengthString = apiRequest.getHeaders().get("Content-Length".toLowerCase());
            contentLength = Integer.valueOf(lengthString);
            BufferedInputStream bs = new BufferedInputStream(apiRequest.getInputStream());
            bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024*1024];
            int max_read =1024*1024;
            while (contentLength > 0) {
                int toRead = Math.min(max_read, contentLength);
                int read = bs.read(buffer, 0, toRead);
                if (read > 0) {
                    bo.write(buffer, 0, read);
                    contentLength -= read;
                }
                if (read < 0) {
                    break;
                }
            }
            // toString runs before the finally block closes bo, so closing cannot affect the
            // returned text.
            return bo.toString("utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Locks the same monitor as start and stop, so the count is never read halfway through one of
     * them.
     */
    public int getConnectionCount() {
        synchronized (this) {
            return super.getCount();
        }
    }

    @Override
    public ApiResponse serve(ApiRequest apiRequest) {
        String deviceId = apiRequest.getHeaders().get("Device-Id".toLowerCase());

        Log.d(tag, "serve: session "+ "Headers " + apiRequest.getHeaders());
        // A missing or empty Device-Id skips all dispatch and reaches the code 3 reply at the end.
        if (!TextUtils.isEmpty(deviceId)) {
            if (AlbumDeviceManager.getInstance().hasDevice(deviceId)) {
                String uriString = apiRequest.getUri();
                // Prefixes are matched with their trailing slash. For example, "/file/list" goes
                // to the file manager, while "/files" falls through to Function_Not_Exist. Each
                // ApiResult reply has HTTP status 200, and the outcome travels in its code.
                if (uriString.startsWith("/file/")) {
                    return AlbumFileManager.getInstance().handleHttpRequest(apiRequest);
                } else if (uriString.startsWith("/setting/")) {
                    return AlbumSettingManager.getInstance().handleRequest(apiRequest);
                } else if (uriString.startsWith("/device/")) {
                    return AlbumDeviceManager.getInstance().handleRequest(apiRequest);
                } else {
                    return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + uriString);
                }
            } else {
                // Unpaired
                return ApiResult.codeAndMessage(ResultCode.UnPairedClient.getNumber(), "Unpaired Device");
            }

        }


        return ApiResult.codeAndMessage(3, "Device id is null");
    }

    /**
     * Static so that the static copyStreamBody can reach it; it is written only by start.
     */
    private static Logger startedLogger;

    @Override
    public void start() {
        synchronized (this) {
            // The isRunning check turns a repeated start into a no-op while the server runs.
            if (!isRunning()) {
                try {
                    super.start();
                    String msg = "Start server:";
                    logger.error(msg);
                    startedLogger = logger;
                } catch (IOException e) {
                    e.printStackTrace();
                    String msg = "Fail to start server:" + e.toString();
                    logger.error(msg);
                }
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            // startedLogger is not cleared here, so after stop copyStreamBody keeps logging to it.
            if (isRunning()) {
                super.stop();
            }
        }
    }
}
