/*
 * Cross-fades between two photos using additive blending over an animator that runs 0 to 255 and
 * then back to 0. In the first half, the current photo is drawn fully and the next photo is added
 * on top with rising alpha. In the second half, the next photo is drawn fully and the current
 * photo is added with falling alpha. The listener flips mIsFirstHalf when the animator repeats.
 * mBufferCanvas holds the faded layer before it is composited.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.view.View;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.DrawAnimatorEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class ComposeEffect extends DrawAnimatorEffect<Integer> {

    private Xfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    /**
     * Set to true by onAnimationStart and to false by onAnimationRepeat; drawPhoto picks its blend
     * order from it.
     */
    private boolean mIsFirstHalf;
    private Paint mTempPaint;

    public ComposeEffect(Context context, EffectImageView foreground, EffectImageView background, EffectBase.OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();
        // Hides the background view so that only the composited frame drawn by this effect is
        // visible.
        mBackground.setVisibility(View.INVISIBLE);
        mTempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void drawPhoto(Integer value, Canvas canvas) {
        // The canvas is cleared first because ADD sums with whatever is already there, so any
        // leftover pixels would brighten the frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // mPaint is shared across frames and is left in ADD mode by the previous frame, so it is
        // reset before the first bitmap of each frame.
        mPaint.setXfermode(null);
        if (mIsFirstHalf) {
            canvas.drawBitmap(mCurrentPhotoBitmap, 0, 0, mPaint);
            // At alpha 0 the faded layer would add nothing, so the buffer work is skipped. At 128,
            // for example, the next photo at half alpha is summed onto the full current photo.
            if (value > 0) {
                mBufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mTempPaint.setAlpha(value);
                mBufferCanvas.drawBitmap(mNextPhotoBitmap, 0, 0, mTempPaint);
                mPaint.setXfermode(mXfermode);
                canvas.drawBitmap(mBufferBitmap, 0, 0, mPaint);
            }

        } else {
            if (value > 0) {
                mBufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mTempPaint.setAlpha(value);
                mBufferCanvas.drawBitmap(mCurrentPhotoBitmap, 0, 0, mTempPaint);
                // The faded current photo is drawn normally first, and ADD is switched on only
                // afterwards, so the full next photo is summed onto it. When value reaches 0, ADD
                // stays off and the next photo is drawn alone.
                canvas.drawBitmap(mBufferBitmap, 0, 0, mPaint);
                mPaint.setXfermode(mXfermode);
            }
            canvas.drawBitmap(mNextPhotoBitmap, 0, 0, mPaint);
        }
    }

    @Override
    protected ValueAnimator getValueAnimator() {
        // REVERSE with one repeat makes the alpha go 0 to 255 and then 255 to 0; the single repeat
        // marks the switch between halves.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 255);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setRepeatCount(1);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsFirstHalf = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                mIsFirstHalf = false;
            }
        });
        return valueAnimator;
    }

    @Override
    protected boolean needBuffer() {
        return true;
    }
}
