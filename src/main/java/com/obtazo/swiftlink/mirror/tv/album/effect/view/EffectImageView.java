package com.obtazo.swiftlink.mirror.tv.album.effect.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the slideshow. While an effect has set an EffectDrawer, the drawer paints the
 * view (in the drawable's coordinates, mapped like the drawable); otherwise it draws as an
 * ImageView.
 */
public class EffectImageView extends AppCompatImageView {
    private EffectDrawer mEffectDrawer;

    public EffectImageView(Context context) {
        super(context);
    }

    public EffectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEffectDrawer(EffectDrawer effectDrawer) {
        mEffectDrawer = effectDrawer;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        EffectDrawer drawer = mEffectDrawer;
        if (drawer == null) {
            super.onDraw(canvas);
            return;
        }
        int saveCount = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        if (getDrawable() != null) {
            canvas.concat(getImageMatrix());
        }
        drawer.drawEffect(canvas);
        canvas.restoreToCount(saveCount);
    }
}
