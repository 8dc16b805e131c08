package transition;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.effect.AnimationEffect;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * The next photo fades in on the front view over the one shown behind it.
 */
public class PhotoFadeTransition extends AnimationEffect {
    public PhotoFadeTransition(Context context, EffectImageView front, EffectImageView back, EffectListener listener) {
        super(context, front, back, listener);
    }

    @Override
    protected Animation createAnimation() {
        return new AlphaAnimation(0f, 1f);
    }
}
