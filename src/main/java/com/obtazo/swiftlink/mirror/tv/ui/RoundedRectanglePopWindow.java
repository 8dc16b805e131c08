/*
 * Shows a short-lived popup with a text message inside a rotatable frame, placed over an anchor
 * view, and dismisses it with a CountDownTimer. setInformation must come before a show method,
 * because each show call inflates fresh content from those fields. showAsDropCenter always lasts
 * one second. showLongTimeAsDropCenter takes a duration and moves the offset according to the
 * angle from MirrorApplication. Each show cancels the previous timer so that an older timer cannot
 * dismiss the new popup early.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

public class RoundedRectanglePopWindow extends PopupWindow {

    private CountDownTimer countDownTimer;
    private Activity mContext;
    private String information;
    private int angle;

    public RoundedRectanglePopWindow(Activity context) {
        super(context);
        mContext = context;
    }

    private void initView() {
        // A colour value of 0 is fully transparent, so only the inflated layout's own shape is
        // visible.
        setBackgroundDrawable(new ColorDrawable(0));
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_rounded_rectangle_pop_window, null, false);
        TextView txt =  view.findViewById(R.id.rounded_rectangle_information);
        ConstraintLayout container = view.findViewById(R.id.pop_container);

        txt.setText(information);
        FrameLayout rectangle = view.findViewById(R.id.rounded_rectangle_frame);
        rectangle.setRotation(angle);

        setContentView(view);
    }

    public void setInformation(String information,int Angle) {
        this.information = information;
        this.angle = Angle;
    }

    public void showAsDropCenter(View parent) {
        initView();
        // Measuring with 0 specs (UNSPECIFIED) gives the content its natural size before it is
        // shown, which the offsets below need.
        getContentView().measure(0, 0);
        // showAsDropDown starts from the anchor's bottom-left corner. For a 400x100 anchor and a
        // 200x60 popup, x = 200 - 100 = 100 and y = -50 - 30 = -80, which centres the popup on the
        // anchor.
        int y = - parent.getMeasuredHeight() / 2 - getContentView().getMeasuredHeight() / 2;
        int x = parent.getMeasuredWidth() / 2 - getContentView().getMeasuredWidth() / 2;
        showAsDropDown(parent, x, y);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The popup is dismissed after 1000 ms. onTick does nothing, so only onFinish matters.
        countDownTimer = new CountDownTimer(1000, 500) {//Time interval between two signals
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {//completion
                dismiss();
            }
        };
        countDownTimer.start();
    }

    public void showLongTimeAsDropCenter(View parent ,int duration) {
        initView();
        getContentView().measure(0, 0);
        int y = - parent.getMeasuredHeight() / 2 - getContentView().getMeasuredHeight() / 2;
        int x = parent.getMeasuredWidth() / 2 - getContentView().getMeasuredWidth() / 2;
        // At 90 the popup moves to the anchor's left edge. At 180 it moves up by the full anchor
        // height. At 270 x is the anchor width minus half the popup width. Any other angle keeps
        // the centred offsets.
        if (MirrorApplication.getInstance().getAngle() == 90) {
            y = - parent.getMeasuredHeight() / 2 - getContentView().getMeasuredHeight() / 2;
            x = 0;
        } else if (MirrorApplication.getInstance().getAngle() == 180) {
            y = -  parent.getMeasuredHeight();
            x = (parent.getMeasuredWidth()/2) - getContentView().getMeasuredWidth() / 2;
        } else if (MirrorApplication.getInstance().getAngle() == 270) {
            y = - parent.getMeasuredHeight() / 2 - getContentView().getMeasuredHeight() / 2;
            x = parent.getMeasuredWidth()  - getContentView().getMeasuredWidth() / 2;
        }
        showAsDropDown(parent, x, y);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Lasts duration milliseconds, and the tick interval does not matter because onTick is
        // empty.
        countDownTimer = new CountDownTimer(duration, duration/2) {//Time interval between two signals
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {//completion
                dismiss();
            }
        };
        countDownTimer.start();
    }
}
