package transition;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.effect.AnimationEffect;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * The next photo fades in on the front view while the shown one fades out on the back view.
 */
public class PhotoCrossfadeTransition extends AnimationEffect {
    public PhotoCrossfadeTransition(Context context, EffectImageView front, EffectImageView back, EffectListener listener) {
        super(context, front, back, listener);
    }

    @Override
    protected Animation createAnimation() {
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(this.duration);
        this.backView.startAnimation(fadeOut);
        return new AlphaAnimation(0f, 1f);
    }

    @Override
    public void stop() {
        super.stop();
        this.backView.clearAnimation();
    }
}
