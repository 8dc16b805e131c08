package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * StepEffect is an abstract class that provides a framework for implementing step-based visual effects.
 * It extends EffectBase and implements Runnable, allowing for the creation of effects that progress in discrete steps.
 * This class manages the lifecycle of the effect, including starting, stopping, and updating the steps.
 * <p>
 * The StepEffect class takes care of the following:
 * <p>1. Initializing the step count based on the effect duration and a predefined step interval.</p>
 * <p>2. Providing a Runnable implementation that iterates through the steps, calling the onStepUpdated method
 *    with the current step index and total step count. This method should be overridden by subclasses to define
 *    the specific effect logic.</p>
 * <p>3. Stopping the effect by removing any scheduled callbacks.</p>
 * <p>The subclasses of StepEffect need to implement the onStepUpdated method to define the visual changes that
 *    occur at each step of the effect.</p>
 */
public abstract class StepEffect extends EffectBase implements Runnable {

    private final int mStepInterval;
    private int mStepTotal;
    private int mStepIndex;

    protected StepEffect(Context context,
                         EffectImageView foreground,
                         EffectImageView background,
                         OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
        // 17 ms per step is about 1000 / 60, roughly one step per frame at 60 frames per second.
        mStepInterval = 17;
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();
        mStepIndex = 0;
        // The float factor keeps the fraction until rounding; a 3000 ms effect gives 3000 / 17 =
        // 176.5, rounded to 177 steps.
        mStepTotal = Math.round(1.0f * mEffectDuration / mStepInterval);
    }

    @Override
    protected final void onStartEffect() {
        // Posting runs the first step later on the view's thread instead of inside this call.
        mForeground.post(this);
    }

    @Override
    public void stopEffect() {
        // Only pending steps are cancelled; mStepIndex keeps its value until the next
        // onPrepareEffect.
        mForeground.removeCallbacks(this);
    }

    @Override
    public final void run() {
        // Pre-increment makes steps run 1..total, so the last call gets currentStep == totalStep.
        onStepUpdated(++mStepIndex, mStepTotal);
        if (mStepIndex == mStepTotal) {
            reportEffectFinished();
        } else {
            // Each step is scheduled only after the previous one ran, so steps never overlap.
            mForeground.postDelayed(this, 17L);
        }
    }

    protected int getStepTotal() {
        return mStepTotal;
    }

    protected int getStepIndex() {
        return mStepIndex;
    }

    protected abstract void onStepUpdated(int currentStep, int totalStep);
}
