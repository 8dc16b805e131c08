/*
 * A focusable card container that paints a rounded frame and a gradient or bitmap fill behind its
 * children, and enlarges that frame while the card is selected or always focused. Focus changes
 * call setSelected, which either runs one of two 150 ms animators or jumps mShowSize between 1 and
 * 0; dispatchDraw turns mShowSize into the inset of the frame. onMeasure must run before drawing,
 * since it creates mOutsideRect, sets the zoom inset and rescales the background bitmap, and
 * onLayout places children inside the frame along the chosen orientation. Confirm keys and taps
 * become clicks or, after a 1500 ms hold, long clicks.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.obtazo.swiftlink.mirror.tv.R;

import org.apache.log4j.Logger;

/**
 * Static state is shared by every instance: isOpenAnimator decides for all cards whether selection
 * animates, and mLastLongClickUpTime lets a long press released on one card suppress a key press
 * on any card within 250 ms.
 */
public class ColorfulStrokeCard extends ViewGroup {

    /**
     * Corner radius for both the frame and the fill; onMeasure adds it once to each dimension, and
     * onLayout offsets children by half of it on each side.
     */
    private int mRadius = 20;
    /**
     * Gap between the view edge and the frame on each side; it is doubled in the measured size and
     * also sets the glow blur radius as mOutRadius - 3.
     */
    private int mOutRadius = 10;
    private RectF mOutsideRect;
    private int mStrokeWidth = 2;
    private int mShaderColor = 0xff01e3fb;
    private int mSelectStroleColor = 0xff01e3fb;
    private int mUnselectStrokeColor = 0xff554d5e;
    private int mUnselectStrokeWidth = 1;
    /**
     * Used only when zoomBySize is set: 0.95 makes the zoom inset about 2.5 % of the smaller
     * content dimension per side, after integer truncation.
     */
    private float UnselectSize = 0.95f;
    private int mBackgroundColorStart = 0xff24202c;
    private int mBackgroundColorEnd = 0xff0d0916;
    private Paint mPaint;
    private Bitmap bgBitmap = null;
    private int bgImgId = 0;
    /**
     * 1 stacks children vertically; any other value lays them out in a row, and 2 together with
     * stepAside pins children to the sides.
     */
    private int orientation = 1;
    private boolean alwaysFocus = false;
    private boolean centerInOrientation = false;

    private boolean zoomBySize = true;
    /**
     * Inset per side that the frame loses when unselected; onMeasure overwrites both with one
     * shared value when zoomBySize is set, so the XML values apply only when it is off.
     */
    private int changeSizeHeight = 20;
    private int changeSizeWidth = 20;

    private boolean stepAside = false;

    /**
     * When set, an unselected card draws neither the outer ring nor the fill, leaving only the
     * children and the view background.
     */
    private boolean useTransparentBgUnselect = false;



    /**
     * Starts false, so selection changes jump straight to the end state until openAnimator is
     * called.
     */
    private static boolean isOpenAnimator = false;


    /**
     * Draws the frame in the selected style without focus; setChecked never touches mShowSize, so
     * a checked card keeps its unselected inset.
     */
    private boolean isChecked = false;

    /**
     * Offset along the stacking axis that centers a short child list; onMeasure computes it when
     * centerInOrientation is set, and onLayout starts its cursor there.
     */
    private int centerStartPoint = 0;

    public ColorfulStrokeCard(Context context) {
        super(context);
        // Without attributes, every field keeps its declared default.
        init();
    }

