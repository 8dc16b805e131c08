/*
 * Creates, stores and reads PNG thumbnails for media files, keeping them in a .nomedia folder two
 * levels above each source file. Each thumbnail is named by an MD5 of the source path and its File
 * hash. generateThumbnail queues work on a single-thread executor, which renders a bitmap through
 * MediaUtils and saves it through getOrSaveThumbnail. pendingKeys holds the names being written,
 * and savers and readers of the same name poll in 200 ms steps until it clears or their wait runs
 * out. Lookups return null or false on any missing file or exception instead of throwing.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class ThumbnailManager {
    private List<String> pendingKeys;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ThumbnailManager instance;

    private final ExecutorService executor;
    private Logger logger = Logger.getLogger("ThumbnailManager");
    String tag = "ThumbnailManager";

    /**
     * The folder is the source's grandparent plus .nomedia, so /a/b/c.jpg maps to /a/.nomedia. It
     * is null when the source is missing, when mkdirs fails, or on an exception such as a path
     * with no grandparent.
     */
    private File getThumbnailFolder(File file) {
        try {
            if (file == null || !file.exists())
                return null;

            File child = file.getParentFile().getParentFile();
            File thumbnailFolder = new File(child, ".nomedia");
            if (thumbnailFolder != null && !thumbnailFolder.exists()) {
                if (thumbnailFolder.mkdirs()) {
                    return thumbnailFolder;
                } else {
                    logger.error("Create .nomedia folder failed.");
                }
            } else {
                return thumbnailFolder;
            }
        } catch (Exception ex) {
            logger.error("Exception on getAndCreateThumbnailFolder: ex = " + ex);
        }
        return null;
    }

    public ThumbnailManager() {
        // Synchronized: the threads that write thumbnails and those that wait for them share it.
        pendingKeys = Collections.synchronizedList(new ArrayList<>());
        // A single worker thread means thumbnails are generated one at a time, in the order they
        // were requested.
        executor = Executors.newFixedThreadPool(1);
    }

    public static ThumbnailManager getInstance() {
        if (instance == null) {
            synchronized (ThumbnailManager.class) {
                if (instance == null) {
                    instance = new ThumbnailManager();
                }
            }
        }
        return instance;
    }

    /**
     * The name follows the absolute path, so a moved or renamed source no longer finds its old
     * thumbnail.
     */
    public static String getThumbnailFileName(File file) {
        if (file != null) {
            return getThumbnailKey(file.getAbsolutePath(), file.hashCode());
        }
        return null;
    }


    public static String getThumbnailKey(String path, int hash) {
        // The fixed separator is part of every stored name, so changing it leaves all existing
        // thumbnails unreachable.
        return md5(path + "$#&*(+!@=-_)%^" + hash);
    }

    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte becomes two lowercase hex digits, giving a 32-character name;
                // any exception gives null.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * The whole file is read into memory in 8 KB chunks; a missing file or a read error gives
     * null.
     */
    private byte[] readThumbnailBytes(String path) {
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            File file = new File(path);
            if (!file.exists())
                return null;
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();

        } catch (Exception ex) {
            logger.error("Exception on readThumbnailToByteArray: ex = " + ex);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception ex2) {
            }
        }
        return null;
    }

    /**
     * Returns at once without a result; a failure on the worker thread is only logged.
     */
    public void generateThumbnail(Context context, String srcPath) {
        executor.execute(() -> {
            generateThumbnailInThread(context, srcPath);
        });
    }

    private void generateThumbnailInThread(Context context, String srcPath) {
        try {
            Bitmap bitmap = MediaUtils.getThumbnail(context, srcPath, 3);
            if (bitmap != null) {
                getAndSaveThumbnail(bitmap, srcPath);
            }
        } catch (Exception ex) {
            logger.error("Exception on generateThumbnailInThread: ex = " + ex);
        }
    }

    /**
     * If the thumbnail already exists it is returned and the bitmap is not used; otherwise the
     * bitmap is written as a lossless PNG. fileName starts empty so that the finally block removes
     * nothing when the method returns early.
     */
    public File getOrSaveThumbnail(Bitmap bitmap, File srcFile) {
        String fileName = "";
        try {
            if (srcFile != null && srcFile.exists()) {
                File folder = getThumbnailFolder(srcFile);
                if (folder == null || !folder.exists())
                    return null;
                fileName = getThumbnailFileName(srcFile);
                // wait (at most 25 * 200 ms) for a pending generation of the same thumbnail
                int count = 0;
                while (pendingKeys.contains(fileName) && count < 25) {
                    Thread.sleep(200);
                    count++;
                }
                // Once the wait ends the file is checked for existence, so a writer that took over
                // 5 s can leave a partly written file that is then returned as if complete.
                File thumbnailFile = new File(folder, fileName);
                if (thumbnailFile.exists()) {
                    logger.debug("Exist Thumbnail,: " + thumbnailFile.getAbsolutePath());
                    return thumbnailFile;
                } else {
                    // The name is marked pending before writing so that getThumbnail waits. The
                    // finally block clears it whether the write succeeds or throws.
                    pendingKeys.add(fileName);
                    try (FileOutputStream out = new FileOutputStream(thumbnailFile)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    }
                    // The 200 ms pause runs while the name is still pending, so readers keep
                    // waiting through it.
                    Thread.sleep(200);
                    logger.debug("Create [" + srcFile.getAbsolutePath() + "] Thumbnail to [" + thumbnailFile.getAbsolutePath() + "].");
                    return thumbnailFile;
                }
            }
        } catch (Exception e) {
            logger.error("Exception on getOrSaveThumbnail: ex = " + e);
        } finally {
            if (pendingKeys.contains(fileName))
                pendingKeys.remove(fileName);
        }
        return null;
    }

    public File getAndSaveThumbnail(Bitmap bitmap, String filePath) {
        try {
            return getOrSaveThumbnail(bitmap, new File(filePath));
        } catch (Exception ex) {
            logger.error("Exception on getAndSaveThumbnail， filePath = " + filePath + "; ex = " + ex);
        }
        return null;
    }

    public byte[] getThumbnail(File file) {
        try {
            if (file == null || !file.exists())
                return null;
            File folder = getThumbnailFolder(file);
            if (folder == null || !folder.exists())
                return null;
            String fileName = getThumbnailFileName(file);
            File thumbnailFile = new File(folder, fileName);
            if (thumbnailFile.exists()) {
                //wait for generate completed.
                int count = 0;
                // 5 * 1000 / 200 gives 25 polls of 200 ms, the same 5 s limit as the writer. The
                // wait happens only once the file exists, which is when a write may still be in
                // progress.
                while (pendingKeys.contains(fileName) && count < (5 * 1000 / 200)) {
                    Thread.sleep(200);
                    count++;
                }
                return readThumbnailBytes(thumbnailFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            logger.error("Exception on getThumbnail: ex = " + ex);
        }
        return null;
    }

    public byte[] getThumbnailByPath(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            return getThumbnail(file);
        } catch (Exception ex) {
            logger.error("Exception on getThumbnail: filePath = " + filePath + "; ex = " + ex);
        }
        return null;
    }

    /**
     * This checks only whether the file is present and does not wait for a pending write.
     */
    public boolean isThumbnailExist(File file) {
        try {
            File folder = getThumbnailFolder(file);
            if (folder == null || !folder.exists()) {
                return false;
            }
            String fileName = getThumbnailFileName(file);
            File thumbnailFile = new File(folder, fileName);
            return thumbnailFile.exists();
        } catch (Exception ex) {
            logger.error("Exception on isThumbnailExist, ex = " + ex);
        }
        return false;
    }

    public boolean isThumbnailExistByPath(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
            return isThumbnailExist(file);
        } catch (Exception ex) {
            logger.error("Exception on isThumbnailExist, ex = " + ex);
        }
        return false;
    }
}
