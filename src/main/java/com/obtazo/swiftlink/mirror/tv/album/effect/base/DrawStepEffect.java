/*
 * Custom-drawn effect that advances in whole steps rather than a continuous value. Each step
 * update only invalidates the foreground view, and drawEffect reads the current step index and
 * total at draw time and passes them to drawPhoto. Preparation caches both photo bitmaps, an
 * anti-aliased Paint and an optional off-screen buffer, and installs this object as the
 * foreground's drawer.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectDrawer;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class DrawStepEffect extends StepEffect implements EffectDrawer {

    protected Bitmap mCurrentPhotoBitmap;
    protected Bitmap mNextPhotoBitmap;
    protected Bitmap mBufferBitmap;
    protected Canvas mBufferCanvas;
    protected Paint mPaint;

    protected DrawStepEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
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
    public final void drawEffect(Canvas canvas) {
        // Step values are read when drawing rather than stored at update time, so every draw uses
        // the newest step.
        drawPhoto(getStepIndex(), getStepTotal(), canvas);
    }

    protected boolean needBuffer() {
        return false;
    }

    @Override
    protected final void onStepUpdated(int step, int totalStep) {
        mForeground.invalidate();
    }

    @Override
    public void recycle() {
        super.recycle();
        try {
            // Only the buffer is recycled here; the two photo bitmaps belong to the drawables that
            // the base class recycles.
            if (mBufferBitmap != null)
                mBufferBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected abstract void drawPhoto(int currentStep, int stepCount, Canvas canvas);
}
