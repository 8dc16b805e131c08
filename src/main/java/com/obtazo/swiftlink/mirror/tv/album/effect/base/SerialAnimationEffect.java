/*
 * Plays a list of animations one after another on the foreground view, which shows the next photo.
 * Each animation's listener holds the index of its successor and starts it when it ends, and the
 * last one reports the effect finished.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.view.animation.Animation;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

import java.util.List;

public abstract class SerialAnimationEffect extends EffectBase {

    private List<Animation> mAnimations;

    SerialAnimationEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected final void onStartEffect() {
        mForeground.setImageDrawable(mNextPhoto);
        mAnimations = getAnimations();
        // With three animations the listeners hold 1, 2 and 3; when the third ends, 3 equals the
        // size and the finish is reported. An empty list makes get(0) throw.
        for (int i = 0; i < mAnimations.size(); ++i) {
            Animation animation = mAnimations.get(i);
            animation.setAnimationListener(new SerialAnimationListener(i + 1));
        }
        mForeground.startAnimation(mAnimations.get(0));
    }

    @Override
    public void stopEffect() {
        mForeground.clearAnimation();
    }

    /**
     * Package-private and abstract, so concrete subclasses must be in this package.
     */
    abstract List<Animation> getAnimations();

    private class SerialAnimationListener implements Animation.AnimationListener {
        private int mNextAnimationIndex;

        SerialAnimationListener(int nextAnimationIndex) {
            mNextAnimationIndex = nextAnimationIndex;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mNextAnimationIndex < mAnimations.size()) {
                mForeground.startAnimation(mAnimations.get(mNextAnimationIndex));
            } else {
                reportEffectFinished();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
