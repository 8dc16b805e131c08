/*
 * Cross-fades from the current photo to the next one with a TransitionDrawable set on the
 * foreground view. A runnable is posted with the same delay as the fade so that the finish is
 * reported once the fade is over. Stopping removes that runnable, so a stopped effect reports no
 * finish.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * 渐变转换（动画过程中不主动更新图片）
 */
public class TransitionEffect extends EffectBase implements Runnable {

    private TransitionDrawable mDrawable;

    public TransitionEffect(Context context, EffectImageView foregroundIV, EffectImageView backgroundIV, EffectBase.OnEffectChangeListener onEffectChangeListener) {
        super(context, foregroundIV, backgroundIV, onEffectChangeListener);
    }

    @Override
    protected void onStartEffect() {
        Drawable[] drawables = new Drawable[]{mCurrentPhoto, mNextPhoto};
        // Layer 0 is the current photo and layer 1 is the next photo. startTransition fades layer
        // 1 in over mEffectDuration milliseconds.
        mDrawable = new TransitionDrawable(drawables);
        mForeground.setImageDrawable(mDrawable);
        mDrawable.startTransition(mEffectDuration); // 动画过程中不主动更新图片
        // The delay equals the fade duration, so run() is called as the fade is meant to end. This
        // object is the posted runnable.
        mForeground.postDelayed(this, mEffectDuration);
    }

    @Override
    public void recycle() {
        super.recycle();
        mDrawable = null;
    }

    @Override
    public void stopEffect() {
        // Only the pending finish report is cancelled. The fade itself is not stopped here.
        mForeground.removeCallbacks(this);
    }

    @Override
    public void run() {
        reportEffectFinished();
    }

}
