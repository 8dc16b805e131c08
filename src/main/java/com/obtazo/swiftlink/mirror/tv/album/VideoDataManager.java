/*
 * Reads video width, height, rotation and duration with MediaMetadataRetriever and caches them in
 * a HashMap keyed by File.hashCode, behind a lazily created singleton. getDuration and
 * getVideoMetadata return a cached entry when there is one; otherwise they call loadMetadata,
 * which probes the file and stores the result. preloadMetadata does the same but returns nothing.
 * Neither the map nor the singleton creation is synchronized.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class VideoDataManager {

    private Logger logger = Logger.getLogger("VideoDataManager");
    static VideoDataManager instance;
    String tag = "VideoDataManager D";
    HashMap<Integer, VideoMetadata> metadataCache;

    private VideoDataManager() {
        metadataCache = new HashMap<>();
    }

    public static VideoDataManager getInstance() {
        if (instance == null) {
            instance = new VideoDataManager();
        }
        return instance;
    }

    /**
     * Gives 0 for a null file or a failed probe, so callers cannot tell a zero-length video from a
     * failure.
     */
    public int getDuration(File file) {
        int duration = 0;
        if (file == null) {
            return duration;
        }
        try {
            int key = file.hashCode();
            // A cached entry is returned here without an isOutdated check; only loadMetadata
            // consults it.
            if (metadataCache.containsKey(key)) {
                VideoMetadata deviceItem = metadataCache.get(key);
                return deviceItem.getDuration();
            } else {
                VideoMetadata deviceItem = loadMetadata(file);
                if (deviceItem != null) {
                    duration = deviceItem.getDuration();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception on getDuration: " + e.getMessage() + "file:" + file.getAbsolutePath());
        }
        return duration;
    }

    public VideoMetadata getVideoMetadata(File file) {
        if (file == null) {
            return null;
        }
        try {
            int key = file.hashCode();
            if (metadataCache.containsKey(key)) {
                VideoMetadata item = metadataCache.get(key);
                return item;
            } else {
                return loadMetadata(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception on getVideoMetadataInfo: " + e.getMessage() + "file:" + file.getAbsolutePath());
        }
        return null;
    }


    /**
     * Files whose length is 0 are skipped, and File.length gives 0 for a missing file, so nothing
     * is probed or cached for them.
     */
    private VideoMetadata loadMetadata(File file) {
        VideoMetadata item = null;
        try {
            if (file != null && file.length() > 0) {
                int key = file.hashCode();
                // An existing entry is probed again only when isOutdated reports it invalid or
                // tied to another path or hash. It is then updated in place, so anyone already
                // holding that object sees the new values.
                if (metadataCache.containsKey(key)) {
                    item = metadataCache.get(key);
                    if (!item.isOutdated(file)) {
                        return null;
                    }
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getAbsolutePath());
                    String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String rotationStr = retriever.extractMetadata(24);
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        // A null or non-numeric value makes parseInt throw NumberFormatException,
                        // which is caught below, and nothing is cached.
                        int width = Integer.parseInt(widthStr);
                        int height = Integer.parseInt(heightStr);
                        int rotation = Integer.parseInt(rotationStr);
                        int duration = Integer.parseInt(durationStr);
                        // For example, 1920x1080 with rotation 90 is stored as 1080x1920. A
                        // negative rotation such as -90 gives -90 here and is not swapped.
                        if (rotation % 180 == 90) {// rotation = 90 or 270;
                            width = Integer.parseInt(heightStr);
                            height = Integer.parseInt(widthStr);
                        }
                        if (item == null) {
                            item = new VideoMetadata(file.getAbsolutePath(), file.hashCode());
                        }
                        item.setMetadata(width, height, rotation, duration);
                        // Put only when absent: an entry probed again is the same object already
                        // in the map.
                        if (!metadataCache.containsKey(key)) {
                            metadataCache.put(key, item);
                        }
                        return item;
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("Exception on parse value: " + e.getMessage() + " file:" + file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("Exception on extractMetadata: " + e.getMessage() + " file:" + file.getAbsolutePath());
                } finally {
                    try {
                        // The retriever is released in the finally block whether extraction
                        // succeeded or threw.
                        retriever.release();
                    } catch (Exception e3) {

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception on checkAndCreateVideoMetadataInfo: " + e.getMessage() + " file:" + file.getAbsolutePath());
        }
        return null;
    }

    /**
     * Probes only when no entry exists, so an outdated cached entry is not refreshed by this call.
     */
    public void preloadMetadata(File file) {
        if (file != null) {
            int key = file.hashCode();
            if (!metadataCache.containsKey(key)) {
                loadMetadata(file);
            }
        }
    }
}
