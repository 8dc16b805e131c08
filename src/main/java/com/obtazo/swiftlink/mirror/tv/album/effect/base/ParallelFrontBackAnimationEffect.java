/*
 * Animates both views at once: the background, which holds the current photo, runs the first
 * animation of the pair while the foreground, now showing the next photo, runs the second. Missing
 * durations default to the full effect length and missing interpolators to accelerate-decelerate.
 * The end of the foreground animation alone marks the effect as finished.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.util.Pair;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class ParallelFrontBackAnimationEffect extends EffectBase {
    protected ParallelFrontBackAnimationEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected final void onStartEffect() {
        mForeground.setImageDrawable(mNextPhoto);
        Pair<Animation, Animation> animations = getAnimations();
        // Unlike AnimationEffect, a duration a subclass already set is kept; only 0 falls back to
        // mEffectDuration.
        if (animations.first.getDuration() == 0)
            animations.first.setDuration(mEffectDuration);
        if (animations.first.getInterpolator() == null)
            animations.first.setInterpolator(new AccelerateDecelerateInterpolator());

        if (animations.second.getDuration() == 0)
            animations.second.setDuration(mEffectDuration);
        if (animations.second.getInterpolator() == null)
            animations.second.setInterpolator(new AccelerateDecelerateInterpolator());

        // Only the foreground animation reports completion, so if the background animation is
        // longer it is still running when the finish is reported.
        animations.second.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reportEffectFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mBackground.startAnimation(animations.first);
        mForeground.startAnimation(animations.second);
    }

    @Override
    public void stopEffect() {
        mForeground.clearAnimation();
        mBackground.clearAnimation();
    }

    protected abstract Pair<Animation, Animation> getAnimations();

}
