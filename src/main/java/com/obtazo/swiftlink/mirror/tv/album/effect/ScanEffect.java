/*
 * Chooses how a clip-based wipe runs by returning a (gravity, orientation) pair, in that order,
 * for the ClipDrawable-based parent, picking at random a reveal anchored at the start, end, top or
 * bottom edge.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.Pair;
import android.view.Gravity;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.ClipDrawableEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class ScanEffect extends ClipDrawableEffect {

    public ScanEffect(Context context, EffectImageView currentImageView,
                      EffectImageView nextImageView, EffectBase.OnEffectChangeListener listener) {
        super(context, currentImageView, nextImageView, listener);
    }

    @Override
    protected Pair<Integer, Integer> getGravityAndOrientation() {
        int index = mRandom.nextInt(4);
        int gravity, orientation;
        switch (index) {
            case 1:
                // Gravity sets which edge the visible part of a ClipDrawable clings to, and the
                // orientation has to match that edge's axis: START or END with HORIZONTAL, TOP or
                // BOTTOM with VERTICAL. START and END follow layout direction, so cases 0 and 1
                // trade sides in right-to-left layouts.
                gravity = Gravity.END;
                orientation = ClipDrawable.HORIZONTAL;
                break;
            case 2:
                gravity = Gravity.TOP;
                orientation = ClipDrawable.VERTICAL;
                break;
            case 3:
                gravity = Gravity.BOTTOM;
                orientation = ClipDrawable.VERTICAL;
                break;
            default:
                gravity = Gravity.START;
                orientation = ClipDrawable.HORIZONTAL;
                break;
        }
        return new Pair<>(gravity, orientation);
    }

}
