/*
 * Runs a small HTTP server, on port 18990 plus 0 to 99, that serves local media files and proxied
 * remote streams to DLNA renderers. getRedirectHttpUrl stores a remote link in links under a
 * generated key and returns a local URL for it. getFilePath maps each incoming path back either to
 * such a link or to a URL-decoded local file path. The GET handler proxies remote links through
 * HttpRedirectInterceptor. It re-encodes images as JPEG after downsampling and EXIF rotation,
 * sends embedded artwork for /thumbnail paths, and sends other media files unchanged. The final
 * port is only known after start has bound the socket.
 */
package com.obtazo.lib.dlna.dms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.obtazo.lib.dlna.util.MediaFileUtil;

import com.koushikdutta.async.AsyncServerSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

public class LocalMediaServer {
    private static float MaxImageLength = 3840.f;
    private static int MaxImageSize = 8294400; // 3840 x 2160 pixels
    private Logger Log4j = Logger.getLogger(LocalMediaServer.class.getSimpleName());
    private AsyncHttpServer mServer;

    /**
     * Starting port. The constructor adds 0 to 99, and start() replaces the value with the port
     * the socket actually bound.
     */
    private int mPort = 18990;
    /**
     * Maps the key that follows "/path=" (for example "<millis>.mp4") to the remote link it stands
     * for. Only getRedirectHttpUrl adds entries, and getFilePath reads them.
     */
    private Map<String, LinkObject> links = new HashMap<>();

    // 0: low, 1: normal, 2: high JPEG quality
    public static int sQuality = 1;

    public LocalMediaServer() {
        mPort += new Random().nextInt(100);
    }

