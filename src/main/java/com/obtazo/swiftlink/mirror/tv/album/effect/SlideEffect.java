/*
 * Slides a view into place from a random side. getAnimation builds a TranslateAnimation whose
 * start offset is in multiples of the view's own size and whose end offset is zero. The effect
 * timing and the target view are set up by AnimationEffect.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.AnimationEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * 滑动
 */
public class SlideEffect extends AnimationEffect {

    public SlideEffect(Context context, EffectImageView foregroundIV, EffectImageView backgroundIV, EffectBase.OnEffectChangeListener onEffectChangeListener) {
        super(context, foregroundIV, backgroundIV, onEffectChangeListener);
    }

    @Override
    protected Animation getAnimation() {
        float fromXValue = 0;
        float fromYValue = 0;
        int randomInt = mRandom.nextInt(4);
        // With RELATIVE_TO_SELF, 1 means one full view width or height. Case 0 starts off the
        // right edge, 1 off the left, 2 above, and 3 diagonally off the bottom-right.
        switch (randomInt) {
            case 0:
                fromXValue = 1;
                fromYValue = 0;
                break;
            case 1:
                fromXValue = -1;
                fromYValue = 0;
                break;
            case 2:
                fromXValue = 0;
                fromYValue = -1;
                break;
            case 3:
                fromXValue = 1;
                fromYValue = 1;
                break;
        }
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXValue, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromYValue, Animation.RELATIVE_TO_SELF, 0);
    }

}
