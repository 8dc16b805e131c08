/*
 * Drives an effect from a ValueAnimator: the subclass builds the animator, this class sets its
 * duration and default easing, and each animated value is forwarded to onValueUpdated. When the
 * animator ends, the effect is reported finished through the base class listener.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

abstract class AnimatorEffect<T extends Number> extends EffectBase implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    private ValueAnimator mValueAnimator;

    AnimatorEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected void onStartEffect() {
        // A fresh animator is fetched on every start and kept so stopEffect can cancel it; the
        // listeners are attached to that instance only.
        mValueAnimator = getValueAnimator();
        if (mValueAnimator.getInterpolator() == null)
            mValueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        mValueAnimator.setDuration(mEffectDuration);
        mValueAnimator.addUpdateListener(this);
        mValueAnimator.addListener(this);
        mValueAnimator.start();
    }

    @Override
    public void stopEffect() {
        // Cancelling a ValueAnimator also delivers onAnimationEnd, so stopping an effect reports
        // it as finished as well.
        if (mValueAnimator != null)
            mValueAnimator.cancel();
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The unchecked cast needs the animator's values to be of type T, for example ofInt for
        // Integer.
        onValueUpdated((T) animation.getAnimatedValue());
    }

    protected abstract ValueAnimator getValueAnimator();

    abstract void onValueUpdated(T value);

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        reportEffectFinished();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
