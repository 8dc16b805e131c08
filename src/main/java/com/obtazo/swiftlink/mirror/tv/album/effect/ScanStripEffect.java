/*
 * Reveals the next photo through many thin strips. Each strip advances at its own speed from
 * mStripSpeedList, so the edge of the reveal is ragged. All strip rectangles for the current
 * progress are joined into one path, the canvas is clipped to it, and the next photo is drawn
 * inside the clip. Strip count, width, orientation and direction come from the StripEffect base
 * class.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.StripEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

/**
 * 扫描（细长条）
 */
public class ScanStripEffect extends StripEffect {

    public ScanStripEffect(Context context, EffectImageView foregroundIV, EffectImageView backgroundIV, EffectBase.OnEffectChangeListener onEffectChangeListener) {
        super(context, foregroundIV, backgroundIV, onEffectChangeListener);
    }

    @Override
    protected void drawStrip(int progress, Canvas canvas) {
        Path path = new Path();
        for (int i = 0; i < mStripCount; i++) {
            RectF rect = new RectF();
            if (mIsVertical) {
                // The length of strip i is speed times progress, capped at the screen size. With
                // speed 1.5 and progress 400, the strip is 600px long. A fast strip reaches the
                // cap early and then stays full.
                int visibleStripHeight = Math.min((int) (mStripSpeedList.get(i) * progress), mTotalHeight);
                rect.left = mStripWidth * i;
                // The last strip is clamped to the screen edge, because the count times the strip
                // width can go past it.
                rect.right = Math.min(rect.left + mStripWidth, mTotalWidth);
                if (mIsForward) {
                    rect.top = 0;
                    rect.bottom = Math.min(visibleStripHeight, mTotalHeight);
                } else {
                    // In the backward direction the strip grows from the far edge, so its top
                    // moves up from mTotalHeight while its bottom stays fixed.
                    rect.top = mTotalHeight - visibleStripHeight;
                    rect.bottom = mTotalHeight;
                }
            } else {
                int visibleStripWidth = Math.min((int) (mStripSpeedList.get(i) * progress), mTotalWidth);
                rect.top = mStripWidth * i;
                rect.bottom = Math.min(rect.top + mStripWidth, mTotalHeight);
                if (mIsForward) {
                    rect.left = 0;
                    rect.right = Math.min(visibleStripWidth, mTotalWidth);
                } else {
                    rect.left = mTotalWidth - visibleStripWidth;
                    rect.right = mTotalWidth;
                }
            }
            path.addRect(rect, Path.Direction.CW);
        }
        // save and restore limit the clip to this draw, so later drawing on the same canvas is not
        // clipped.
        canvas.save();
        canvas.clipPath(path);
        canvas.drawBitmap(mNextPhotoBitmap, 0, 0, mPaint);
        canvas.restore();
    }

}
