/*
 * Draws a page-turn transition between the current and next photo onto a canvas, one frame at a
 * time. onPrepareEffect picks one of four variants at random: left-to-right, right-to-left,
 * top-to-bottom or bottom-to-top. getValueAnimator then supplies an integer that runs across the
 * full width or height of that axis. drawPhoto uses each value to paint both photos split into two
 * halves: the current photo's moving half folds in to the centre line during the first half of the
 * run, and the next photo's opposite half then unfolds out from it, with the moving edge stretched
 * by a perspective matrix.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.DrawAnimatorEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class PageEffect extends DrawAnimatorEffect<Integer> {

    /**
     * Four quad corners, so src and dst hold eight floats as x,y pairs and setPolyToPoly builds a
     * full perspective mapping rather than an affine one.
     */
    private final int POINT_NUMBER = 4;
    /**
     * Scales how far the moving edge overhangs; its peak, reached at the centre line, is
     * DEEP_FACTOR times half the cross dimension, e.g. 0.3 × 600 / 2 = 90 px above and below for a
     * 600 px tall horizontal turn.
     */
    private final float DEEP_FACTOR = 0.3f;
    /**
     * Both flags are set in onPrepareEffect and read by drawPhoto and getValueAnimator; forward
     * means the fold starts at the left or top edge, otherwise at the right or bottom.
     */
    private boolean mIsForward;
    private boolean mIsHorizontal;

    public PageEffect(Context context, EffectImageView currentImageView,
                      EffectImageView nextImageView, EffectBase.OnEffectChangeListener listener) {
        super(context, currentImageView, nextImageView, listener);
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();
        // One draw from 0..3 covers each combination once: 0 horizontal forward, 1 horizontal
        // backward, 2 vertical forward, 3 vertical backward.
        int index = mRandom.nextInt(4);
        mIsForward = index % 2 == 0;
        mIsHorizontal = index < 2;
    }

    @Override
    protected void drawPhoto(Integer value, Canvas canvas) {
        // Allocated per frame; the same rect serves as source and destination in drawBitmap, so
        // each half is copied in place without being moved.
        Rect currentRect = new Rect();
        Rect nextRect = new Rect();

        float[] src = new float[POINT_NUMBER * 2];
        float[] dst = new float[POINT_NUMBER * 2];
        Matrix matrix = new Matrix();

        if (mIsHorizontal) {
            float halfWidth = mTotalWidth / 2f;
            currentRect.left = 0;
            currentRect.top = 0;
            // The split is truncated to an int and nextRect starts exactly at currentRect.right,
            // so the two static halves meet with no gap or overlap.
            currentRect.right = (int) halfWidth;
            currentRect.bottom = mTotalHeight;
            nextRect.left = currentRect.right;
            nextRect.top = 0;
            nextRect.right = mTotalWidth;
            nextRect.bottom = mTotalHeight;
            // Distance of the moving edge from the centre line; deep follows a circle of radius
            // halfWidth, peaking when value reaches the centre and falling to 0 at the ends. With
            // width 1000 and height 600, value 200 gives sinY 300, deep sqrt(250000 − 90000) =
            // 400, deepFactor 400/500 × 0.3 × 300 = 72 px. The animator range 1..mTotalWidth keeps
            // sinY at most halfWidth, so the root is never negative.
            float sinY = value < halfWidth ? halfWidth - value : value - halfWidth;
            float deep = (float) Math.sqrt(halfWidth * halfWidth - sinY * sinY);
            float deepFactor = (deep / halfWidth) * DEEP_FACTOR * mTotalHeight / 2;
            // Static halves are painted first and the folding half last, on top, so whatever the
            // fold no longer covers shows the photo lying beneath; forward places the next photo's
            // left half and the current photo's right half.
            if (mIsForward) {
                canvas.drawBitmap(mNextPhotoBitmap, currentRect, currentRect, mPaint);
                canvas.drawBitmap(mCurrentPhotoBitmap, nextRect, nextRect, mPaint);
                // First half of the run: the current photo's left half keeps its inner edge pinned
                // at the centre while its outer edge sits at x = value, stretched by deepFactor
                // above and below, collapsing to zero width as value reaches halfWidth.
                if (value < halfWidth) {
                    src[0] = 0;
                    src[1] = 0;
                    src[2] = halfWidth;
                    src[3] = 0;
                    src[4] = halfWidth;
                    src[5] = mTotalHeight;
                    src[6] = 0;
                    src[7] = mTotalHeight;
                    dst[0] = value;
                    dst[1] = -deepFactor;
                    dst[2] = halfWidth;
                    dst[3] = 0;
                    dst[4] = halfWidth;
                    dst[5] = mTotalHeight;
                    dst[6] = value;
                    dst[7] = mTotalHeight + deepFactor;
                    matrix.setPolyToPoly(src, 0, dst, 0, POINT_NUMBER);
                    // save and restore confine the concatenated matrix to this one draw, so the
                    // transform does not carry over to anything drawn later on this canvas.
                    canvas.save();
                    canvas.concat(matrix);
                    canvas.drawBitmap(mCurrentPhotoBitmap, currentRect, currentRect, mPaint);
                    canvas.restore();
                } else {
                    src[0] = halfWidth;
                    src[1] = 0;
                    src[2] = mTotalWidth;
                    src[3] = 0;
                    src[4] = mTotalWidth;
                    src[5] = mTotalHeight;
                    src[6] = halfWidth;
                    src[7] = mTotalHeight;
                    dst[0] = halfWidth;
                    dst[1] = 0;
                    dst[2] = value;
                    dst[3] = -deepFactor;
                    dst[4] = value;
                    dst[5] = mTotalHeight + deepFactor;
                    dst[6] = halfWidth;
                    dst[7] = mTotalHeight;
                    matrix.setPolyToPoly(src, 0, dst, 0, POINT_NUMBER);
                    canvas.save();
                    canvas.concat(matrix);
                    canvas.drawBitmap(mNextPhotoBitmap, nextRect, nextRect, mPaint);
                    canvas.restore();
                }
            } else {
                // Backward mirrors forward: the current photo's left half and the next photo's
                // right half stay put, and the fold runs from the right edge leftward, using
                // mTotalWidth − value as the moving edge.
                canvas.drawBitmap(mCurrentPhotoBitmap, currentRect, currentRect, mPaint);
                canvas.drawBitmap(mNextPhotoBitmap, nextRect, nextRect, mPaint);
                if (value < halfWidth) {
                    src[0] = halfWidth;
                    src[1] = 0;
                    src[2] = mTotalWidth;
                    src[3] = 0;
                    src[4] = mTotalWidth;
                    src[5] = mTotalHeight;
                    src[6] = halfWidth;
                    src[7] = mTotalHeight;
                    dst[0] = halfWidth;
                    dst[1] = 0;
                    dst[2] = (mTotalWidth - value);
                    dst[3] = -deepFactor;
                    dst[4] = (mTotalWidth - value);
                    dst[5] = mTotalHeight + deepFactor;
                    dst[6] = halfWidth;
                    dst[7] = mTotalHeight;
                    matrix.setPolyToPoly(src, 0, dst, 0, POINT_NUMBER);
                    canvas.save();
                    canvas.concat(matrix);
                    canvas.drawBitmap(mCurrentPhotoBitmap, nextRect, nextRect, mPaint);
                    canvas.restore();
                } else {
                    src[0] = 0;
                    src[1] = 0;
                    src[2] = halfWidth;
                    src[3] = 0;
                    src[4] = halfWidth;
                    src[5] = mTotalHeight;
                    src[6] = 0;
                    src[7] = mTotalHeight;
                    dst[0] = (mTotalWidth - value);
                    dst[1] = -deepFactor;
                    dst[2] = halfWidth;
                    dst[3] = 0;
                    dst[4] = halfWidth;
                    dst[5] = mTotalHeight;
                    dst[6] = (mTotalWidth - value);
                    dst[7] = mTotalHeight + deepFactor;
                    matrix.setPolyToPoly(src, 0, dst, 0, POINT_NUMBER);
                    canvas.save();
                    canvas.concat(matrix);
                    canvas.drawBitmap(mNextPhotoBitmap, currentRect, currentRect, mPaint);
                    canvas.restore();
                }
            }

        } else {
            // Vertical variant uses the same scheme with axes swapped: top and bottom halves, a
            // moving horizontal edge at y = value (or mTotalHeight − value backward), and
            // deepFactor, now scaled by mTotalWidth, widening that edge past the left and right
            // sides.
            float halfHeight = mTotalHeight / 2f;
            currentRect.left = 0;
            currentRect.top = 0;
            currentRect.right = mTotalWidth;
            currentRect.bottom = (int) halfHeight;
            nextRect.left = 0;
            nextRect.top = currentRect.bottom;
            nextRect.right = mTotalWidth;
            nextRect.bottom = mTotalHeight;
            float sinX = value < halfHeight ? halfHeight - value : value - halfHeight;
            float deep = (float) Math.sqrt(halfHeight * halfHeight - sinX * sinX);
            float deepFactor = (deep / halfHeight) * DEEP_FACTOR * mTotalWidth / 2;
            if (mIsForward) {
                canvas.drawBitmap(mNextPhotoBitmap, currentRect, currentRect, mPaint);
                canvas.drawBitmap(mCurrentPhotoBitmap, nextRect, nextRect, mPaint);
                // Corners in dst keep the src order, top-left then clockwise, so here the top pair
                // moves and gets the extra width.
                if (value < halfHeight) {
                    src[0] = 0;
                    src[1] = 0;
                    src[2] = mTotalWidth;
                    src[3] = 0;
                    src[4] = mTotalWidth;
                    src[5] = halfHeight;
                    src[6] = 0;
                    src[7] = halfHeight;
                    dst[0] = -deepFactor;
                    dst[1] = value;
                    dst[2] = mTotalWidth + deepFactor;
                    dst[3] = value;
                    dst[4] = mTotalWidth;
                    dst[5] = halfHeight;
                    dst[6] = 0;
                    dst[7] = halfHeight;
                    matrix.setPolyToPoly(src, 0, dst, 0, POINT_NUMBER);
                    canvas.save();
                    canvas.concat(matrix);
                    canvas.drawBitmap(mCurrentPhotoBitmap, currentRect, currentRect, mPaint);
                    canvas.restore();
                } else {
                    src[0] = 0;
                    src[1] = halfHeight;
                    src[2] = mTotalWidth;
                    src[3] = halfHeight;
                    src[4] = mTotalWidth;
                    src[5] = mTotalHeight;
                    src[6] = 0;
                    src[7] = mTotalHeight;
                    dst[0] = 0;
                    dst[1] = halfHeight;
                    dst[2] = mTotalWidth;
                    dst[3] = halfHeight;
                    dst[4] = mTotalWidth + deepFactor;
                    dst[5] = value;
                    dst[6] = -deepFactor;
                    dst[7] = value;
                    matrix.setPolyToPoly(src, 0, dst, 0, POINT_NUMBER);
                    canvas.save();
                    canvas.concat(matrix);
                    canvas.drawBitmap(mNextPhotoBitmap, nextRect, nextRect, mPaint);
                    canvas.restore();
                }
            } else {
                canvas.drawBitmap(mCurrentPhotoBitmap, currentRect, currentRect, mPaint);
                canvas.drawBitmap(mNextPhotoBitmap, nextRect, nextRect, mPaint);
                if (value < halfHeight) {
                    src[0] = 0;
                    src[1] = halfHeight;
                    src[2] = mTotalWidth;
                    src[3] = halfHeight;
                    src[4] = mTotalWidth;
                    src[5] = mTotalHeight;
                    src[6] = 0;
                    src[7] = mTotalHeight;
                    dst[0] = 0;
                    dst[1] = halfHeight;
                    dst[2] = mTotalWidth;
                    dst[3] = halfHeight;
                    dst[4] = mTotalWidth + deepFactor;
                    dst[5] = (mTotalHeight - value);
                    dst[6] = -deepFactor;
                    dst[7] = (mTotalHeight - value);
                    matrix.setPolyToPoly(src, 0, dst, 0, POINT_NUMBER);
                    canvas.save();
                    canvas.concat(matrix);
                    canvas.drawBitmap(mCurrentPhotoBitmap, nextRect, nextRect, mPaint);
                    canvas.restore();
                } else {
                    src[0] = 0;
                    src[1] = 0;
                    src[2] = mTotalWidth;
                    src[3] = 0;
                    src[4] = mTotalWidth;
                    src[5] = halfHeight;
                    src[6] = 0;
                    src[7] = halfHeight;
                    dst[0] = -deepFactor;
                    dst[1] = (mTotalHeight - value);
                    dst[2] = mTotalWidth + deepFactor;
                    dst[3] = (mTotalHeight - value);
                    dst[4] = mTotalWidth;
                    dst[5] = halfHeight;
                    dst[6] = 0;
                    dst[7] = halfHeight;
                    matrix.setPolyToPoly(src, 0, dst, 0, POINT_NUMBER);
                    canvas.save();
                    canvas.concat(matrix);
                    canvas.drawBitmap(mNextPhotoBitmap, currentRect, currentRect, mPaint);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * The range spans the full size of the axis chosen in onPrepareEffect, so that flag must
     * already be set; its midpoint is where drawPhoto switches from the folding current half to
     * the unfolding next half.
     */
    @Override
    protected ValueAnimator getValueAnimator() {
        return mIsHorizontal ? ValueAnimator.ofInt(1, mTotalWidth) : ValueAnimator.ofInt(1, mTotalHeight);
    }

}
