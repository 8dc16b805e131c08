/*
 * Draws the image of its WidthSquareImageView base over a rounded rectangle that is filled with a
 * background colour and ringed by a blurred glow. XML attributes set both colours, the glow radius
 * and the corner radius before init() derives the padding from the glow radius. onMeasure rebuilds
 * the rectangle on every measure pass. onDraw needs that rectangle and paints the glow, then the
 * fill, then the image.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.attrs.StyleableAttrs;

public class OutGlowWidthSquareImageView extends WidthSquareImageView {
    private int bgColor = 0xffffffff;
    private int glowColor = 0xff01E3FB;
    /**
     * The glow radius is used three ways: as the blur radius, as the inset of the rectangle, and,
     * multiplied by 1.6, as the padding.
     */
    private int outGlowRadius = 16;
    private int rectRadius = 15;

    private RectF mOutsideRect;
    private Paint lightPaint;


    public OutGlowWidthSquareImageView(Context context) {
        super(context);
        init();
    }

    public OutGlowWidthSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(context, attrs);
        init();
    }

    public OutGlowWidthSquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttr(context, attrs);
        init();
    }

    private void init() {
        lightPaint = new Paint();
        // A software layer is needed because BlurMaskFilter is not rendered under hardware
        // acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        lightPaint.setColor(glowColor);
        // Runs after initAttr, so the attribute radius is used. With radius 16 the padding is
        // (int) 25.6 = 25, which is more than the 16 px inset, so the image stays inside the
        // filled rectangle.
        int padding = (int) (outGlowRadius * 1.6);
        setPadding(padding, padding, padding, padding);
    }

    private void initAttr(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray typedArray = null;
            try {
                typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.OutGlowWidthSquareImageView);

                bgColor = typedArray.getColor(0, 0xffffffff);
                glowColor = typedArray.getColor(1, 0xff01E3FB);
                // getDimension returns pixels, and the cast drops the fraction.
                outGlowRadius = (int) typedArray.getDimension(2, 16);
                rectRadius = (int) typedArray.getDimension(3, 15);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (typedArray != null) {
                    typedArray.recycle();
                }
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Insetting by the glow radius leaves room for the outer blur inside the view. A 200 px
        // wide view gives a rectangle from 16 to 184.
        mOutsideRect.left = outGlowRadius;
        mOutsideRect.top = outGlowRadius;
        mOutsideRect.right = getMeasuredWidth() - outGlowRadius;
        mOutsideRect.bottom = getMeasuredHeight() - outGlowRadius;

        lightPaint.setColor(glowColor);
        // OUTER blur paints only outside the shape's edge, so the glow forms a halo that the later
        // fill does not cover.
        lightPaint.setMaskFilter(new BlurMaskFilter(outGlowRadius, BlurMaskFilter.Blur.OUTER));
        canvas.drawRoundRect(mOutsideRect, rectRadius, rectRadius, lightPaint);

        // The mask is cleared so the fill has a sharp edge.
        lightPaint.setMaskFilter(null);

        lightPaint.setStyle(Paint.Style.FILL);
        lightPaint.setColor(bgColor);
        canvas.drawRoundRect(mOutsideRect, rectRadius, rectRadius, lightPaint);

        // The superclass draws last so the image sits on top of the fill.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // onDraw only overwrites this rectangle's bounds, so it depends on a measure pass having
        // created it first.
        mOutsideRect = new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
    }

}
