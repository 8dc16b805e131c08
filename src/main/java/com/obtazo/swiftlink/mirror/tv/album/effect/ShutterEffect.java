/*
 * Reveals the next photo through parallel slats that open together, like a blind. onPrepareEffect
 * picks a random axis and direction, then works out the slat count and slat width from the
 * screen's aspect ratio. The animator grows each slat from 1px to a full slat width, and getPath
 * returns the union of all slat rectangles for that progress as the region for the frame.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.DrawPathAnimatorEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * 窗帘
 */
public class ShutterEffect extends DrawPathAnimatorEffect<Integer> {

    private final int SHUTTER_COUNT = 20;

    private boolean mIsHorizontal;

    private boolean mIsForward;

    private int mShutterCount;

    private int mShutterWidth;

    public ShutterEffect(Context context, EffectImageView foregroundIV, EffectImageView backgroundIV, EffectBase.OnEffectChangeListener onEffectChangeListener) {
        super(context, foregroundIV, backgroundIV, onEffectChangeListener);
        // The effect runs for half of the shared duration.
        setDuration(mEffectDuration / 2);
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();
        int horizontalShutterCount;
        int verticalShutterCount;
        // The longer side gets 20 slats and the shorter side gets a proportional count by integer
        // division. On 1920x1080 that is 20 across and 1080*20/1920 = 11 down.
        if (mTotalWidth > mTotalHeight) {
            horizontalShutterCount = SHUTTER_COUNT;
            verticalShutterCount = mTotalHeight * SHUTTER_COUNT / mTotalWidth;
        } else {
            horizontalShutterCount = mTotalWidth * SHUTTER_COUNT / mTotalHeight;
            verticalShutterCount = SHUTTER_COUNT;
        }

        // randomInt covers all four cases: 0 is horizontal forward, 1 is horizontal backward, 2 is
        // vertical forward and 3 is vertical backward. Even values are forward.
        int randomInt = mRandom.nextInt(4);
        mIsForward = randomInt % 2 == 0;
        if (randomInt < 2) {
            mIsHorizontal = true;
            mShutterCount = horizontalShutterCount;
            // Rounding up lets the slats cover the whole side, for example ceil(1920/20) = 96px or
            // ceil(1080/11) = 99px.
            mShutterWidth = (int) Math.ceil(mTotalWidth * 1.0f / mShutterCount);
        } else {
            mIsHorizontal = false;
            mShutterCount = verticalShutterCount;
            mShutterWidth = (int) Math.ceil(mTotalHeight * 1.0f / mShutterCount);
        }
    }

    @Override
    protected ValueAnimator getValueAnimator() {
        // Progress is the open thickness of each slat in pixels. Once it reaches the slat width,
        // neighbouring slats meet.
        return ValueAnimator.ofInt(1, mShutterWidth);
    }

    @Override
    protected Path getPath(Integer progress) {
        Path path = new Path();
        for (int i = 0; i < mShutterCount; i++) {
            RectF rect = new RectF();
            if (mIsHorizontal) {
                rect.top = 0;
                rect.bottom = mTotalHeight;
                if (mIsForward) {
                    rect.left = mShutterWidth * i;
                    // A forward slat opens from its leading edge and is clamped to the screen,
                    // because the rounded-up slat widths can run past it.
                    rect.right = Math.min(rect.left + progress, mTotalWidth);
                } else {
                    // A backward slat opens from its trailing edge at (i + 1) * width back toward
                    // its leading edge.
                    rect.left = mShutterWidth * (i + 1) - progress;
                    rect.right = rect.left + progress;
                }
            } else {
                rect.left = 0;
                rect.right = mTotalWidth;
                if (mIsForward) {
                    rect.top = mShutterWidth * i;
                    rect.bottom = Math.min(rect.top + progress, mTotalHeight);
                } else {
                    rect.top = mShutterWidth * (i + 1) - progress;
                    rect.bottom = rect.top + progress;
                }
            }
            path.addRect(rect, Path.Direction.CW);
        }
        return path;
    }

}
