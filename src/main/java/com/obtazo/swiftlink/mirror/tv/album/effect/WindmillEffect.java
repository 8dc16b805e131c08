/*
 * Swaps photos by rotating the front and back views together around one shared pivot outside the
 * picture, like windmill sails. The back view turns in from 90° away while the front view turns
 * out by 90° the same way. getAnimations picks a random turning direction and pivot position and
 * returns the pair. ParallelFrontBackAnimationEffect plays the pair.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.ParallelFrontBackAnimationEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * 风车
 */
public class WindmillEffect extends ParallelFrontBackAnimationEffect {

    public WindmillEffect(Context context, EffectImageView foregroundIV, EffectImageView backgroundIV, EffectBase.OnEffectChangeListener onEffectChangeListener) {
        super(context, foregroundIV, backgroundIV, onEffectChangeListener);
    }

    @Override
    protected Pair<Animation, Animation> getAnimations() {
        float pivotX = 0;
        float pivotY = 0;
        float fromDegree = 90;
        float toDegree = 0;
        int randomInt = mRandom.nextInt(4);
        boolean clockWise = mRandom.nextBoolean();
        // For clockwise turning, the back view goes -90→0 while the front view goes 0→90.
        // Otherwise the back view goes 90→0 and the front view goes 0→-90, so both views always
        // turn the same way.
        if (clockWise) {
            fromDegree = -90;
            toDegree = 90;
        } else {
            toDegree = -90;
        }
        Animation frontAnim;
        Animation backAnim;
        // The pivots are in absolute pixels relative to the view. Cases 0 and 3 give (-h/2, h/2),
        // left of the picture; case 1 gives (w/2, -w/2), above it; case 2 gives (w + h/2, h/2), to
        // its right. On 1920x1080, case 2 puts the pivot at (2460, 540).
        switch (randomInt) {
            case 0:
                pivotX = -mTotalHeight / 2f;
                pivotY = mTotalHeight - mTotalHeight / 2f;
                break;
            case 1:
                pivotX = mTotalWidth / 2f;
                pivotY = -mTotalWidth / 2f;
                break;
            case 2:
                pivotX = mTotalWidth + mTotalHeight / 2f;
                pivotY = mTotalHeight - mTotalHeight / 2f;
                break;
            case 3:
                pivotX = -mTotalHeight / 2f;
                pivotY = mTotalHeight - mTotalHeight / 2f;
                break;
        }

        // Both animations share the pivot, so the two pictures move as one rigid pair about the
        // same point.
        frontAnim = new RotateAnimation(0, toDegree, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
        backAnim = new RotateAnimation(fromDegree, 0, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
        return new Pair<>(frontAnim, backAnim);
    }

}
