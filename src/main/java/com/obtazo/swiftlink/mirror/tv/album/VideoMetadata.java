/*
 * Holds one video's probed size, rotation and duration with the path and File hash they were read
 * from, which lets VideoDataManager tell whether a cached entry still matches a file.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import java.io.File;

public class VideoMetadata {

    private int width;
    private int height;
    private int duration;
    private int rotation;
    private int fileHash;
    private String path;
    /**
     * Stays true until setMetadata records a non-zero width, height and duration.
     */
    private boolean invalid = true;

    public VideoMetadata(String path,int fileHash){
        this.path = path;
        this.fileHash =  fileHash;
    }

    public int getDuration() {
        return duration;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Outdated when the entry is invalid, when the hash differs, or when the path differs ignoring
     * case; a null file is never outdated.
     */
    public boolean isOutdated(File file){
        if(file == null){
            return false;
        }

        return  invalid ||  fileHash !=  file.hashCode() ||
                !file.getAbsolutePath().equalsIgnoreCase(path);
    }

    public void setMetadata(int width,int height,int rotation,int duration){
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.duration = duration;
        // For example, width 1920, height 1080 and duration 0 leave the entry invalid, so
        // loadMetadata probes it again next time.
        this.invalid = !(this.width!=0 && this.height!=0 && this.duration!=0);
    }
}
