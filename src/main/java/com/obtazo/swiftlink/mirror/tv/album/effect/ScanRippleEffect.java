/*
 * Plays a photo-change effect in which a straight scan line crosses the screen, with the next
 * photo on one side of it and the current photo on the other. Mesh warping around the line gives
 * it a ripple look. The constructor builds a flat grid of mesh vertices once. onPrepareEffect
 * picks a random axis and direction for each run. getValueAnimator supplies an integer progress
 * that runs a full ripple width past each edge. drawPhoto is called with that progress: it
 * composes both photos into the buffer canvas, copies the grid, pushes the vertices near the line
 * away from it, and draws the buffer bitmap through the warped mesh.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.TypedValue;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.DrawAnimatorEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

import java.util.Arrays;

/**
 * 扫描（涟漪）
 */
public class ScanRippleEffect extends DrawAnimatorEffect<Integer> {

    /**
     * Grid cell size in dp, converted to pixels in the constructor; it sets the mesh density and,
     * times five, the ripple half-width.
     */
    private final int GRID_LENGTH_DP = 10;

    /**
     * Largest displacement in dp, which a vertex on the scan line receives.
     */
    private final int OFFSET_TOTAL_DP = 20;

    private float mOffsetTotal;

    private float mHalfRippleLength;

    private boolean mIsHorizontal = true;

    private boolean mIsForward = true;

    /**
     * Unwarped grid points in (x, y) pairs, row by row. drawPhoto copies them each frame and never
     * changes this array.
     */
    private float[] mOriginalVertexes;

    private int mMeshWidth;

    private int mMeshHeight;

