/*
 * Selectable option row that inflates an indicator-and-title layout and takes its title from the
 * oi_title attribute. Selecting it bolds the title and shows the indicator.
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

import com.obtazo.swiftlink.mirror.tv.R;

public class OptionItem extends FrameLayout {

    private View mIndicator;
    private TextView mTitle;

    public OptionItem(Context context) {
        this(context, null);
    }

    public OptionItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OptionItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.option_item, this);
        mIndicator = findViewById(R.id.indicator);
        mTitle = findViewById(R.id.title);

        // Without attributes, or with an empty title, the text from the inflated layout is kept.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(
                                                           attrs,
                                                           R.styleable.OptionItem);

            String title = ta.getString(R.styleable.OptionItem_oi_title);
            if (!TextUtils.isEmpty(title)) {
                mTitle.setText(title);
            }

            ta.recycle();
        }

        setBackgroundResource(R.drawable.item_bg);
        setFocusable(true);
        setClickable(true);
    }

    @Override
    public void setSelected(boolean selected) {
        // Calls super first so the item background's selected state updates. INVISIBLE rather than
        // GONE keeps the indicator's space, so the title does not shift.
        super.setSelected(selected);
        mTitle.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

}