    public ColorfulStrokeCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initAttr must run before init, which reads alwaysFocus, bgImgId and the focus flags that
        // initAttr fills in.
        initAttr(context, attrs);
        init();
    }

    public ColorfulStrokeCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(context, attrs);
        init();
    }

    /**
     * Field initializers run before any constructor body, so both animators exist when init
     * attaches their listeners; through mShowSize = 1 - value, the select run grows the frame and
     * the unselect run shrinks it.
     */
    private ValueAnimator mSelectValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
    private ValueAnimator mUnselectValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);

    public static void closeAnimator() {
        isOpenAnimator = false;
    }

    public static void openAnimator() {
        isOpenAnimator = true;
    }


    /**
     * 1 means the frame is inset by the full zoom amount, 0 means it reaches the mOutRadius
     * margin; dispatchDraw interpolates between the two.
     */
    private float mShowSize = 1.0f;
    private int RValue = 0;
    private LinearGradient linearGradient = null;
    private BitmapShader mBitmapShader = null;

    private boolean mIsFocusable = true;
    private boolean mIsFocusableInTouchMode = true;

    private int touchSlop;

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);


        mSelectValueAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        RValue = (int) ((float) animation.getAnimatedValue() * mOutRadius);
                        // An animated value of 0.4 gives mShowSize 0.6, so with changeSizeWidth 20
                        // the next draw insets the frame by 20 - (int)(20 * 0.4) = 12 pixels
                        // beyond mOutRadius.
                        mShowSize = 1.0f - (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
        mSelectValueAnimator.setDuration(150);

        mUnselectValueAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        RValue = (int) ((float) animation.getAnimatedValue() * mOutRadius);
                        mShowSize = 1.0f - (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
        mUnselectValueAnimator.setDuration(150);


        // An always-focused card starts at full size, and onFocusChanged leaves it there.
        if (alwaysFocus) mShowSize = 0;

        // Decoded once at its natural size; onMeasure later replaces it with a copy scaled to the
        // view.
        if (bgImgId != 0) {
            bgBitmap = BitmapFactory.decodeResource(getResources(), bgImgId);
        }

        // Applies the focus flags read by initAttr, both true when not given.
        super.setFocusable(mIsFocusable);
        super.setFocusableInTouchMode(mIsFocusableInTouchMode);
        super.setClickable(true);


        this.setBackgroundResource(R.drawable.focus_style_clear);
    }

    /**
     * Any exception while reading keeps the field defaults set so far.
     */
    private void initAttr(Context context, AttributeSet attrs) {
        if (attrs != null) {
            try {
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorfulStrokeCard);
                mBackgroundColorStart = typedArray.getColor(R.styleable.ColorfulStrokeCard_csc_bgColorStart, mBackgroundColorStart);
                mBackgroundColorEnd = typedArray.getColor(R.styleable.ColorfulStrokeCard_csc_bgColorEnd, mBackgroundColorEnd);
                mShaderColor = typedArray.getColor(R.styleable.ColorfulStrokeCard_csc_glowColor, mShaderColor);
                // Dimensions arrive in pixels as floats and are truncated, so 10.7 px becomes 10.
                mOutRadius = (int) typedArray.getDimension(R.styleable.ColorfulStrokeCard_csc_outRadius, mOutRadius);
                mStrokeWidth = (int) typedArray.getDimension(R.styleable.ColorfulStrokeCard_csc_strokeWidth, mStrokeWidth);
                mUnselectStrokeWidth = (int) typedArray.getDimension(R.styleable.ColorfulStrokeCard_csc_unselectStrokeWidth, mUnselectStrokeWidth);
                mUnselectStrokeColor = typedArray.getColor(R.styleable.ColorfulStrokeCard_csc_unselectStrokeColor, mUnselectStrokeColor);
                mSelectStroleColor = typedArray.getColor(R.styleable.ColorfulStrokeCard_csc_selectStrokeColor,
                        mSelectStroleColor);
                mRadius = (int) typedArray.getDimension(R.styleable.ColorfulStrokeCard_csc_radius, mRadius);
                bgImgId = typedArray.getResourceId(R.styleable.ColorfulStrokeCard_csc_bgImage, 0);
                orientation = typedArray.getInt(R.styleable.ColorfulStrokeCard_csc_contentOrientation, 1);
                alwaysFocus = typedArray.getBoolean(R.styleable.ColorfulStrokeCard_csc_alwaysFocus, false);
                centerInOrientation = typedArray.getBoolean(R.styleable.ColorfulStrokeCard_csc_centerInOrientation, false);

                zoomBySize = typedArray.getBoolean(R.styleable.ColorfulStrokeCard_csc_zoomBySize, true);
                // These defaults are 20 pixels whatever the field values, and onMeasure overwrites
                // both while zoomBySize stays true.
                changeSizeHeight = (int) typedArray.getDimension(R.styleable.ColorfulStrokeCard_csc_zoomHeight, 20);
                changeSizeWidth = (int) typedArray.getDimension(R.styleable.ColorfulStrokeCard_csc_zoomWidth, 20);

                stepAside = typedArray.getBoolean(R.styleable.ColorfulStrokeCard_csc_stepAside, false);

                useTransparentBgUnselect = typedArray.getBoolean(
                        R.styleable.ColorfulStrokeCard_csc_transparentBgUnselect, false);
                typedArray.recycle();


                // The standard focus attributes are read in a separate array; indexes 0 and 1
                // follow the order of the array passed in.
                TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.focusable, android.R.attr.focusableInTouchMode});
                mIsFocusable = attributes.getBoolean(0, true);
                mIsFocusableInTouchMode = attributes.getBoolean(1, true);
                attributes.recycle();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns a new bitmap stretched on each axis independently to the requested size, with
     * filtering on; a 400x200 source asked for 800x100 is scaled by 2.0 and 0.5.
     */
    private static Bitmap scaleBitmap(final float newWidth, final float newHeight, Bitmap bmpOld) {

        int width = bmpOld.getWidth();
        int height = bmpOld.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(newWidth / width, newHeight / height); // 长和宽放大缩小的比例

        return Bitmap.createBitmap(bmpOld, 0, 0, width, height, matrix, true);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Sets anti-aliasing and bitmap filtering on the canvas before any drawing.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // The frame is inset by mOutRadius plus the animated zoom: with changeSizeWidth 20,
        // mShowSize 1 adds 20 - (int)(20 * 0) = 20 and mShowSize 0 adds 20 - 20 = 0. mOutsideRect
        // comes from onMeasure, so drawing needs a prior measure pass.
        mOutsideRect.left = mOutRadius + (changeSizeWidth - (int) (changeSizeWidth * (1.0f - mShowSize)));
        mOutsideRect.top = mOutRadius + (changeSizeHeight - (int) (changeSizeHeight * (1.0f - mShowSize)));
        mOutsideRect.right = getMeasuredWidth() - mOutRadius - (changeSizeWidth - (int) (changeSizeWidth * (1.0f - mShowSize)));
        mOutsideRect.bottom = getMeasuredHeight() - mOutRadius - (changeSizeHeight - (int) (changeSizeHeight * (1.0f - mShowSize)));

        // A plain unselected card draws a filled rounded rect one unselect stroke width larger
        // than the frame; the fill drawn afterwards covers its middle, leaving a ring that wide.
        if ((!isSelected() && !alwaysFocus) && !isChecked) {
            // 画外层框
            mPaint.setColor(mUnselectStrokeColor);
            mOutsideRect.top = mOutsideRect.top - mUnselectStrokeWidth;
            mOutsideRect.left = mOutsideRect.left - mUnselectStrokeWidth;
            mOutsideRect.right = mOutsideRect.right + mUnselectStrokeWidth;
            mOutsideRect.bottom = mOutsideRect.bottom + mUnselectStrokeWidth;
            if (!useTransparentBgUnselect)
                canvas.drawRoundRect(mOutsideRect, mRadius, mRadius, mPaint);
            // Shrinks the rect back so the fill below uses the un-grown frame.
            mOutsideRect.top = mOutsideRect.top + mUnselectStrokeWidth;
            mOutsideRect.left = mOutsideRect.left + mUnselectStrokeWidth;
            mOutsideRect.right = mOutsideRect.right - mUnselectStrokeWidth;
            mOutsideRect.bottom = mOutsideRect.bottom - mUnselectStrokeWidth;
        } else {
            // 画外层框
            mPaint.setColor(mShaderColor);
            mOutsideRect.top = mOutsideRect.top - mStrokeWidth;
            mOutsideRect.left = mOutsideRect.left - mStrokeWidth;
            mOutsideRect.right = mOutsideRect.right + mStrokeWidth;
            mOutsideRect.bottom = mOutsideRect.bottom + mStrokeWidth;

            // Only a selected or always-focused card gets the glow, a SOLID blur of radius
            // mOutRadius - 3 around the shader-colored shape; a card that is only checked, or
            // whose mOutRadius is 3 or less, draws a flat rect in the select stroke color instead.
            if ((isSelected() || alwaysFocus
            ) && mOutRadius - 3 > 0) {
                mPaint.setMaskFilter(new BlurMaskFilter(mOutRadius - 3, BlurMaskFilter.Blur.SOLID));
            } else {
                mPaint.setColor(mSelectStroleColor);
            }
            canvas.drawRoundRect(mOutsideRect, mRadius, mRadius, mPaint);
            // The mask filter is cleared right away so the fill below is not blurred.
            mPaint.setMaskFilter(null);
            mOutsideRect.top = mOutsideRect.top + mStrokeWidth;
            mOutsideRect.left = mOutsideRect.left + mStrokeWidth;
            mOutsideRect.right = mOutsideRect.right - mStrokeWidth;
            mOutsideRect.bottom = mOutsideRect.bottom - mStrokeWidth;
        }

        // An opaque paint color makes the shader fill draw at full alpha.
        mPaint.setColor(Color.BLACK);
        // The fill is skipped only for a transparent-unselect card that is neither selected nor
        // always focused; being checked alone does not bring it back.
        if (!useTransparentBgUnselect || isSelected() || alwaysFocus) {
            if (bgBitmap != null) {
                // Bitmap shaders map in canvas coordinates, so the bitmap, scaled to the view size
                // in onMeasure, is anchored at the view's top-left and clipped to the rounded
                // rect; CLAMP repeats its edge pixels beyond that.
                BitmapShader bitmapShader = new BitmapShader(bgBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mPaint.setShader(bitmapShader);
                mBitmapShader = bitmapShader;
            } else {
                // A horizontal gradient from the frame's left edge to its right edge, so its span
                // follows the zoom animation.
                LinearGradient linearGradient =
                        new LinearGradient(mOutsideRect.left, 0, mOutsideRect.right, 0,
                                mBackgroundColorStart, mBackgroundColorEnd, Shader.TileMode.MIRROR);
                mPaint.setShader(linearGradient);
                this.linearGradient = linearGradient;
            }
            canvas.drawRoundRect(mOutsideRect, mRadius, mRadius, mPaint);
        }
        // Clearing the shader keeps the next draw's solid-color ring from using it.
        mPaint.setShader(null);

        // Children are drawn last, on top of the frame and fill.
        super.dispatchDraw(canvas);

    }

    /**
     * Shared by the key and touch paths: isDown marks a press in progress, and isMove marks a
     * touch that has left the slop.
     */
    private boolean isDown = false;
    private boolean isMove = false;
    private float downX = 0;
    private float downY = 0;


    private Logger mLogger = Logger.getLogger("ColorfulStrokeCard");


    /**
     * Handles only the three confirm keys and returns false for every key without calling super,
     * so this view's key listeners, onKeyDown and its children never see key events.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A fresh press within 250 ms after a long press was released on any card is
                // ignored whole, with no long-press timer and no click on release. Auto-repeat
                // ACTION_DOWN events skip this check but post the timer again; removeCallbacks on
                // release drops all of them.
                if (!isDown && System.currentTimeMillis() - mLastLongClickUpTime < 250) {
                    mIsIgnore = true;
                }
                isDown = true;
                if (!mIsIgnore) handler.postDelayed(longPressRunnable, 1500);
            }

            if (event.getAction() == KeyEvent.ACTION_UP && isDown) {
                handler.removeCallbacks(longPressRunnable);
                isDown = false;
                // The long press already fired on the timer, so release only records its time for
                // the 250 ms guard, and no click follows.
                if (isLongClickTrigged) {
                    isLongClickTrigged = false;
                    mLastLongClickUpTime = System.currentTimeMillis();
                    return false;
                } else {
                    // Clearing the time means a later press is never ignored because of an older
                    // long press.
                    mLastLongClickUpTime = 0;
                    if (!mIsIgnore) callOnClick();
                }
                mIsIgnore = false;
            }
        }
        return false;
    }

    private boolean mIsIgnore = false;

    boolean isLongClickTrigged = false;
    /**
     * Created on the thread that builds the view, so the long-press timer runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Runs 1500 ms after a press that is still held. It marks the long press even when
     * mIsSupportLongClick is false, so holding that long never ends in a click, and the flag stops
     * repeated posts from firing more than once per press.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDown && !isLongClickTrigged) {
                isLongClickTrigged = true;
                if (mIsSupportLongClick) {
                    performLongClick();
                }

            }
        }
    };

    /**
     * Every child gets MarginLayoutParams, which the casts in onMeasure and onLayout depend on.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);

    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the card by default.
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }


    public int getOutRadius() {
        return mOutRadius;
    }

    public int getRadius() {
        return mRadius;
    }

    public int getShaderColor() {
        return mShaderColor;
    }

    public float getUnselectSize() {
        return UnselectSize;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Focus normally drives selection and so the zoom; an always-focused card ignores focus and
     * keeps its full-size frame.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (alwaysFocus) return;
        setSelected(gainFocus);
    }


    /**
     * Scratch field overwritten for each child in onLayout; it carries nothing between calls.
     */
    ViewGroup.MarginLayoutParams lp = null;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int startY = centerStartPoint;
        int childCount = getChildCount();
        // Side mode: with exactly two or three children, the first is pinned left and the last
        // right inside the inset of mOutRadius + mRadius / 2 + changeSizeWidth plus margins, each
        // centered vertically; GONE children are not skipped here, and other counts fall through
        // to the normal layouts.
        if (stepAside && orientation == 2) {
            if (getChildCount() == 2) {

                View child = getChildAt(0);
                lp = (MarginLayoutParams) child.getLayoutParams();
                int height = child.getMeasuredHeight();
                // Vertical centering example: height 200, mOutRadius 10, mRadius 20,
                // changeSizeHeight 10, no margins and a child 100 tall leave 200 - (20 + 20 + 20 +
                // 100) = 40 free, so top = 10 + 10 + 10 + 20 = 50, the same as plain centering.
                child.layout(
                        mOutRadius + lp.leftMargin + mRadius / 2 + changeSizeWidth,
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2,
                        changeSizeWidth + mOutRadius + lp.leftMargin + mRadius / 2 + child.getMeasuredWidth(),
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + child.getMeasuredHeight() + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2);


                child = getChildAt(1);
                lp = (MarginLayoutParams) child.getLayoutParams();
                height = child.getMeasuredHeight();
                // The right edge is the view width minus the same inset and the right margin.
                child.layout(getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin - child.getMeasuredWidth(),
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2,

                        getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin,
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + child.getMeasuredHeight() + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2);

                return;
            } else if (getChildCount() == 3) {

                View child = getChildAt(0);
                lp = (MarginLayoutParams) child.getLayoutParams();
                int height = child.getMeasuredHeight();
                child.layout(
                        mOutRadius + lp.leftMargin + mRadius / 2 + changeSizeWidth,
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2,
                        changeSizeWidth + mOutRadius + lp.leftMargin + mRadius / 2 + child.getMeasuredWidth(),
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + child.getMeasuredHeight() + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2);


                child = getChildAt(2);
                lp = (MarginLayoutParams) child.getLayoutParams();
                height = child.getMeasuredHeight();
                child.layout(getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin - child.getMeasuredWidth(),
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2,

                        getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin,
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + child.getMeasuredHeight() + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2);


                // the middle child sits directly left of the last one
                int startXValue = getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin - child.getMeasuredWidth() - lp.leftMargin;
                // startXValue was taken while lp still held the last child's params, so it is the
                // last child's left edge minus its left margin; the middle child's right edge sits
                // a further rightMargin to the left of that.
                child = getChildAt(1);
                lp = (MarginLayoutParams) child.getLayoutParams();
                height = child.getMeasuredHeight();
                child.layout(startXValue - lp.rightMargin - child.getMeasuredWidth(),
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2,

                        startXValue - lp.rightMargin,
                        lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + child.getMeasuredHeight() + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2);


                return;
            }
        }
        // A lone child is centered in the whole view, ignoring its margins and the frame insets; a
        // GONE one is not laid out.
        if (childCount == 1) {
            View child = getChildAt(0);
            if (child.getVisibility() == GONE) {
                return;
            }
            lp = (MarginLayoutParams) child.getLayoutParams();
            int height = child.getMeasuredHeight();
            int width = child.getMeasuredWidth();
            child.layout(
                    (getMeasuredWidth() - width) / 2,
                    (getMeasuredHeight() - height) / 2,
                    (getMeasuredWidth() + width) / 2,
                    (getMeasuredHeight() + height) / 2

            );
        } else {
            // Multiple children flow from centerStartPoint along the main axis; an INVISIBLE child
            // is not laid out but still takes its space, while a GONE one takes none.
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                lp = (MarginLayoutParams) child.getLayoutParams();
                int height = child.getMeasuredHeight();
                int width = child.getMeasuredWidth();


                // Vertical stack: each child is centered horizontally in the inner area, and
                // startY moves down by its height plus vertical margins.
                if (orientation == 1) {
                    if (child.getVisibility() == VISIBLE) {
                        child.layout(
                                lp.leftMargin + mOutRadius + mRadius / 2 + changeSizeWidth + (getMeasuredWidth() - (mOutRadius * 2 + mRadius + changeSizeWidth * 2 + lp.leftMargin + lp.rightMargin + width)) / 2,
                                lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + startY,
                                lp.leftMargin + mOutRadius + mRadius / 2 + changeSizeWidth + width + (getMeasuredWidth() - (mOutRadius * 2 + mRadius + changeSizeWidth * 2 + lp.leftMargin + lp.rightMargin + width)) / 2,
                                lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + height + startY
                        );
                    }
                    startY += height + lp.topMargin + lp.bottomMargin;
                } else {
                    // Row: startY acts as the x cursor, each child is centered vertically, and the
                    // cursor moves right by the child's width plus horizontal margins.
                    if (child.getVisibility() == VISIBLE) {
                        child.layout(
                                startY + lp.leftMargin + mOutRadius + mRadius / 2 + changeSizeWidth,
                                lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2,
                                startY + lp.leftMargin + mOutRadius + mRadius / 2 + changeSizeWidth + width,
                                lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + height + (getMeasuredHeight() - (mOutRadius * 2 + mRadius + changeSizeHeight * 2 + lp.topMargin + lp.bottomMargin + height)) / 2
                        );
                    }
                    startY += width + lp.leftMargin + lp.rightMargin;
                }

            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets a provisional size from the specs; the bitmap scaling below reads
        // that size before the final setMeasuredDimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = 0;
        int height = 0;

        MarginLayoutParams childParams;
        int size_width = MeasureSpec.getSize(widthMeasureSpec);
        int size_height = MeasureSpec.getSize(heightMeasureSpec);
        int mode_height = MeasureSpec.getMode(heightMeasureSpec);
        int mode_width = MeasureSpec.getMode(widthMeasureSpec);

        int widthMeasure = widthMeasureSpec;
        int heightMeasure = heightMeasureSpec;

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            childParams = (MarginLayoutParams) child.getLayoutParams();
            // With an exact width, each child's specs become exact: size 300, mOutRadius 10,
            // mRadius 20 and 5 px side margins give 300 - 10 - 20 - 5 - 5 = 260. The height spec
            // is built the same way whatever the height mode; otherwise the card's own specs go to
            // measureChild.
            if (mode_width == MeasureSpec.EXACTLY) {
                widthMeasure = MeasureSpec.makeMeasureSpec(
                        size_width - mOutRadius - mRadius - childParams.rightMargin - childParams.leftMargin,
                        MeasureSpec.EXACTLY);
                heightMeasure = MeasureSpec.makeMeasureSpec(
                        size_height - mOutRadius - mRadius - childParams.topMargin - childParams.bottomMargin,
                        MeasureSpec.EXACTLY);
            }
            measureChild(child, widthMeasure, heightMeasure);

            // A child's minimum size replaces a smaller measured size in the totals, though the
            // child keeps its measured size.
            int h = Math.max(child.getMeasuredHeight(), child.getMinimumHeight());
            h = h + childParams.topMargin + childParams.bottomMargin;
            int w = Math.max(child.getMeasuredWidth(), child.getMinimumWidth());
            w = w + childParams.leftMargin + childParams.rightMargin;

            // A stack sums heights and keeps the widest child; a row sums widths and keeps the
            // tallest.
            if (orientation == 1) {
                height += h;
                width = Math.max(w, width);
            } else {
                height = Math.max(height, h);
                width += w;
            }
        }

        if (zoomBySize) {
            // Both axes share one inset, the smaller per-axis value: content 400 x 200 with
            // UnselectSize 0.95 gives min((int)(200 * 0.05) / 2, (int)(400 * 0.05) / 2) = min(5,
            // 10) = 5.
            changeSizeWidth = changeSizeHeight = Math.min(changeSizeHeight = (int) (height * (1 - UnselectSize)) / 2, changeSizeWidth = (int) (width * (1 - UnselectSize)) / 2);
        }

        // The wrapped size is content plus the zoom inset on both sides, mOutRadius on both sides
        // and mRadius once: 200 tall content with inset 5, mOutRadius 10 and mRadius 20 gives 200
        // + 10 + 20 + 20 = 250.
        height += changeSizeHeight * 2;
        width += changeSizeWidth * 2;

        height += mOutRadius * 2 + mRadius;
        width += mOutRadius * 2 + mRadius;

        // The offset uses the spec size whatever its mode and is written only when the content is
        // smaller along the axis matching orientation.
        if (centerInOrientation) {
            if (orientation == 1 && height < size_height) {
                centerStartPoint = (size_height - height) / 2;
            }
            if (orientation == 2 && width < size_width) {
                centerStartPoint = (size_width - width) / 2;
            }

        }


        // Each measure replaces bgBitmap with a copy scaled to the provisional size, so later
        // passes scale the previous copy, not the decoded original; a failure keeps the current
        // bitmap.
        if (bgBitmap != null) {
            try {
                bgBitmap = scaleBitmap(getMeasuredWidth(), getMeasuredHeight(), bgBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Exact specs are honored; AT_MOST and UNSPECIFIED both get the wrapped size, which may
        // exceed an AT_MOST limit.
        setMeasuredDimension(
                mode_width == MeasureSpec.EXACTLY ? size_width : width,
                mode_height == MeasureSpec.EXACTLY ? size_height : height);


        // A fresh rect on each pass; dispatchDraw overwrites all four sides before use.
        mOutsideRect = new RectF(0, 0,
                getMeasuredWidth(), getMeasuredHeight());


    }

    /**
     * Returns true for the whole gesture so the view keeps getting moves and the release; only a
     * release after a long press returns false. Unlike the key path, no 250 ms ignore applies.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isDown = true;
            isMove = false;
            downX = event.getX();
            downY = event.getY();
            handler.postDelayed(longPressRunnable, 1500);
        }

        if (event.getAction() == MotionEvent.ACTION_UP && isDown) {
            // A drag ended, so the state is cleared with no click; the timer was already removed
            // when the move passed the slop.
            if (isMove) {
                isLongClickTrigged = false;
                isDown = false;
                isMove = false;
            } else {
                handler.removeCallbacks(longPressRunnable);
                isDown = false;
                if (isLongClickTrigged) {
                    isLongClickTrigged = false;
                    return false;
                } else {
                    /**
                     * 视图控件点击事件.
                     */
                    callOnClick();
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE && isDown) {
            if (isMove) {
                return true;
            }

            float mX = event.getX() - downX;
            float dY = event.getY() - downY;
            // Reaching touchSlop on either axis turns the touch into a drag and cancels the long
            // press; later moves return at once.
            if (Math.abs(mX) >= touchSlop || Math.abs(dY) >= touchSlop) {
                handler.removeCallbacks(longPressRunnable);
                isMove = true;
            }

        }

        // A cancelled gesture drops the timer and all press state, so no click or long press
        // follows.
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(longPressRunnable);
            isLongClickTrigged = false;
            isDown = false;
            isMove = false;
        }

        return true;
    }

    /**
     * Only requests focus and reports the click handled; the click listener is reached through
     * callOnClick in the key and touch paths, not through here.
     */
    @Override
    public boolean performClick() {
        requestFocus();
        return true;
    }

    public void setChecked(boolean checked) {
        this.isChecked = checked;
        invalidate();
    }

    @Override
    public void setFocusable(boolean focusable) {
        mIsFocusable = focusable;
        super.setFocusable(mIsFocusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        mIsFocusableInTouchMode = focusableInTouchMode;
        super.setFocusableInTouchMode(mIsFocusableInTouchMode);
    }

    /**
     * Nothing here schedules a measure or redraw; the new value is read on the next pass, and by
     * the animator listeners.
     */
    public void setOutRadius(int outRadius) {
        this.mOutRadius = outRadius;
    }

    public void setRadius(int radius) {
        this.mRadius = radius;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            // With animators off the frame jumps: 0 for full size when selected, 1 for the inset
            // size otherwise.
            if (isOpenAnimator) startSelectAnimator();
            else {
                mShowSize = 0;
                invalidate();
            }
        } else {
            if (isOpenAnimator) startUnSelectAnimator();
            else {
                mShowSize = 1.0f;
                invalidate();
            }
        }
    }

    /**
     * Takes effect on the next draw; nothing here invalidates.
     */
    public void setShaderColor(int shaderColor) {
        this.mShaderColor = shaderColor;
    }

    public void setSupportLongClick(boolean supportLongClick) {
        mIsSupportLongClick = supportLongClick;
    }

    /**
     * Read only by onMeasure and only when zoomBySize is set, so a new value shows after the next
     * measure.
     */
    public void setUnselectSize(float unSelectSize) {
        UnselectSize = unSelectSize;
    }

    /**
     * Cancelling the other animator first keeps both listeners from writing mShowSize at once;
     * start() runs from the animator's own start value, so reversing midway first jumps mShowSize
     * to 1 for select or 0 for unselect.
     */
    public void startSelectAnimator() {
        mUnselectValueAnimator.cancel();
        mSelectValueAnimator.start();
    }

    public void startUnSelectAnimator() {
        mSelectValueAnimator.cancel();
        mUnselectValueAnimator.start();
    }

    /**
     * Leaves mShowSize wherever the animation stopped.
     */
    public void stopAllAnimator() {
        mSelectValueAnimator.cancel();
        mUnselectValueAnimator.cancel();
    }

    /**
     * Off by default, so a long hold is swallowed without performLongClick until
     * setSupportLongClick(true).
     */
    boolean mIsSupportLongClick = false;

    /**
     * Static, so the 250 ms guard in dispatchKeyEvent spans every card.
     */
    private static long mLastLongClickUpTime = 0;
}
