/*
 * Supplies list indexes back to front, restarting at the last index after zero.
 */
package com.obtazo.swiftlink.mirror.tv.album.order;

import java.util.List;

public class DescendingOrder<T> extends OrderBase<T> {

    private int mIndex = -1;

    public DescendingOrder(List<T> files) {
        super(files);
    }

    @Override
    protected int getNextIndex() {
        // After returning 0 the index is -1, so the next call restarts at size-1.
        if (mIndex < 0 || mIndex >= mFiles.size()) {
            mIndex = mFiles.size() - 1;
        }
        return mIndex--;
    }
}
