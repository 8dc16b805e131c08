/*
 * Step-driven form of the path reveal: each frame clips the canvas to the path for the current
 * step out of the total and draws the next photo inside it.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public abstract class DrawPathStepEffect extends DrawStepEffect {
    protected DrawPathStepEffect(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected void drawPhoto(int currentStep, int totalStep, Canvas canvas) {
        // The clip is scoped by save and restore, so later drawing on this canvas is not clipped.
        canvas.save();
        canvas.clipPath(getPath(currentStep, totalStep));
        canvas.drawBitmap(mNextPhotoBitmap, 0, 0, mPaint);
        canvas.restore();
    }

    protected abstract Path getPath(int step, int totalStep);
}
