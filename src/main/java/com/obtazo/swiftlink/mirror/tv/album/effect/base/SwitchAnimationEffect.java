package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.util.Pair;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * SwitchAnimationEffect is an abstract class that represents a visual effect for animations
 * that can be performed using Android Animation objects.
 * It extends the base class {@link EffectBase} class and provides a framework for
 * subclasses to define specific animations by implementing the getAnimations method.
 * <p>
 * The class manages the lifecycle of the animation, including starting and stopping it,
 * and handling transitions between images based on the provided animations.
 */
public abstract class SwitchAnimationEffect extends EffectBase {

    protected SwitchAnimationEffect(Context context,
                                    EffectImageView foreground,
                                    EffectImageView background,
                                    OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected final void onStartEffect() {
        // With the background emptied, only the foreground view shows during the switch.
        mBackground.setImageDrawable(null);
        mForeground.setImageDrawable(mCurrentPhoto);

        // The first animation plays on the current photo and the second on the next photo; both
        // must be non-null.
        Pair<Animation, Animation> animations = getAnimations();
        // Defaults apply only when the subclass set no interpolator: accelerate going out,
        // decelerate coming in.
        if (animations.first.getInterpolator() == null) {
            animations.first.setInterpolator(new AccelerateInterpolator());
        }
        animations.first.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The photo is swapped between the two halves, so the next photo appears only as
                // the second animation starts.
                mForeground.setImageDrawable(mNextPhoto);
                mForeground.startAnimation(animations.second);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (animations.second.getInterpolator() == null) {
            animations.second.setInterpolator(new DecelerateInterpolator());
        }
        animations.second.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Completion is reported only after both animations have ended.
                reportEffectFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mForeground.startAnimation(animations.first);
    }

    @Override
    public void stopEffect() {
        mForeground.clearAnimation();
    }

    /**
     * Subclasses return the outgoing animation as first and the incoming one as second.
     */
    protected abstract Pair<Animation, Animation> getAnimations();
}
