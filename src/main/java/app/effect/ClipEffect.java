/*
 * Reveals the current image by animating a ClipDrawable level from 0 to 10000: onPrepare wraps the
 * current drawable in a ClipDrawable on the front view, and each animator value becomes its level,
 * so onPrepare must run before the animator starts.
 */
package app.effect;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.Pair;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class ClipEffect extends ValueAnimatorEffect<Integer> {
  private ClipDrawable clipDrawable;

  protected ClipEffect(Context context, EffectImageView front, EffectImageView back, EffectListener listener) {
    super(context, front, back, listener);
  }

  @Override
  protected void onPrepare() {
    super.onPrepare();
    Pair<Integer, Integer> fromTo = this.getLevelRange();
    // The pair's first and second values become the ClipDrawable gravity and orientation
    // arguments; at level 5000 half the image shows along that orientation.
    clipDrawable = new ClipDrawable(this.currentDrawable, fromTo.first, fromTo.second);
    this.frontView.setImageDrawable(clipDrawable);
  }

  @Override
  public void recycle() {
    super.recycle();
    clipDrawable = null;
  }

  @Override
  protected final ValueAnimator createAnimator() {
    return ValueAnimator.ofInt(0, 10000);
  }

  protected abstract Pair<Integer, Integer> getLevelRange();

  @Override
  final void applyValue(Integer value) {
    clipDrawable.setLevel(value);
  }
}
