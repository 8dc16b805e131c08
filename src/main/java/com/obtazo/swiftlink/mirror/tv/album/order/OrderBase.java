package com.obtazo.swiftlink.mirror.tv.album.order;

import java.io.File;
import java.util.List;

public abstract class OrderBase {

    protected List<File> mFiles;

    public OrderBase(List<File> files) {
        // The list is kept by reference, so removals in getNextFile change the caller's list.
        mFiles = files;
    }

    /**
     * Returns the next file that still exists on disk. Returns null when the index is out of range
     * or every file is gone.
     */
    public File getNextFile() {
        do {
            int index = getNextIndex();
            if (index < 0 || index >= mFiles.size()) {
                return null;
            }
            File file = mFiles.get(index);
            if (file.exists()) {
                return file;
            }
            // Drop files that no longer exist and try the next one
            mFiles.remove(index);
        } while (!mFiles.isEmpty());
        return null;
    }

    protected abstract int getNextIndex();
}
