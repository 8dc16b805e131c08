/*
 * Focusable sidebar entry that inflates an icon-and-title layout into itself and fills it from the
 * mli_icon and mli_title attributes. A click only requests focus, and selection state is forwarded
 * to the icon and title.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.R;

public class MainLeftItem extends FrameLayout {

    private ImageView mIndicator;
    private TextView  mTitle;

    public MainLeftItem(Context context) {
        this(context, null);
    }

    public MainLeftItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainLeftItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.main_left_item, this);
        mIndicator = findViewById(R.id.indicator);
        mTitle = findViewById(R.id.title);

        // Any exception during attribute reading or setup is printed and swallowed, so later setup
        // steps such as focusability can be skipped.
        try {
            if (attrs != null) {
                TypedArray ta = context.obtainStyledAttributes(
                                                               attrs,
                                                               R.styleable.MainLeftItem);

                Drawable src = ta.getDrawable(R.styleable.MainLeftItem_mli_icon);
                String title = ta.getString(R.styleable.MainLeftItem_mli_title);

                // Absent attributes keep whatever the inflated layout defines.
                if (src != null) {
                    mIndicator.setImageDrawable(src);
                }
                if (!TextUtils.isEmpty(title)) {
                    mTitle.setText(title);
                }

                ta.recycle();
            }

            setBackgroundResource(R.drawable.item_bg);
            setFocusable(true);
            setClickable(true);
            // Focusable in touch mode, so the requestFocus in performClick also succeeds on touch
            // input.
            setFocusableInTouchMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean performClick() {
        // Does not call super, so click listeners set on this view are not invoked; the click
        // always reports as handled.
        requestFocus();
        return true;
    }

    @Override
    public void setSelected(boolean selected) {
        // Does not call super, so only the icon and title change state, not this container itself.
        mIndicator.setSelected(selected);
        mTitle.setSelected(selected);
    }

}
