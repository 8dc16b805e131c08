/*
 * Base for effects driven by a view Animation: startEffect shows the current drawable on the front
 * view, asks the subclass for an Animation, gives it the shared duration and a default easing, and
 * reports completion through notifyEnded; stop clears the animation from the front view.
 */
package app.effect;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class AnimationEffect extends ImageEffect {
  protected AnimationEffect(Context context, EffectImageView front, EffectImageView back, EffectListener listener) {
    super(context, front, back, listener);
  }

  @Override
  protected final void startEffect() {
    this.frontView.setImageDrawable(this.currentDrawable);
    Animation animation = createAnimation();
    animation.setDuration(this.duration);
    // The accelerate-decelerate easing is set only when the subclass left the interpolator empty,
    // so a subclass choice is kept.
    if(animation.getInterpolator() == null) {
      animation.setInterpolator(new AccelerateDecelerateInterpolator());
    }
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        AnimationEffect.this.notifyEnded();
      }
    });
    this.frontView.startAnimation(animation);
  }

  @Override
  public void stop() {
    this.frontView.clearAnimation();
  }

  protected abstract Animation createAnimation();
}
