/*
 * Runs a single view Animation on the foreground view, which shows the next photo above the
 * background view holding the current one. Subclasses only supply the Animation; its duration is
 * forced to the shared effect length, it gets an accelerate-decelerate curve if it has none, and
 * its end is reported as the end of the whole effect.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class AnimationEffect extends EffectBase {
    protected AnimationEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected final void onStartEffect() {
        mForeground.setImageDrawable(mNextPhoto);
        Animation animation = getAnimation();
        // Duration is always overwritten here, so any duration a subclass set on the animation is
        // replaced by mEffectDuration.
        animation.setDuration(mEffectDuration);
        if (animation.getInterpolator() == null)
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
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
        mForeground.startAnimation(animation);
    }

    @Override
    public void stopEffect() {
        mForeground.clearAnimation();
    }

    protected abstract Animation getAnimation();
}
