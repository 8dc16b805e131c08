/*
 * Supplies list indexes front to back, wrapping to zero after the last one.
 */
package com.obtazo.swiftlink.mirror.tv.album.order;

import java.util.List;

public class AscendingOrder<T> extends OrderBase<T> {

    private int mIndex = -1;

    public AscendingOrder(List<T> files) {
        super(files);
    }

    @Override
    protected int getNextIndex() {
        // Handles the first call (-1) and an index left past a shrunken list.
        if (mIndex < 0 || mIndex >= mFiles.size()) {
            mIndex = 0;
        }
        return mIndex++;
    }
}
