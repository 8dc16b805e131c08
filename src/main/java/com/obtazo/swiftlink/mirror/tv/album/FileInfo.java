package com.obtazo.swiftlink.mirror.tv.album;

import java.io.File;

/**
 * A received file as the file lists show it: the file with the size and time it had when listed.
 */
public class FileInfo {
    private final File file;
    private final long length;
    private final long lastModified;

    public FileInfo(File file) {
        this.file = file;
        this.length = file.length();
        this.lastModified = file.lastModified();
    }

    public File getFile() {
        return file;
    }

    /** True when the other entry is another file, or the same file with another size or time. */
    public boolean differsFrom(FileInfo other) {
        return other == null || !file.equals(other.file) || length != other.length || lastModified != other.lastModified;
    }
}
