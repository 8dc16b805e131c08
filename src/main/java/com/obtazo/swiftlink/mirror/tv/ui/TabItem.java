/*
 * A tab built from R.layout.tab_item with a title and an indicator. Selection shows as bold title
 * text and a visible indicator. Clicks on the title go to the listener stored by
 * setOnClickListener, with this TabItem passed as the clicked view.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obtazo.swiftlink.mirror.tv.R;

public class TabItem extends FrameLayout {
    private View mIndicator;
    private TextView mTitle;
    /**
     * Kept here instead of on the frame, because setOnClickListener is overridden to store it.
     */
    private OnClickListener mOnClickListener;

    public TabItem(Context context) {
        this(context, null);
    }

    public TabItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating into this frame attaches the layout, so the findViewById calls that follow can
        // find its children.
        LayoutInflater.from(context).inflate(R.layout.tab_item, this);
        mIndicator = findViewById(R.id.indicator);
        mTitle = findViewById(R.id.title);
        if (attrs != null) {
            TypedArray arrays = context.obtainStyledAttributes(attrs, R.styleable.TabItem);
            // An empty or missing value keeps the layout's text.
            String title = arrays.getString(R.styleable.TabItem_ti_title);
            if (!TextUtils.isEmpty(title)) {
                mTitle.setText(title);
            }
            arrays.recycle();
        }
        // Only the title is clickable. Taps elsewhere on the frame reach no listener, because the
        // overridden setter never registers on the frame.
        mTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(TabItem.this);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // Does not call super, and passing null stops forwarding.
        mOnClickListener = l;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        mTitle.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // INVISIBLE keeps the indicator's space, so the layout does not shift when the selection
        // changes.
        mIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
