/*
 * Reveals the next photo by wrapping it in a ClipDrawable on the foreground and animating its
 * level from 0 to 10000. The visible part grows from nothing to the full image along the gravity
 * and orientation a subclass picks.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.Pair;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class ClipDrawableEffect extends AnimatorEffect<Integer> {

    private ClipDrawable mClipDrawable;

    protected ClipDrawableEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected final ValueAnimator getValueAnimator() {
        // 10000 is the maximum Drawable level; at level 5000 the ClipDrawable shows half of the
        // photo along its orientation.
        return ValueAnimator.ofInt(0, 10000);
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();

        Pair<Integer, Integer> direction = getGravityAndOrientation();
        // Pair.first is the gravity and Pair.second the orientation, the order the ClipDrawable
        // constructor takes them.
        mClipDrawable = new ClipDrawable(mNextPhoto, direction.first, direction.second);
        mForeground.setImageDrawable(mClipDrawable);
    }

    protected abstract Pair<Integer, Integer> getGravityAndOrientation();

    @Override
    final void onValueUpdated(Integer value) {
        mClipDrawable.setLevel(value);
    }

    @Override
    public void recycle() {
        super.recycle();
        mClipDrawable = null;
    }
}
