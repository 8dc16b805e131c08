/*
 * Supplies a grow-in animation: the animated view scales from nothing to full size, anchored at
 * its centre or at one of its four corners, chosen at random on each call.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.AnimationEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class ScaleEffect extends AnimationEffect {

    public ScaleEffect(Context context, EffectImageView currentImageView,
                       EffectImageView nextImageView, EffectBase.OnEffectChangeListener listener) {
        super(context, currentImageView, nextImageView, listener);
    }

    @Override
    protected Animation getAnimation() {
        // Five outcomes: 0 centre, 1 top-left, 2 bottom-left, 3 top-right, 4 bottom-right; pivots
        // are fractions of the view's own size, so 1.0 is its right or bottom edge.
        int index = mRandom.nextInt(5);
        float pivotX, pivotY;
        switch (index) {
            case 1:
                pivotX = 0.0f;
                pivotY = 0.0f;
                break;
            case 2:
                pivotX = 0.0f;
                pivotY = 1.0f;
                break;
            case 3:
                pivotX = 1.0f;
                pivotY = 0.0f;
                break;
            case 4:
                pivotX = 1.0f;
                pivotY = 1.0f;
                break;
            default:
                pivotX = 0.5f;
                pivotY = 0.5f;
                break;
        }
        return new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
                pivotX, Animation.RELATIVE_TO_SELF, pivotY);
    }

}
