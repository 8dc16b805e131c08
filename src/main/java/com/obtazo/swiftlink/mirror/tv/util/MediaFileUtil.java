/*
 * Static helpers over the Android MediaStore that build a thumbnail for a file path, count images,
 * and list either image folders or the images under a folder. Listings go through
 * getMediaStoreFiles, which reads the DATA path column of every matching row into a HashSet of
 * File objects, or of their parent folders. getMediaFiles narrows the query with a LIKE prefix
 * built by getLikeSelection and getLikeSelectionArgs. When nothing matches, the query helpers
 * return null instead of an empty collection.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import app.util.FileUtils;

public class MediaFileUtil{
    /**
     * kind is passed unchanged to the MediaStore thumbnail lookup and to createVideoThumbnail.
     * Every exception is caught and printed, so the caller gets null whenever no bitmap could be
     * produced.
     */
    public static Bitmap getThumbnail(Context context, String path, int kind) {
        Bitmap bitmap = null;
        try {
            // Any MIME type that does not start with "image" is handled as video.
            boolean isImage = FileUtils.getMimeType(path).startsWith("image");
            Uri uri = null;
            String selection = MediaStore.MediaColumns.DATA + " = ?";
            String[] selectionArgs = new String[] { path };
            String[] projection = new String[] { MediaStore.MediaColumns._ID };
            if (isImage) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else { // not image
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            ContentResolver cr = context.getContentResolver();
            // Finds the store row whose DATA column equals the path exactly, because thumbnails
            // are fetched by row id.
            Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                cursor.close();
                if (isImage) {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, null);
                } else {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, kind, null);
                }
            } else if (cursor != null) {
                cursor.close();
            }
            // try to create thumbnail by raw file
            if (bitmap == null) {
                if (isImage) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        options.inJustDecodeBounds = false;
                        // Scales toward a width of about 120 px. A 4000 px width gives 33, which
                        // the decoder rounds down to 32, producing 125 px; widths under 240 give 0
                        // or 1, which decode at full size.
                        options.inSampleSize = options.outWidth / 120;
                        bitmap = BitmapFactory.decodeFile(path, options);
                    }
                } else {
                    bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
                }
            }
            // if image, rotate
            if (bitmap != null && isImage) {
                try {
                    // A missing orientation tag yields 0, which equals ORIENTATION_UNDEFINED and
                    // skips rotation.
                    int exifOrientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        int degree = 0;
                        Matrix m = new Matrix();
                        // Only the three pure rotations set a degree; flip and transpose
                        // orientations leave it 0, so the bitmap is kept as is.
                        switch (exifOrientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                degree = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                degree = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                degree = 270;
                                break;
                            default:
                                break;
                        }
                        if (degree > 0) {
                            m.postRotate(degree);
                            // Builds a rotated copy and recycles the source. If rotation fails,
                            // the inner catch keeps the unrotated bitmap.
                            Bitmap rotate = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
                            bitmap.recycle();
                            bitmap = rotate;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static int getImageCount(Context context) {
        // With no selection, every image row in external storage is counted.
        int count = getMediaStoreFileCount(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        return count;
    }

    private static int getMediaStoreFileCount(Context context, Uri rootUri, String where, String[] selectionArgs) {
        String[] projection = new String[]{MediaStore.MediaColumns._ID};
        Cursor cursor = context.getContentResolver().query(rootUri, projection, where, selectionArgs, null);
        if (cursor != null) {
            // The result is the number of rows; a null cursor counts as 0.
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    public static Collection<File> getImageFolders(Context context) {
        return getMediaFolders(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    private static Collection<File> getMediaFolders(Context context, Uri rootUri) {
        // parent=true collects each file's directory, and the set merges folders holding several
        // images into one entry.
        return getMediaStoreFiles(context, rootUri, null, null, true);
    }

    public static Collection<File> getImagesUnderFolder(Context context, String folderPath, boolean onlyDirectChildren) {
        return getMediaFiles(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folderPath, onlyDirectChildren);
    }

    private static Collection<File> getMediaFiles(Context context, Uri rootUri, String folder, boolean directly) {
        String where = null;
        String[] whereArgs = null;
        // The folder, ending in a separator, is matched as a text prefix of the path. "/a/b"
        // therefore does not match files under "/a/bc".
        if (!TextUtils.isEmpty(folder)) {
            where = getLikeSelection(MediaStore.MediaColumns.DATA, 1);
            String prefix = folder.endsWith(File.separator) ? folder : folder + File.separator;
            // With right=true this becomes "prefix%", matching every path that begins with the
            // folder, at any depth.
            whereArgs = getLikeSelectionArgs(new String[]{prefix}, true);
        }
        Collection<File> paths = getMediaStoreFiles(context, rootUri, where, whereArgs, false);
        if (paths != null && paths.size() > 0) {
            // Keeps only files whose parent equals the folder: for "/a/b", "/a/b/x.jpg" stays and
            // "/a/b/c/y.jpg" is removed.
            if (!TextUtils.isEmpty(folder) && directly) {
                File f = new File(folder);
                Iterator<File> it = paths.iterator();
                while (it.hasNext()) {
                    File file = it.next();
                    if (!file.getParentFile().equals(f)) {
                        it.remove();
                    }
                }
            }
            // This can be an empty set when the direct-children filter removed every entry; null
            // is returned only when the query found nothing.
            return paths;
        } else{
            return null;
        }
    }

    private static Collection<File> getMediaStoreFiles(Context context, Uri rootUri, String selection, String[] selectionArgs, boolean parent) {
        String[] projection = new String[] { MediaStore.MediaColumns.DATA };
        Cursor cursor = context.getContentResolver().query(rootUri, projection, selection, selectionArgs, null);
        try {
            // On a fresh cursor, moveToNext moves to the first row, so an empty result skips the
            // loop and returns null.
            if (cursor != null && cursor.moveToNext()) {
                HashSet<File> paths = new HashSet<File>();
                do {
                    File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                    if (parent) {
                        file = file.getParentFile();
                    }
                    paths.add(file);
                } while (cursor.moveToNext());
                return paths;
            }
        } finally {
            // The finally block closes the cursor on both the early return and the fall-through.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String[] getLikeSelectionArgs(String[] likeArgs, boolean right) {
        String[] selectionArgs = new String[likeArgs.length];
        for (int i = 0; i < likeArgs.length; i++) {
            if (right) {
                // Each argument is trimmed; right=true appends the wildcard for a prefix match,
                // and false prepends it for a suffix match.
                selectionArgs[i] = likeArgs[i].trim() + "%";
            } else {
                selectionArgs[i] = "%" + likeArgs[i].trim();
            }
        }
        return selectionArgs;
    }

    private static String getLikeSelection(String field, int count) {
        StringBuilder sb = new StringBuilder();
        // Joins count clauses with " or ", so a count of 2 gives "field like ? or field like ?",
        // which needs the same number of arguments.
        for (int i = 0; i < count; i++) {
            sb.append(field);
            sb.append(" like ?");
            if (i < count - 1) {
                sb.append(" or ");
            }
        }
        return sb.toString();
    }
}
