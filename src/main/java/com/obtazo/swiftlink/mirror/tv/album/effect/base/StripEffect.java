package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * StripEffect is an abstract class that represents a visual effect
 * created by drawing strips of the photo. It extends the DrawAnimatorEffect class and
 * provides functionality for drawing and managing the strips.
 * <p>
 * The class allows for the creation of strips of a fixed width, both vertically and horizontally,
 * and supports forward and backward animation directions. Subclasses should implement the
 * drawStrip method to define the specific behavior of strip drawing.
 */
public abstract class StripEffect extends DrawAnimatorEffect<Integer> {

    /**
     * Density-independent width, turned into pixels in onPrepareEffect.
     */
    private final int STRIP_WIDTH_DP = 10;

    protected int mStripWidth;
    protected boolean mIsVertical;
    protected boolean mIsForward;
    protected int mStripCount;
    protected List<Float> mStripSpeedList;

    protected StripEffect(Context context,
                          EffectImageView foreground,
                          EffectImageView background,
                          OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
        mStripSpeedList = new ArrayList<>();
    }

    @Override
    protected void drawPhoto(Integer value, Canvas canvas) {
        drawStrip(value, canvas);
    }

    @Override
    protected ValueAnimator getValueAnimator() {
        // Values run from 1 to mEffectDuration and are passed straight to drawStrip.
        return ValueAnimator.ofInt(1, mEffectDuration);
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();
        mStripWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STRIP_WIDTH_DP,
                mContext.getResources().getDisplayMetrics());
        // Mode 0 and 2 run forward, 1 and 3 backward; 0 and 1 use vertical strips.
        int mode = mRandom.nextInt(4);
        mIsForward = (mode % 2) == 0;
        int stripTotalWidth, stripTotalHeight;
        if (mode < 2) {
            mIsVertical = true;
            stripTotalWidth = mTotalWidth;
            stripTotalHeight = mTotalHeight;
        } else {
            mIsVertical = false;
            // Width and height are swapped for horizontal strips, so the strip math below works
            // for either orientation.
            stripTotalWidth = mTotalHeight;
            stripTotalHeight = mTotalWidth;
        }
        // Integer division drops the remainder: 1920 px with 20 px strips gives 96 strips.
        mStripCount = stripTotalWidth / mStripWidth;
        // Cleared first so the list holds exactly mStripCount speeds when the effect is prepared
        // again.
        mStripSpeedList.clear();
        for (int i = 0; i < mStripCount; i++) {
            // Each strip finishes up to 499 ms before the effect does. Speed is strip length per
            // millisecond, e.g. 1080 / 2700 = 0.4.
            int duration = mEffectDuration - mRandom.nextInt(500);
            mStripSpeedList.add(1.0f * stripTotalHeight / duration);
        }
    }

    protected abstract void drawStrip(int value, Canvas canvas);
}
