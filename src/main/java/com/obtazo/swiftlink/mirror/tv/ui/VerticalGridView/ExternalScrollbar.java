/*
 * Draws a standalone vertical scrollbar: a rounded track with a thumb whose height is the share of
 * items on screen and whose offset follows the selected item. setThumbRatio must be called before
 * updateScroll, because updateScroll reads the counts it stores. hide fades the bar out after a
 * delay, and a later updateScroll cancels that pending fade.
 */
package com.obtazo.swiftlink.mirror.tv.ui.VerticalGridView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ExternalScrollbar extends View {

    private Handler handler = new Handler(Looper.getMainLooper());

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumbRect = new RectF();
    private int mTotalCount = 0;
    private int mFirstScreenCount = 0;
    private float progress = 0f;
    /**
     * Fraction of the view height taken by the thumb, clamped to 0.05..1 so that a long list still
     * gets a visible thumb.
     */
    private volatile float thumbHeightRatio = 0f;

    /**
     * Fades to transparent over 500 ms, then marks the view invisible and restores full alpha so
     * the bar is opaque the next time it is shown.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ExternalScrollbar.this.setVisibility(View.INVISIBLE);
                    ExternalScrollbar.this.setAlpha(1f);
                }
            });
        }
    };

    public ExternalScrollbar(Context context) {
        this(context,null);
    }

    public ExternalScrollbar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ExternalScrollbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        trackPaint.setColor(Color.parseColor("#00FFFFFF"));
        trackPaint.setStyle(Paint.Style.FILL);

        thumbPaint.setColor(Color.parseColor("#30FFFFFF"));
        thumbPaint.setStyle(Paint.Style.FILL);
    }

    public void hide(){
        // The fade starts 1.5 s later unless updateScroll removes the callback first.
        handler.postDelayed(mHideRunnable,1500);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        if(w <= 0 || h <= 0 || getVisibility() != View.VISIBLE){
            return;
        }
        float radius = w / 2f;
        canvas.drawRoundRect(0,0,w,h,radius,radius,trackPaint);

        float thumbH = h * thumbHeightRatio;
        // The top moves across the free space h - thumbH. With h 400, ratio 0.25 and progress 0.4,
        // the thumb is 100 tall and its top is at 120.
        float top = (h - thumbH) * progress;
        thumbRect.set(0,top,w,top+thumbH);
        canvas.drawRoundRect(thumbRect,radius,radius,thumbPaint);
    }

    public void setThumbRatio(int firstScreenItemCount, int totalCount) {
        // Only a new total triggers a recompute, so a change in just the first-screen count is
        // ignored. A zero total gives a non-finite float ratio, which fails the range check and
        // hides the bar.
        if(totalCount == mTotalCount){
            return;
        }
        mTotalCount = totalCount;
        mFirstScreenCount = firstScreenItemCount;
        float ratio = 1f * mFirstScreenCount / mTotalCount;
        int visibility = View.INVISIBLE;
        if(ratio > 0 && ratio < 1){
            thumbHeightRatio = Math.max(0.05f, Math.min(1f,ratio));
            visibility = View.VISIBLE;
        }
        setVisibility(visibility);
    }

    public void updateScroll(int selectedPos){
        if (selectedPos >= 0 && selectedPos < mTotalCount) {
            if(thumbHeightRatio < 1f){
                handler.removeCallbacks(mHideRunnable);
                setVisibility(View.VISIBLE);
                // Maps the selection to 0..1. With 5 of 20 items on screen, selecting 10 gives (10
                // - 5 + 1) / 15 = 0.4, and positions inside the first screen clamp to 0.
                progress = Math.max(0f, Math.min(1f, 1f * (selectedPos - mFirstScreenCount + 1) / (mTotalCount - mFirstScreenCount)));
                invalidate();
            }
        }
    }
}
