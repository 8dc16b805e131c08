package app.bits;

import com.google.zxing.common.BitMatrix;

/**
 * Two-dimensional grid of bits produced by an encoder: a set bit is a dark module pixel.
 */
public final class BitGrid {
    private final BitMatrix matrix;

    public BitGrid(BitMatrix matrix) {
        this.matrix = matrix;
    }

    /**
     * x is the column, y the row.
     */
    public boolean isSet(int x, int y) {
        return matrix.get(x, y);
    }
}
