package com.obtazo.swiftlink.mirror.tv.album.order;

import java.io.File;
import java.util.List;

public abstract class OrderBase<T> {

    protected List<T> mFiles;

    public OrderBase(List<T> files) {
        // The list is kept by reference, so removals in getNextFile change the caller's list.
        mFiles = files;
    }

    /**
     * Returns the next file that still exists on disk (other items are taken as they are). Returns
     * null when the index is out of range or every file is gone.
     */
    public T getNextFile() {
        do {
            int index = getNextIndex();
            if (index < 0 || index >= mFiles.size()) {
                return null;
            }
            T file = mFiles.get(index);
            if (!(file instanceof File) || ((File) file).exists()) {
                return file;
            }
            // Drop files that no longer exist and try the next one
            mFiles.remove(index);
        } while (!mFiles.isEmpty());
        return null;
    }

    protected abstract int getNextIndex();
}
