/*
 * Slides the next photo in as separate strips, each advancing at its own speed. drawStrip receives
 * an animated value and, for each strip, multiplies that strip's speed by it to get the visible
 * length, capped at the view's size. It then copies a matching slice of the next photo from one
 * end to the other. mIsVertical picks columns or rows, and mIsForward picks the edge the photo
 * enters from.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.StripEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

public class MoveStripEffect extends StripEffect {

    public MoveStripEffect(Context context, EffectImageView foreground, EffectImageView background, EffectBase.OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected void drawStrip(int value, Canvas canvas) {
        // mStripWidth is the strip thickness in both orientations. Strip i spans from
        // i*mStripWidth and is clipped at the view's edge.
        for (int i = 0; i < mStripCount; i++) {
            Rect src = new Rect();
            Rect dst = new Rect();
            if (mIsVertical) {
                // Each strip's length is its speed times the value, capped at the height. For
                // example, a speed of 2.5 and a value of 100 give 250px.
                int drawLength = Math.min((int) (mStripSpeedList.get(i) * value), mTotalHeight);
                src.left = mStripWidth * i;
                src.right = Math.min(src.left + mStripWidth, mTotalWidth);
                dst.left = src.left;
                dst.right = src.right;
                // Forward copies the bottom drawLength rows of the photo to the top of the view,
                // so the photo slides down. With a height of 1080 and length 250, the source is
                // 830 to 1080 and the destination is 0 to 250.
                if (mIsForward) {
                    src.top = mTotalHeight - drawLength;
                    src.bottom = mTotalHeight;
                    dst.top = 0;
                    dst.bottom = Math.min(drawLength, mTotalHeight);

                } else {
                    src.top = 0;
                    src.bottom = Math.min(drawLength, mTotalHeight);
                    dst.top = mTotalHeight - drawLength;
                    dst.bottom = mTotalHeight;
                }

            } else {
                // The horizontal case follows the same rules, with rows as strips and lengths
                // capped at the width.
                int drawLength = Math.min((int) (mStripSpeedList.get(i) * value), mTotalWidth);
                src.top = mStripWidth * i;
                src.bottom = Math.min(src.top + mStripWidth, mTotalHeight);
                dst.top = src.top;
                dst.bottom = src.bottom;
                if (mIsForward) {
                    src.left = mTotalWidth - drawLength;
                    src.right = mTotalWidth;
                    dst.left = 0;
                    dst.right = Math.min(drawLength, mTotalWidth);

                } else {
                    src.left = 0;
                    src.right = Math.min(drawLength, mTotalWidth);
                    dst.left = mTotalWidth - drawLength;
                    dst.right = mTotalWidth;
                }
            }

            // Source and destination have the same size, so each slice is moved without scaling.
            canvas.drawBitmap(mNextPhotoBitmap, src, dst, mPaint);
        }
    }
}
