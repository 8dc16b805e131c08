/*
 * Single-method callback that receives a canvas to draw an effect on.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.view;

import android.graphics.Canvas;

public interface EffectDrawer {
    void drawEffect(Canvas canvas);
}
