/*
 * Flips from the current photo to the next with two 3D rotations about the centre of the view. The
 * first animation turns the current photo from 0 to plus or minus 90 degrees. The second turns the
 * next photo from the opposite side back to 0. SerialFrontBackAnimationEffect receives the pair
 * from getAnimations.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.util.Pair;
import android.view.animation.Animation;

import com.obtazo.swiftlink.mirror.tv.album.effect.animation.Rotate3DAnimation;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.SerialFrontBackAnimationEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class FlipEffect extends SerialFrontBackAnimationEffect {

    public FlipEffect(Context context, EffectImageView foreground, EffectImageView background, EffectBase.OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected Pair<Animation, Animation> getAnimations() {
        boolean shouldShowCurrent = mRandom.nextBoolean();
        boolean showFromLeft = mRandom.nextBoolean();

        // When showFromLeft is true, the current photo turns from 0 to 90 and the next comes in
        // from -90; otherwise both signs are swapped.
        int startFrom = 90, endTo = -90;
        if (!showFromLeft) {
            startFrom = -90;
            endTo = 90;
        }

        // Both animations get the same final argument, !shouldShowCurrent, and they differ only in
        // their angles and the sixth boolean.
        Rotate3DAnimation showCurrentAnimation = new Rotate3DAnimation(0, startFrom, mTotalWidth / 2f, mTotalHeight / 2f, 310, false, !shouldShowCurrent);
        Rotate3DAnimation showNextAnimation = new Rotate3DAnimation(endTo, 0, mTotalWidth / 2f, mTotalHeight / 2f, 310, true, !shouldShowCurrent);

        return new Pair<>(showCurrentAnimation, showNextAnimation);
    }
}