    /**
     * Doubles the sample size until the downsampled pixel count fits MaxImageSize. For example,
     * 4000 x 3000 gives 12,000,000 pixels, which exceeds 8,294,400, so 2 is tried: 12,000,000 / 4
     * = 3,000,000 fits, and 2 is returned. An image already within the limit gets 1.
     */
    private int getBitmapInSampleSize(int Height, int Width) {
        // Raw height and width of image
        final int halfHeight = Height;
        final int halfWidth = Width;

        // Smallest power of 2 that brings the pixel count down to MaxImageSize.
        int inSampleSize = 1;
        while ((halfHeight * halfWidth) / (inSampleSize * inSampleSize) > MaxImageSize) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Maps sQuality to a JPEG quality: 0 gives 50, 1 gives 70 and 2 gives 100. Any other value
     * falls back to 60.
     */
    private int getCompressValue() {
        switch (sQuality) {
            case 0:
                return 50;
            case 1:
                return 70;
            case 2:
                return 100;
        }
        return 60;
    }

    /**
     * A bounds-only decode comes first so that the sample size is known before any pixels are
     * allocated. The image is then decoded in RGB_565, which uses two bytes per pixel. The EXIF
     * rotation is applied only when the decoded size differs from reqWidth x reqHeight and the
     * angle is non-zero. A failed decode or an OutOfMemoryError yields null.
     */
    public Bitmap decodeSampleBitmapFromFile(String imagePath, int reqWidth, int reqHeight) {
        int rotateValue = getRotateValue(imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        options.inSampleSize = getBitmapInSampleSize(options.outHeight, options.outWidth);
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;
        try {
            if (null != (bitmap = BitmapFactory.decodeFile(imagePath, options))) {
                if (!(reqHeight == bitmap.getHeight() && reqWidth == bitmap.getWidth())) {
                    if (rotateValue != 0) {
                        Bitmap tmp = bitmap;
                        bitmap = rotateBitmap(bitmap, rotateValue, reqWidth, reqHeight);
                        tmp.recycle();
                    }
                    return bitmap;
                }

            }
        } catch (OutOfMemoryError e) {
            Log4j.debug("Decode local file: OutOfMemoryError");
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * There are three outcomes. A null path gives a LinkObject with a null url, which the GET
     * handler answers with 404. A path that does not start with "/path=" is URL-decoded as a local
     * file path, or becomes "" if decoding fails. A "/path=<key>" path returns the registered link
     * for that key, or null when the key is unknown.
     */
    public LinkObject getFilePath(String originPath) {
        String outPath = originPath;
        if (outPath == null) {
            return new LinkObject(outPath, false);
        } else if (!outPath.startsWith("/path=")) {
            try {
                outPath = URLDecoder.decode(outPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                outPath = "";
            }
            return new LinkObject(outPath, false);
        } else {
            // Splitting "/path=abc.mp4" on "path=" gives ["/", "abc.mp4"], so key[1] is the
            // registered key.
            String[] key = outPath.split("path=");
            if (key.length > 1 && links.containsKey(key[1])) {
                return links.get(key[1]);
            }
        }
        return null;
    }

    public int getPort() {
        return mPort;
    }

    public String getRedirectHttpUrl(String host, String hlsLink) {
        String httpUrl = "http://" + host + ":" + mPort + "/path=";

        String tmp = System.currentTimeMillis() + ".mp4";
        httpUrl = httpUrl + tmp;
        links.put(tmp, new LinkObject(hlsLink, true));
        return httpUrl;
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees. Any other orientation value, a
     * missing tag or an unreadable file gives 0.
     */
    public int getRotateValue(String path) {
        int degree = 0;
        try {
            //为保证所有图片文件方向的正确性，最保险的方法是读取拍摄方向属性(Orientation)
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e) {
            degree = 0;
        }
        return degree;
    }

    /**
     * Returns the file's embedded picture, such as album art, as a stream. It returns null when
     * there is no picture or extraction throws an Exception. The retriever is released in the
     * finally block.
     */
    public InputStream loadData(File file) {
        try {
            MediaMetadataRetriever myRetriever = new MediaMetadataRetriever();
            InputStream inputStream = null;
            try {
                myRetriever.setDataSource(file.getAbsolutePath());
                byte[] bytes = myRetriever.getEmbeddedPicture();
                if (bytes != null && bytes.length > 0) {
                    inputStream = new ByteArrayInputStream(bytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                myRetriever.release();
            }
            return inputStream;
        } catch (Throwable t) {
            // release() may throw a checked exception; pass it on unchanged
            throw rethrow(t);
        }
    }

    /**
     * Rotates the whole bitmap by angel degrees with filtering. createBitmap computes the new
     * bounds, so a 90-degree turn swaps width and height. The source is recycled when a new bitmap
     * was created.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int angel, int showWidth, int showHeight) {
        Bitmap resizedBitmap;

        Matrix matrix = new Matrix();
        matrix.postRotate(angel);
        // 创建新的图片
        resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (resizedBitmap != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Registers a catch-all GET handler and a HEAD handler, then binds the socket. Both handlers
     * resolve request paths through getFilePath.
     */
    public void start() throws IOException {
        mServer = new AsyncHttpServer();
        mServer.get(".*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String originPath = request.getPath();

                Log4j.debug("AsyncHttpServer:get: " + originPath);

                LinkObject linkObject = getFilePath(originPath);
                // An unknown "/path=" key gives a null LinkObject. That case, like a null or empty
                // url, ends in 404 just below.
                originPath = linkObject != null ? linkObject.url : null;

                if (null == originPath || originPath.isEmpty()) {
                    response.code(404);
                    response.end();
                    return;
                }

                // redirectStreamOkHttp ends the response itself, which is why response.end() at
                // the bottom is only in the local-file branch.
                if (linkObject.isNeedRedirect) {
                    response.code(200);
                    // 设置重定向路径
                    HttpRedirectInterceptor.redirectStreamOkHttp(originPath, "GET", request,
                            response);
                } else {
                    boolean isThumbnail = false;
                    // A "/thumbnail" prefix selects the embedded-picture branch, and the rest of
                    // the path names the media file. For example, "/thumbnail/sdcard/a.mp3"
                    // becomes "/sdcard/a.mp3".
                    if (originPath.startsWith("/thumbnail")) {
                        isThumbnail = true;
                        originPath = originPath.replace("/thumbnail", "");
                    }

                    File file = new File(originPath);
                    // Only media files are served, as mirror() and setNextFile() only publish those.
                    if (file.exists() && file.canRead() && MediaFileUtil.isMediaFile(file)) {
                        response.code(200);
                        String mimeType = MediaFileUtil.getMimeType(originPath);
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG",
                                "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        // Images are labelled image/jpeg because the full-size branch below
                        // re-encodes them as JPEG.
                        if (mimeType.startsWith("image")) {
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Interactive");
                            response.getHeaders().add("CONTENT-TYPE", "image/jpeg");
                        } else {
                            response.getHeaders().add("CONTENT-TYPE", mimeType);
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        }

                        if (!isThumbnail) {
                            if (mimeType.startsWith("image")) {
                                // These values do not limit the output size. They only decide
                                // whether the EXIF rotation is skipped, which happens when the
                                // decoded image is exactly 1280 x 720.
                                int width = 1280;
                                int height = 720;
                                Bitmap bitmap = decodeSampleBitmapFromFile(originPath, width,
                                        height);
                                if (null != bitmap) {
                                    // The whole JPEG is built in memory so that its exact length
                                    // can be sent. If decoding returned null, nothing is streamed
                                    // and the 200 response ends with an empty body.
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    int qty = getCompressValue();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, qty, baos);
                                    byte[] byteArray = baos.toByteArray();
                                    final ByteArrayInputStream is = new ByteArrayInputStream(
                                            byteArray);
                                    bitmap.recycle();
                                    response.sendStream(is, byteArray.length);
                                }
                            } else {
                                response.sendFile(file);
                            }
                        } else {
                            InputStream in = loadData(file);
                            if (in != null) {
                                try {
                                    // For a ByteArrayInputStream, available() is the full number
                                    // of bytes, so the whole picture is sent.
                                    response.sendStream(in, in.available());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                response.code(404);
                            }
                        }
                    } else {
                        // 没有该文件，返回404
                        response.code(404);
                    }
                    response.end();
                }
            }
        });

        // HEAD answers with headers only. A registered redirect link is accepted without
        // contacting the remote server. Any other path is decoded with Uri.decode and must name a
        // readable media file.
        mServer.addAction("HEAD", ".*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String newPath, originPath = request.getPath();

                Log4j.debug("AsyncHttpServer:head: " + originPath);

                LinkObject linkObject = getFilePath(originPath);

                String decodedPath = Uri.decode(originPath);
                if (!TextUtils.isEmpty(decodedPath)) {
                    if (linkObject != null && linkObject.isNeedRedirect) {
                        newPath = originPath;
                    } else {
                        newPath = decodedPath;
                    }
                    File file = new File(newPath);
                    if ((linkObject != null && linkObject.isNeedRedirect) || (file.exists() && file.canRead() && MediaFileUtil.isMediaFile(file))) {
                        response.code(200);
                        response.getHeaders()
                                .set("SERVER", "android/4.0 UPnP/1.0 DLNADOC/1.50 Example-Server/1.0");
                        Time now = new Time();
                        now.setToNow();
                        String date = now.toString();
                        response.getHeaders().add("DATE", date);
                        response.getHeaders().add("ACCEPT-RANGES", "bytes");
                        response.getHeaders().add("TRANSFER-ENCODING", "chunked");
                        response.getHeaders().add("CONNECTION", "Keep-Alive");
                        // writeHead sends the status line and headers before end(), and no body
                        // follows.
                        response.writeHead();
                    } else {
                        // 没有该文件，返回404
                        response.code(404);
                    }
                } else {
                    // 没有该文件，返回404
                    response.code(404);
                }
                response.end();
            }
        });
        // listen returns null when binding fails. On success, the port actually bound replaces
        // mPort.
        AsyncServerSocket socket = mServer.listen(mPort);
        if (socket != null) {
            mPort = socket.getLocalPort();
        } else {
            throw new IOException("Cannot listen on port " + mPort);
        }
    }

    /**
     * Does nothing before start(), because mServer is still null then.
     */
    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Throws any Throwable without wrapping it. At the call site T is inferred as
     * RuntimeException, so the compiler accepts an undeclared checked exception, and the erased
     * cast does not change the object at runtime. The RuntimeException return type only lets
     * callers write "throw rethrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Result of getFilePath. When isNeedRedirect is false, url is a local file path; when it is
     * true, url is a remote stream link to proxy.
     */
    public class LinkObject {
        String url;
        boolean isNeedRedirect;

        public LinkObject(String url, boolean isNeedRedirect) {
            this.url = url;
            this.isNeedRedirect = isNeedRedirect;
        }
    }
}
