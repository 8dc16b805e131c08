/*
 * Builds the paired slide animations for a push transition: the current view slides out while the
 * next view slides in from the opposite side along the same vector, so the two stay edge to edge.
 * One of four directions is drawn at random on each call, and the pair is returned as (current,
 * next) to the parallel base class.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.ParallelFrontBackAnimationEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * 推送效果。
 */
public class PushEffect extends ParallelFrontBackAnimationEffect {

    public PushEffect(Context context, EffectImageView currentImageView,
                      EffectImageView nextImageView, EffectBase.OnEffectChangeListener listener) {
        super(context, currentImageView, nextImageView, listener);
    }

    @Override
    protected Pair<Animation, Animation> getAnimations() {
        // Deltas are fractions of each view's own size under RELATIVE_TO_SELF, so 1 means one full
        // width or height; case 3 moves on both axes at once, a diagonal.
        int index = mRandom.nextInt(4);
        // index == 0 从右到左 index == 1 从左到右 index == 2 从上到下 index == 3 向左上
        float fromXDelta = 0, toXDelta = 0, fromYDelta = 0, toYDelta = 0;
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
        // The current view starts in place and ends at the to-deltas (by default −1,0, one width
        // off to the left), while the next view starts at the from-deltas and ends in place.
        Animation currentAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toXDelta, 
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toYDelta);
        Animation nextAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, 0, 
                Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, 0);
        return new Pair<>(currentAnimation, nextAnimation);
    }

}
