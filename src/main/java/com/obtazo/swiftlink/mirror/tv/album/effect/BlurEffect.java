/*
 * Blurs the current photo more and more, swaps in the next photo at peak blur, then sharpens it
 * back to normal, using a RenderScript blur intrinsic. onPrepareEffect builds the RenderScript
 * context, input and output allocations and the blur script. The animator then drives drawPhoto
 * with a radius from 1 up to 25 and back down. The repeat listener points the script at the next
 * photo in between. recycle destroys the RenderScript context.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.DrawAnimatorEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class BlurEffect extends DrawAnimatorEffect<Integer> {

    /**
     * Created in onPrepareEffect and destroyed and set to null in recycle; the allocations and
     * blur script below are all tied to it.
     */
    private RenderScript mRenderScript;
    private Allocation mOutput;
    private ScriptIntrinsicBlur mScriptIntrinsicBlur;

    public BlurEffect(Context context, EffectImageView foreground, EffectImageView background, EffectBase.OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();
        mRenderScript = RenderScript.create(mContext);
        Allocation input = Allocation.createFromBitmap(mRenderScript, mCurrentPhotoBitmap);
        // mOutput copies the input's type, so it has the current photo's size and pixel format;
        // every frame's blur result is written here.
        mOutput = Allocation.createTyped(mRenderScript, input.getType());
        // U8_4 is four 8-bit channels per pixel, the layout of ARGB_8888 bitmaps.
        mScriptIntrinsicBlur = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
        mScriptIntrinsicBlur.setInput(input);
    }

    @Override
    protected void drawPhoto(Integer value, Canvas canvas) {
        // The animated value is used directly as the radius; the intrinsic accepts radii above 0
        // up to 25, which is exactly the animator's range.
        mScriptIntrinsicBlur.setRadius(value);
        mScriptIntrinsicBlur.forEach(mOutput);
        mOutput.copyTo(mBufferBitmap);
        canvas.drawBitmap(mBufferBitmap, 0, 0, mPaint);
    }

    @Override
    protected ValueAnimator getValueAnimator() {
        // With REVERSE and one repeat, the radius runs 1 to 25 and then 25 back to 1, giving a
        // blur-in followed by a blur-out.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 25);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setRepeatCount(1);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the drawer lets the foreground show the next photo as a plain bitmap,
                // with no blur pass.
                mForeground.setEffectDrawer(null);
                mForeground.setImageBitmap(mNextPhotoBitmap);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // At the turn, the radius sits at 25, so swapping the input to the next photo is
                // hidden by the heavy blur; the second half then sharpens that photo.
                Allocation input = Allocation.createFromBitmap(mRenderScript, mNextPhotoBitmap);
                mScriptIntrinsicBlur.setInput(input);
            }
        });
        return valueAnimator;
    }

    @Override
    public void recycle() {
        super.recycle();
        try {
            if (mRenderScript != null) {
                mRenderScript.destroy();
                mRenderScript = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean needBuffer() {
        // drawPhoto copies each blurred frame into mBufferBitmap before drawing it, so the base
        // class must supply that buffer.
        return true;
    }
}
