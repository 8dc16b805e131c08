/*
 * Gives the incoming photo a slide-in animation from one edge, picked at random, ending where the
 * view rests.
 */
package transition;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import app.effect.AnimationEffect;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * The next photo slides in from the right, the left, the top or the bottom.
 */
public class PhotoSlideTransition extends AnimationEffect {
    public PhotoSlideTransition(Context context, EffectImageView front, EffectImageView back, EffectListener listener) {
        super(context, front, back, listener);
    }

    @Override
    protected Animation createAnimation() {
        float fromX = 0;
        float fromY = 0;
        // Cases 0 to 3 start from the right, the left, above and below; the default branch takes
        // 3.
        switch (this.random.nextInt(4)) {
            case 0:
                fromX = 1;
                break;
            case 1:
                fromX = -1;
                break;
            case 2:
                fromY = -1;
                break;
            default:
                fromY = 1;
                break;
        }
        // RELATIVE_TO_SELF values are fractions of the view's own size, so fromX 1 on a
        // 1920-pixel-wide view starts it 1920 pixels to the right.
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0);
    }
}
