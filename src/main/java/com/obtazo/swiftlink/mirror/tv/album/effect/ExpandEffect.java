/*
 * Reveals the next photo by growing a clip outward from the centre of the view. It chooses at
 * random among three directions: horizontal, vertical, or both at once. The chosen gravity and
 * orientation go to ClipDrawableEffect.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.Pair;
import android.view.Gravity;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.ClipDrawableEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class ExpandEffect extends ClipDrawableEffect {

    public ExpandEffect(Context context, EffectImageView foreground, EffectImageView background, EffectBase.OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected Pair<Integer, Integer> getGravityAndOrientation() {
        // nextInt(3) gives 0, 1 or 2. In every case the gravity is CENTER; the value only selects
        // the orientation, and 0 combines both flags.
        switch (mRandom.nextInt(3)) {
            case 1:
                return new Pair<>(Gravity.CENTER, ClipDrawable.HORIZONTAL);
            case 2:
                return new Pair<>(Gravity.CENTER, ClipDrawable.VERTICAL);
            case 0:
            default:
                return new Pair<>(Gravity.CENTER, ClipDrawable.HORIZONTAL | ClipDrawable.VERTICAL);
        }
    }
}
