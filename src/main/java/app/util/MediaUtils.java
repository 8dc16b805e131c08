/*
 * Decides whether the device has a decoder for a video's codec, size and frame rate, and caches
 * each answer by path. It also builds thumbnails. Images and videos are first looked up in
 * MediaStore. Failing that, images are decoded directly and videos are rendered only when
 * isVideoSupported says a decoder fits. Image results are then rotated to match their EXIF
 * orientation. getThumbnail calls isVideoSupported, which reads metadata and track formats and
 * passes them to isVideoSizeSupported.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaUtils {

    /**
     * Process-wide cache keyed by the exact path string. Only checks that finish are stored; one
     * that throws returns false without an entry and is retried on the next call.
     */
    public static Map<String, Boolean> videoSupportCache = new ConcurrentHashMap<>();

    public static boolean isVideoSupported(String path) {
        // ConcurrentHashMap rejects null keys, so a null path throws NullPointerException here,
        // outside the try.
        if (videoSupportCache.containsKey(path)) {
            return videoSupportCache.get(path);
        }
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            boolean supported = false;
            m.setDataSource(path);
            String mime = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String widthStr = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Capture frame rate is often absent. The video tracks are always scanned for the
            // codec mime. Without a capture frame rate, the last track with a frame rate sets
            // both fps and mime; otherwise the last video track sets the mime.
            String fps = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            boolean fpsMissing = fps == null;
            {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    mediaExtractor.setDataSource(path);
                    int trackCount = mediaExtractor.getTrackCount();
                    for (int index = 0 ; index < trackCount ; index++) {
                        MediaFormat format = mediaExtractor.getTrackFormat(index);
                        String mimeType = format.getString(MediaFormat.KEY_MIME);
                        if (mimeType == null || !mimeType.startsWith("video/")) {
                            continue;
                        }
                        if (!fpsMissing) {
                            mime = mimeType;
                        } else if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                            // The integer frame rate becomes a string so the parse below treats
                            // both sources the same way.
                            fps = "" + format.getInteger(MediaFormat.KEY_FRAME_RATE);
                            mime = mimeType;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
            }
            // If width, height or fps is still null, parsing throws. The catch returns false and
            // nothing is cached. A null mime matches no decoder and gives false.
            supported = isVideoSizeSupported(mime, Integer.parseInt(widthStr), Integer.parseInt(heightStr), Double.parseDouble(fps));

            videoSupportCache.put(path, supported);
            return supported;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // release is declared to throw IOException, hence the separate catch.
                m.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when every route fails. If FileUtils.getMimeType returns null, startsWith
     * throws and the outer catch returns null.
     */
    public static Bitmap getThumbnail(Context context, String path, int size) {
        Bitmap result = null;
        try {
            boolean isImage = FileUtils.getMimeType(path).startsWith("image");
            Uri uri;
            if (isImage) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            ContentResolver cr = context.getContentResolver();
            // Finds the MediaStore row whose DATA column equals the path exactly. The image column
            // names are also used for the video table, where _ID and DATA have the same names.
            Cursor cursor = cr.query(uri,new String[]{MediaStore.Images.Media._ID},MediaStore.Images.ImageColumns.DATA + " = ?",new String[]{path},null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    if (isImage)
                        result = MediaStore.Images.Thumbnails.getThumbnail(cr, id, size, null);
                    else
                        result = MediaStore.Video.Thumbnails.getThumbnail(cr, id, size, null);
                }
                cursor.close();
            }
            if (result == null) {
                if (isImage) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        options.inJustDecodeBounds = false;
                        // Downsamples by width over 500, ignoring size. A 4000-pixel-wide image
                        // gives 8. A 3000-pixel width gives 6, which the decoder rounds down to 4.
                        // Widths under 1000 give 0 or 1, meaning no downsampling.
                        options.inSampleSize = options.outWidth / 500;
                        result = BitmapFactory.decodeFile(path, options);
                    }
                } else {
                    try {
                        // A video whose codec, size or rate no decoder supports gets no thumbnail.
                        if(MediaUtils.isVideoSupported(path)) {
                            result = ThumbnailUtils.createVideoThumbnail(path, size);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // EXIF rotation is applied only to images, including thumbnails that came from
            // MediaStore.
            if (result != null && isImage) {
                try {
                    ExifInterface exifInterface =  new ExifInterface(path);
                    int attributeInt =  exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    int rotationAngle = 0;
                    // Flip and transpose orientations leave the angle at 0, so the bitmap is
                    // returned unrotated.
                    if (attributeInt != ExifInterface.ORIENTATION_UNDEFINED) {
                        int width = result.getWidth();
                        int height = result.getHeight();
                        Matrix matrix = new Matrix();
                        switch (attributeInt) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotationAngle = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotationAngle = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotationAngle = 270;
                                break;
                        }
                        if (rotationAngle > 0) {
                            matrix.postRotate(rotationAngle);
                            // The matrix rotates while copying. The source is recycled afterwards,
                            // so only the returned copy may be used.
                            Bitmap bmp = Bitmap.createBitmap(result, 0, 0, width, height, matrix, true);
                            result.recycle();
                            return bmp;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Checks decoders only and compares types case-insensitively. The first decoder listing the
     * mime decides the answer, even if a later one could handle the size. Returns false when none
     * lists it.
     */
    public static boolean isVideoSizeSupported(String mime, int width, int height, double fps){
        MediaCodecList mediacodeclist = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediainfo = mediacodeclist.getCodecInfos();
        for (MediaCodecInfo mci : mediainfo) {
            if (mci.isEncoder())
                continue;
            for (String type: mci.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime))
                    continue;
                MediaCodecInfo.CodecCapabilities cap =  mci.getCapabilitiesForType(type);
                MediaCodecInfo.VideoCapabilities vcaps = cap.getVideoCapabilities();
                return vcaps.areSizeAndRateSupported(width, height ,fps);
            }
        }
        return false;
    }
}
