/*
 * Swaps photos by turning both around opposite edges of the view at once, with the current photo
 * fading out as the next fades in. Two random booleans choose the pivot edges and the rotation
 * signs. Each photo's rotation and alpha are combined in an AnimationSet, and
 * ParallelFrontBackAnimationEffect receives the pair.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.util.Pair;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.obtazo.swiftlink.mirror.tv.album.effect.animation.Rotate3DAnimation;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.ParallelFrontBackAnimationEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class InterlaceEffect extends ParallelFrontBackAnimationEffect {

    public InterlaceEffect(Context context, EffectImageView foreground, EffectImageView background, EffectBase.OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected Pair<Animation, Animation> getAnimations() {
        boolean rotateHorizontally = mRandom.nextBoolean();
        boolean shouldShowCurrent = mRandom.nextBoolean();
        int currentPX, currentPY, currentAngle, nextPX, nextPY, nextAngle;
        // A horizontal rotation pivots on the left and right edges at mid-height. Otherwise the
        // pivots are the top and bottom edges at mid-width.
        if (rotateHorizontally) {
            // For example, a horizontal rotation with shouldShowCurrent set pivots the current
            // photo at x=0 going from 0 to 90. The next photo pivots at x=mTotalWidth and goes
            // from -90 to 0. The else branch mirrors both the sides and the signs.
            if (shouldShowCurrent) {
                currentPX = 0;
                currentPY = mTotalHeight / 2;
                nextPX = mTotalWidth;
                nextPY = mTotalHeight / 2;
                currentAngle = 90;
                nextAngle = -90;

            } else {
                currentPX = mTotalWidth;
                currentPY = mTotalHeight / 2;
                nextPX = 0;
                nextPY = mTotalHeight / 2;
                currentAngle = -90;
                nextAngle = 90;
            }

        } else {
            // In the vertical case the signs are the opposite of the horizontal case for the same
            // pivot choice: a top pivot uses -90 for the current photo and +90 for the next.
            if (shouldShowCurrent) {
                currentPX = mTotalWidth / 2;
                currentPY = 0;
                nextPX = mTotalWidth / 2;
                nextPY = mTotalHeight;
                currentAngle = -90;
                nextAngle = 90;

            } else {
                currentPX = mTotalWidth / 2;
                currentPY = mTotalHeight;
                nextPX = mTotalWidth / 2;
                nextPY = 0;
                currentAngle = 90;
                nextAngle = -90;
            }
        }

        // Passing true to AnimationSet makes the rotation and the alpha fade share one
        // interpolator, so they stay in step.
        AnimationSet currentAnimationSet = new AnimationSet(true);
        Rotate3DAnimation currentRotateAnimation = new Rotate3DAnimation(0, currentAngle, currentPX, currentPY, 0, false, rotateHorizontally);
        AlphaAnimation currentAlphaAnimation = new AlphaAnimation(1, 0);
        currentAnimationSet.addAnimation(currentRotateAnimation);
        currentAnimationSet.addAnimation(currentAlphaAnimation);

        AnimationSet nextAnimationSet = new AnimationSet(true);
        // The next photo begins at the opposite angle around the opposite edge and turns back to
        // 0, ending flat while fully opaque.
        Rotate3DAnimation nextRotateAnimation = new Rotate3DAnimation(nextAngle, 0, nextPX, nextPY, 0, true, rotateHorizontally);
        AlphaAnimation nextAlphaAnimation = new AlphaAnimation(0, 1);
        nextAnimationSet.addAnimation(nextRotateAnimation);
        nextAnimationSet.addAnimation(nextAlphaAnimation);

        return new Pair<>(currentAnimationSet, nextAnimationSet);
    }
}
