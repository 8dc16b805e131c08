/*
 * Gives the incoming photo an animation that scales it from nothing to full size about a pivot
 * picked at random. While it scales, its alpha rises from 0.1 to 1, and both run together.
 */
package transition;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import app.effect.AnimationEffect;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * The next photo grows from the centre or a corner to full size while it fades in.
 */
public class PhotoZoomTransition extends AnimationEffect {
    public PhotoZoomTransition(Context context, EffectImageView front, EffectImageView back, EffectListener listener) {
        super(context, front, back, listener);
    }

    @Override
    protected Animation createAnimation() {
        float pivotX = 0.5f;
        float pivotY = 0.5f;
        // There are five outcomes. Outcome 0 matches no case and keeps the centre pivot set above.
        // Outcomes 1 to 4 pick the top-left, bottom-left, top-right and bottom-right corners,
        // given as fractions of the view's size.
        switch (this.random.nextInt(5)) {
            case 1:
                pivotX = 0f;
                pivotY = 0f;
                break;
            case 2:
                pivotX = 0f;
                pivotY = 1f;
                break;
            case 3:
                pivotX = 1f;
                pivotY = 0f;
                break;
            case 4:
                pivotX = 1f;
                pivotY = 1f;
                break;
        }
        // true makes the scale and the fade share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY));
        set.addAnimation(new AlphaAnimation(0.1f, 1f));
        return set;
    }
}
