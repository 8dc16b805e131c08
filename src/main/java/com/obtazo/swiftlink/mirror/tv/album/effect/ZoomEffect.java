/*
 * Switches photos with a zoom: the outgoing view scales away from its centre while fading, and the
 * incoming view scales back to normal size while fading in. getAnimations randomly picks a
 * zoom-out (1.5) or zoom-in (0.5) factor and returns an (out, in) pair for SwitchAnimationEffect
 * to play.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.util.Pair;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.SwitchAnimationEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * 缩放
 */
public class ZoomEffect extends SwitchAnimationEffect {

    public ZoomEffect(Context context, EffectImageView foregroundIV, EffectImageView backgroundIV, EffectBase.OnEffectChangeListener onEffectChangeListener) {
        super(context, foregroundIV, backgroundIV, onEffectChangeListener);
    }

    @Override
    protected Pair<Animation, Animation> getAnimations() {
        float fromAndToValue;
        // The same factor is used as the end scale of the out animation and the start scale of the
        // in animation, so both halves move through the same scale.
        if (mRandom.nextBoolean()) {
            fromAndToValue = 1.5f;
        } else {
            fromAndToValue = 0.5f;
        }
        // Passing true makes the set share one interpolator between its scale and alpha parts.
        // Each part lasts half of mEffectDuration and fades to 0.1 alpha rather than 0.
        final Animation outAnim = new AnimationSet(true);
        ScaleAnimation outScaleAnimation = new ScaleAnimation(1, fromAndToValue, 1, fromAndToValue,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        outScaleAnimation.setDuration(mEffectDuration / 2);
        AlphaAnimation outAlphaAnimation = new AlphaAnimation(1, 0.1f);
        outAlphaAnimation.setDuration(mEffectDuration / 2);
        ((AnimationSet) outAnim).addAnimation(outScaleAnimation);
        ((AnimationSet) outAnim).addAnimation(outAlphaAnimation);

        // The in animation mirrors the out animation: it scales from the factor back to 1 around
        // the centre while alpha rises from 0.1 to 1.
        final Animation inAnim = new AnimationSet(true);
        ScaleAnimation inScaleAnimation = new ScaleAnimation(fromAndToValue, 1, fromAndToValue, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        inScaleAnimation.setDuration(mEffectDuration / 2);
        AlphaAnimation inAlphaAnimation = new AlphaAnimation(0.1f, 1);
        inAlphaAnimation.setDuration(mEffectDuration / 2);
        ((AnimationSet) inAnim).addAnimation(inScaleAnimation);
        ((AnimationSet) inAnim).addAnimation(inAlphaAnimation);
        return new Pair<>(outAnim, inAnim);
    }
}
