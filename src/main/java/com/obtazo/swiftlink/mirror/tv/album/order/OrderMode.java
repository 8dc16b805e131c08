/*
 * Maps a stored integer to an ordering mode and builds the matching index order over a file list.
 */
package com.obtazo.swiftlink.mirror.tv.album.order;

import java.util.List;

public enum OrderMode {
    Ascending, Descending, Random;

    public static OrderMode fromValue(int value) {
        // Out-of-range values such as 5 or -1 fall back to Ascending.
        return value >= 0 && value < values().length ? values()[value] : Ascending;
    }

    public <T> OrderBase<T> getOrder(List<T> files) {
        switch (this) {
            case Descending:
                return new DescendingOrder<>(files);
            case Random:
                return new RandomOrder<>(files);
            default:
                return new AscendingOrder<>(files);
        }
    }
}
