/*
 * Picks list indexes uniformly at random, so the same item can repeat back to back.
 */
package com.obtazo.swiftlink.mirror.tv.album.order;

import java.util.List;
import java.util.Random;

public class RandomOrder<T> extends OrderBase<T> {

    private Random mRandom = new Random();

    public RandomOrder(List<T> files) {
        super(files);
    }

    @Override
    protected int getNextIndex() {
        // Returning -1 makes getNextFile return null for an empty list.
        if (mFiles.isEmpty()) {
            return -1;
        }
        return mRandom.nextInt(mFiles.size());
    }
}
