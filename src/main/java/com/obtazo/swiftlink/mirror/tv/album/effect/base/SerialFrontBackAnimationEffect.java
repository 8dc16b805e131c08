/*
 * Plays a two-stage handoff. The background, which holds the current photo, runs the first
 * animation while the foreground with the next photo stays hidden. When that ends, the background
 * is hidden, the foreground appears and runs the second animation. Each stage defaults to half the
 * effect length, the first easing in and the second easing out, and the end of the second stage
 * reports the effect finished.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class SerialFrontBackAnimationEffect extends EffectBase {
    protected SerialFrontBackAnimationEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected final void onStartEffect() {
        mForeground.setImageDrawable(mNextPhoto);
        // The foreground is hidden so the next photo does not appear until the background's
        // outgoing animation completes.
        mForeground.setVisibility(View.INVISIBLE);
        final Pair<Animation, Animation> animations = getAnimations();
        // Half of the default 2000 ms gives 1000 ms per stage; integer division drops the
        // remainder, so 2001 ms also gives 1000.
        if (animations.first.getDuration() == 0)
            animations.first.setDuration(mEffectDuration / 2);
        if (animations.first.getInterpolator() == null)
            animations.first.setInterpolator(new AccelerateInterpolator());

        animations.first.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The background is hidden as the foreground becomes visible, so only the next
                // photo is on screen during the second stage.
                mBackground.setVisibility(View.INVISIBLE);
                mForeground.setVisibility(View.VISIBLE);
                mForeground.startAnimation(animations.second);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (animations.second.getDuration() == 0)
            animations.second.setDuration(mEffectDuration / 2);
        if (animations.second.getInterpolator() == null)
            animations.second.setInterpolator(new DecelerateInterpolator());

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

    }

    @Override
    public void stopEffect() {
        mForeground.clearAnimation();
        mBackground.clearAnimation();
    }

    protected abstract Pair<Animation, Animation> getAnimations();

}
