/*
 * Lets a subclass paint each frame itself: the foreground view gets this object as its effect
 * drawer, each animated value is stored and triggers an invalidate, and drawEffect hands the
 * latest value to drawPhoto. The prepare step caches both photo bitmaps, a shared anti-aliased
 * Paint and, when requested, an off-screen buffer.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectDrawer;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class DrawAnimatorEffect<T extends Number> extends AnimatorEffect<T> implements EffectDrawer {
    protected DrawAnimatorEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    /**
     * Latest animated value; it is null until the first update arrives, and a draw before that
     * passes null to drawPhoto.
     */
    private T mValue;

    protected Bitmap mCurrentPhotoBitmap;
    protected Bitmap mNextPhotoBitmap;
    protected Bitmap mBufferBitmap;
    protected Canvas mBufferCanvas;
    protected Paint mPaint;

    @Override
    public final void drawEffect(Canvas canvas) {
        drawPhoto(mValue, canvas);
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mCurrentPhotoBitmap = mCurrentPhoto.getBitmap();
        mNextPhotoBitmap = mNextPhoto.getBitmap();
        if (needBuffer()) {
            mBufferBitmap = Bitmap.createBitmap(mTotalWidth,
                    mTotalHeight, Bitmap.Config.ARGB_8888);
            mBufferCanvas = new Canvas(mBufferBitmap);
        }
        mForeground.setEffectDrawer(this);
    }

    @Override
    void onValueUpdated(T value) {
        mValue = value;
        mForeground.invalidate();
    }

    /**
     * Override to return true when drawPhoto composes frames off-screen; the buffer is then
     * mTotalWidth by mTotalHeight, the same size as the decoded photos.
     */
    protected boolean needBuffer() {
        return false;
    }

    @Override
    public void recycle() {
        super.recycle();
        try {
            if (mBufferBitmap != null)
                mBufferBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void drawPhoto(T value, Canvas canvas);
}
