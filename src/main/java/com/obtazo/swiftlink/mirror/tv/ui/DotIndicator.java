/*
 * Custom view that draws a horizontal row of circles, one per page, and fills the circle at the
 * selected index with a second paint. Its size depends only on radius, interval and dot count.
 * These come from XML attributes or dp defaults. Setters that change geometry request a layout,
 * and colour or index setters only redraw.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtazo.swiftlink.mirror.tv.R;

public class DotIndicator extends View {

    /**
     * Defaults in this group are dp values and colours; dimensions are converted to pixels with
     * dip2px.
     */
    private static final int DEFAULT_INTERVAL = 8;
    private static final int DEFAULT_NORMAL_COLOR = Color.parseColor("#8F8F9D");
    private static final int DEFAULT_RADIUS = 4;
    private static final int DEFAULT_SELECTED_COLOR = Color.WHITE;

    private Paint mNormalPaint;
    private Paint mSelectedPaint;

    private int mDotIndex;
    private int mDotNumber;
    private float mInterval;
    private float mRadius;

    public DotIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Rounds to the nearest pixel. For example, 4 dp at density 2.625 gives 10.5 + 0.5 = 11 px.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void init(Context context, AttributeSet attrs) {

        int normalColor = DEFAULT_NORMAL_COLOR;
        int selectedColor = DEFAULT_SELECTED_COLOR;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(
                                                           attrs,
                                                           R.styleable.DotIndicator);

            // Defaults apply when an attribute is absent.
            normalColor = ta
                    .getColor(R.styleable.DotIndicator_di_normalColor, DEFAULT_NORMAL_COLOR);
            selectedColor = ta.getColor(
                                        R.styleable.DotIndicator_di_selectedColor,
                                        DEFAULT_SELECTED_COLOR);
            mRadius = ta.getDimension(
                                      R.styleable.DotIndicator_di_radius,
                                      dip2px(context, DEFAULT_RADIUS));
            mInterval = ta.getDimension(
                                        R.styleable.DotIndicator_di_interval,
                                        dip2px(context, DEFAULT_INTERVAL));
            ta.recycle();
        } else {
            mRadius = dip2px(context, DEFAULT_RADIUS);
            mInterval = dip2px(context, DEFAULT_INTERVAL);
        }

        mNormalPaint = new Paint();
        mNormalPaint.setColor(normalColor);
        mNormalPaint.setAntiAlias(true);

        mSelectedPaint = new Paint();
        mSelectedPaint.setColor(selectedColor);
        mSelectedPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // The centre x of dot i is i*(2r + interval) + r. With r = 8 and interval = 16, the
        // centres are 8, 40 and 72; all dots sit at y = r.
        for (int i = 0; i < mDotNumber; ++i) {
            canvas.drawCircle(
                              i * (mRadius * 2 + mInterval) + mRadius,
                              mRadius,
                              mRadius,
                              (i == mDotIndex) ? mSelectedPaint : mNormalPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The total width is n dots plus n-1 gaps: (2r + interval)*n - interval. With 3 dots, r =
        // 8 and interval = 16, that is 32*3 - 16 = 80. With 0 dots it is clamped to 0.
        final int width = Math.max(0, (int) ((mRadius * 2 + mInterval) * mDotNumber - mInterval));
        final int height = (int) (mRadius * 2);

        // The parent's measure specs are ignored; the size comes only from the dot geometry.
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        setMeasuredDimension(widthSpec, heightSpec);
    }

    /**
     * No bounds check: an index outside 0..n-1, such as -1, leaves every dot in the normal colour.
     */
    public void setDotIndex(int dotIndex) {
        this.mDotIndex = dotIndex;
        postInvalidate();
    }

    public void setDotNumber(int dotNumber) {
        this.mDotNumber = dotNumber;
        // Skips requestLayout while a layout pass is already running.
        if (!isInLayout()) {
            requestLayout();
        }
    }

    public void setInterval(float interval) {
        this.mInterval = interval;
        if (!isInLayout()) {
            requestLayout();
        }
    }

    public void setNormalColor(int normalColor) {
        mNormalPaint.setColor(normalColor);
        postInvalidate();
    }

    public void setRadius(float radius) {
        this.mRadius = radius;
        if (!isInLayout()) {
            requestLayout();
        }
    }

    public void setSelectedColor(int selectedColor) {
        mSelectedPaint.setColor(selectedColor);
        postInvalidate();
    }

}
