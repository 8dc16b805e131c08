/*
 * Base for effects that feed a ValueAnimator's values to the subclass: startEffect builds a fresh
 * animator from createAnimator, gives it the shared duration, registers this object for updates
 * and lifecycle events, and starts it; each frame's value goes to applyValue, and the end of the
 * animation reports notifyEnded.
 */
package app.effect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

abstract class ValueAnimatorEffect<T extends Number> extends ImageEffect implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
  private ValueAnimator animator;

  ValueAnimatorEffect(Context context, EffectImageView front, EffectImageView back, EffectListener listener) {
    super(context, front, back, listener);
  }

  @Override
  protected void startEffect() {
    this.animator = createAnimator();
    if(this.animator.getInterpolator() == null) {
      this.animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }
    this.animator.setDuration(this.duration);
    this.animator.addUpdateListener(this);
    this.animator.addListener(this);
    this.animator.start();
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animator) {
    // The cast is unchecked, so createAnimator must produce values of type T, for example ofInt
    // for Integer.
    this.applyValue((T) animator.getAnimatedValue());
  }

  @Override
  public void onAnimationStart(Animator animation) {

  }

  @Override
  public void onAnimationEnd(Animator animation) {
    this.notifyEnded();
  }

  @Override
  public void onAnimationCancel(Animator animation) {

  }

  @Override
  public void onAnimationRepeat(Animator animation) {

  }

  protected abstract ValueAnimator createAnimator();

  abstract void applyValue(T value);

  /**
   * ValueAnimator.cancel also delivers onAnimationEnd, so stopping reports onFinished as well.
   */
  @Override
  public void stop() {
    if(this.animator != null) {
      this.animator.cancel();
    }
  }
}