    public ScanRippleEffect(Context context, EffectImageView foregroundIV, EffectImageView backgroundIV, EffectBase.OnEffectChangeListener onEffectChangeListener) {
        super(context, foregroundIV, backgroundIV, onEffectChangeListener);
        // With a display density of 2, mOffsetTotal is 40px, the grid length is 20px and
        // mHalfRippleLength is 100px.
        mOffsetTotal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, OFFSET_TOTAL_DP, mContext.getResources().getDisplayMetrics());
        float gridLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRID_LENGTH_DP, mContext.getResources().getDisplayMetrics());
        mHalfRippleLength = gridLength * 5;
        // Integer division gives the number of mesh cells per axis, for example 1920 / 20 = 96
        // columns and 1080 / 20 = 54 rows. These counts must match the verts array passed to
        // drawBitmapMesh.
        mMeshWidth = (int) (mTotalWidth / gridLength);
        mMeshHeight = (int) (mTotalHeight / gridLength);

        // Holds one (x, y) pair for each of the (cells + 1) grid points per axis, for example 97 *
        // 55 points.
        mOriginalVertexes = new float[(mMeshWidth + 1) * (mMeshHeight + 1) * 2];
        int index = 0;
        float y;
        float x;
        for (int i = 0; i <= mMeshHeight; i++) {
            y = (i * 1.0f) / mMeshHeight * mTotalHeight;
            for (int j = 0; j <= mMeshWidth; j++) {
                // Vertex positions are spread by the ratio j / mMeshWidth rather than by whole
                // grid steps, so the last column lands exactly on mTotalWidth even when the width
                // is not a multiple of the grid length.
                x = (j * 1.0f) / mMeshWidth * mTotalWidth;
                mOriginalVertexes[2 * index] = x;
                mOriginalVertexes[2 * index + 1] = y;
                index += 1;
            }
        }
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();
        // Both choices are redrawn on every preparation. getValueAnimator reads mIsHorizontal to
        // choose the width or the height as its range.
        mIsHorizontal = mRandom.nextBoolean();
        mIsForward = mRandom.nextBoolean();
    }

    @Override
    protected void drawPhoto(Integer progress, Canvas canvas) {
        Rect rect = new Rect();
        // The warp below changes the vertices in place, so it works on a copy to keep
        // mOriginalVertexes flat for the next frame.
        float[] vertexes = Arrays.copyOf(mOriginalVertexes, mOriginalVertexes.length); // copy一份数据
        float x;
        if (mIsHorizontal) {
            // Progress runs from minus the ripple half-width up to the full size plus it. Outside
            // [0, size] only one whole photo is shown, while the ripple enters or leaves the edge.
            if (progress <= 0) {
                mBufferCanvas.drawBitmap(mCurrentPhotoBitmap, 0, 0, mPaint);
            } else if (progress >= mTotalWidth) {
                mBufferCanvas.drawBitmap(mNextPhotoBitmap, 0, 0, mPaint);
            } else {
                if (mIsForward) {
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = progress;
                    rect.bottom = mTotalHeight;
                    mBufferCanvas.drawBitmap(mNextPhotoBitmap, rect, rect, mPaint);
                    rect.left = progress;
                    rect.top = 0;
                    rect.right = mTotalWidth;
                    rect.bottom = mTotalHeight;
                    mBufferCanvas.drawBitmap(mCurrentPhotoBitmap, rect, rect, mPaint);
                } else {
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = mTotalWidth - progress;
                    rect.bottom = mTotalHeight;
                    mBufferCanvas.drawBitmap(mCurrentPhotoBitmap, rect, rect, mPaint);
                    rect.left = mTotalWidth - progress;
                    rect.top = 0;
                    rect.right = mTotalWidth;
                    rect.bottom = mTotalHeight;
                    mBufferCanvas.drawBitmap(mNextPhotoBitmap, rect, rect, mPaint);
                }
            }
            // The ripple centre is the same boundary between the two photos used above.
            x = mIsForward ? progress : mTotalWidth - progress;
            for (int i = 0; i < vertexes.length; i += 2) {
                // Only vertices within the half-width of the centre move. Their offset is
                // cos(distance / half * π/2) * max. At distance 50 of 100 that gives cos(π/4) * 40
                // ≈ 28px, and at distance 100 it gives 0, so the warp fades smoothly to the flat
                // grid.
                if (vertexes[i] >= x - mHalfRippleLength && vertexes[i] <= x + mHalfRippleLength) {
                    float offset = (float) Math.cos(Math.abs(vertexes[i] - x) / mHalfRippleLength * Math.PI / 2) * mOffsetTotal;
                    // Vertices are pushed away from the centre, left ones further left and right
                    // ones further right. A vertex exactly on the centre goes right by the full
                    // offset.
                    if (vertexes[i] < x) {
                        vertexes[i] -= offset;
                    } else {
                        vertexes[i] += offset;
                    }
                }
            }
            canvas.drawBitmapMesh(mBufferBitmap, mMeshWidth, mMeshHeight, vertexes, 0, null, 0, mPaint);
        } else {
            if (progress <= 0) {
                mBufferCanvas.drawBitmap(mCurrentPhotoBitmap, 0, 0, mPaint);
            } else if (progress >= mTotalHeight) {
                mBufferCanvas.drawBitmap(mNextPhotoBitmap, 0, 0, mPaint);
            } else {
                if (mIsForward) {
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = mTotalWidth;
                    rect.bottom = progress;
                    mBufferCanvas.drawBitmap(mNextPhotoBitmap, rect, rect, mPaint);
                    rect.left = 0;
                    rect.top = progress;
                    rect.right = mTotalWidth;
                    rect.bottom = mTotalHeight;
                    mBufferCanvas.drawBitmap(mCurrentPhotoBitmap, rect, rect, mPaint);
                } else {
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = mTotalWidth;
                    rect.bottom = mTotalHeight - progress;
                    mBufferCanvas.drawBitmap(mCurrentPhotoBitmap, rect, rect, mPaint);
                    rect.left = 0;
                    rect.top = mTotalHeight - progress;
                    rect.right = mTotalWidth;
                    rect.bottom = mTotalHeight;
                    mBufferCanvas.drawBitmap(mNextPhotoBitmap, rect, rect, mPaint);
                }
            }
            x = mIsForward ? progress : mTotalHeight - progress;
            // Starting at index 1 visits only the y coordinates, so the vertical ripple moves rows
            // up or down and never changes x.
            for (int i = 1; i < vertexes.length; i += 2) {
                if (vertexes[i] >= x - mHalfRippleLength && vertexes[i] <= x + mHalfRippleLength) {
                    float offset = (float) Math.cos(Math.abs(vertexes[i] - x) / mHalfRippleLength * Math.PI / 2) * mOffsetTotal;
                    if (vertexes[i] < x) {
                        vertexes[i] -= offset;
                    } else {
                        vertexes[i] += offset;
                    }
                }
            }
            canvas.drawBitmapMesh(mBufferBitmap, mMeshWidth, mMeshHeight, vertexes, 0, null, 0, mPaint);
        }
    }

    @Override
    protected ValueAnimator getValueAnimator() {
        // The range is widened by the ripple half-width on both ends so that the warp starts fully
        // off-screen and ends fully off-screen. It matches drawPhoto only when called after
        // onPrepareEffect has chosen the axis.
        return mIsHorizontal ? ValueAnimator.ofInt((int) Math.floor(-mHalfRippleLength), (int) Math.ceil(mTotalWidth + mHalfRippleLength)) :
                ValueAnimator.ofInt((int) Math.floor(-mHalfRippleLength), (int) Math.ceil(mTotalHeight + mHalfRippleLength));
    }

    @Override
    protected boolean needBuffer() {
        // drawPhoto composes into mBufferCanvas and then meshes mBufferBitmap, so this effect
        // requires the buffer.
        return true;
    }

}
