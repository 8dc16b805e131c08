/*
 * Builds a push transition in which each view also scales and fades while it slides. A random
 * direction out of four is chosen on each call. The current view slides out while shrinking to 60%
 * about its centre and fading to 10% opacity, and the next view runs the reverse scale and fade
 * while sliding in from the opposite side. Both sets are returned as (current, next) for the
 * parallel base class to run together.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.util.Pair;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.ParallelFrontBackAnimationEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class PushPlusEffect extends ParallelFrontBackAnimationEffect {

    public PushPlusEffect(Context context, EffectImageView currentImageView,
                          EffectImageView nextImageView, EffectBase.OnEffectChangeListener listener) {
        super(context, currentImageView, nextImageView, listener);
    }

    @Override
    protected Pair<Animation, Animation> getAnimations() {
        // Same direction table as the plain push: 0 (default) leftward, 1 rightward, 2 downward, 3
        // diagonal toward the upper left, all in fractions of the view's own size.
        int index = mRandom.nextInt(4);
        float fromXDelta = 0, toXDelta = 0, fromYDelta = 0, toYDelta = 0;
        // Scale and alpha endpoints are shared by both views and only swapped for the incoming
        // one, so the next view covers the same range in reverse.
        float fromXScale = 1f, toXScale = 0.6f, fromYScale = 1f, toYScale = 0.6f;
        float scalePivotX = 0.5f, scalePivotY = 0.5f;
        float fromAlpha = 1, toAlpha = 0.1f;
        switch (index) {
            case 1:
                fromXDelta = -1;
                toXDelta = 1;
                fromYDelta = 0;
                toYDelta = 0;

                break;
            case 2:
                fromXDelta = 0;
                toXDelta = 0;
                fromYDelta = -1;
                toYDelta = 1;
                break;
            case 3:
                fromXDelta = 1;
                toXDelta = -1;
                fromYDelta = 1;
                toYDelta = -1;
                break;
            default:
                fromXDelta = 1;
                toXDelta = -1;
                fromYDelta = 0;
                toYDelta = 0;
                break;
        }

        // Current image view animation
        AnimationSet animationSet1 = new AnimationSet(true);

        Animation pushAnimation1 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toXDelta, 
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toYDelta);
        // Each child gets mEffectDuration explicitly so all three parts of the set finish
        // together.
        pushAnimation1.setDuration(mEffectDuration);
        animationSet1.addAnimation(pushAnimation1);
        Animation scaleAnimation1 = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale,
                Animation.RELATIVE_TO_SELF, scalePivotX, Animation.RELATIVE_TO_SELF, scalePivotY);
        scaleAnimation1.setDuration(mEffectDuration);
        animationSet1.addAnimation(scaleAnimation1);
        Animation alphaAnimation1 = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation1.setDuration(mEffectDuration);
        animationSet1.addAnimation(alphaAnimation1);

        // Next image view animation
        AnimationSet animationSet2 = new AnimationSet(true);

        Animation pushAnimation2 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, 0, 
                Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, 0);
        pushAnimation2.setDuration(mEffectDuration);
        animationSet2.addAnimation(pushAnimation2);
        Animation scaleAnimation2 = new ScaleAnimation(toXScale, fromXScale, toYScale, fromYScale,
                Animation.RELATIVE_TO_SELF, scalePivotX, Animation.RELATIVE_TO_SELF, scalePivotY);
        scaleAnimation2.setDuration(mEffectDuration);
        animationSet2.addAnimation(scaleAnimation2);
        Animation alphaAnimation2 = new AlphaAnimation(toAlpha, fromAlpha);
        alphaAnimation2.setDuration(mEffectDuration);
        animationSet2.addAnimation(alphaAnimation2);

        return new Pair<>((Animation) animationSet1, animationSet2);
    }

}
