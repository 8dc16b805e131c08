package com.obtazo.swiftlink.mirror.tv.album.order;

import java.io.File;
import java.util.List;

public class DescendingOrder extends OrderBase {

    private int mIndex = -1;

    public DescendingOrder(List<File> files) {
        super(files);
    }

    @Override
    protected int getNextIndex() {
        // Starts at the last index and wraps back to it after 0. An empty list yields -1, which
        // getNextFile turns into null.
        if (mIndex < 0 || mIndex >= mFiles.size()) {
            mIndex = mFiles.size() - 1;
        }
        return mIndex--;
    }
}
