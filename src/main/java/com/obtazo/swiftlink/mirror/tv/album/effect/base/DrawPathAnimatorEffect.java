/*
 * Draws the next photo only inside a path the subclass computes from the animated value, so a path
 * that grows over time reveals the photo in that shape.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class DrawPathAnimatorEffect<T extends Number> extends DrawAnimatorEffect<T> {
    protected DrawPathAnimatorEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected final void drawPhoto(T value, Canvas canvas) {
        // save and restore keep the clip from affecting anything drawn on this canvas afterwards.
        canvas.save();
        canvas.clipPath(getPath(value));
        canvas.drawBitmap(mNextPhotoBitmap, 0, 0, mPaint);
        canvas.restore();
    }

    protected abstract Path getPath(T value);
}
