/*
 * Builds a choose-mode overlay, with a continue-casting card and a mirror card, and adds it to the
 * given parent as soon as it is constructed. The layout is landscape or portrait depending on the
 * app's angle. It fills the title with the device IP, the description with the app name, and
 * styles the hint. It then optionally rotates the overlay and wires both click listeners. Getters
 * expose the overlay and the cards to callers.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import app.util.SpanUtil;

public class DLNACoverView {
    private View mChooseLayout;
    private ColorfulStrokeCard mContinue;
    private ColorfulStrokeCard mMirror;
    private String ip;

    public DLNACoverView(Context context, ConstraintLayout parentView, View.OnClickListener mContinueListener, View.OnClickListener mOnMirrorListener, String ip, int angle) {
        // An app angle that is a multiple of 180 (0, 180, ...) selects the landscape layout. The
        // view rotation below uses the separate angle parameter.
        if (MirrorApplication.getInstance().getAngle() % 180 == 0) {
            mChooseLayout = View.inflate(context, R.layout.layout_dlna_choose_mode, null);
            // Size 0 with all four edges constrained to the parent means match-constraints, so the
            // overlay fills the parent.
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);
            layoutParams.leftToLeft = 0;
            layoutParams.topToTop = 0;
            layoutParams.rightToRight = 0;
            layoutParams.bottomToBottom = 0;

            parentView.addView(mChooseLayout, layoutParams);

            TextView mirrorDes = mChooseLayout.findViewById(R.id.streaming_mirror_des);
            // Substitutes the app name for the placeholder, then colours spans in the result.
            String desStr = context.getString(R.string.use_1001tvs).replace("[PRODUCT_NAME]",context.getString(R.string.app_name));
            SpanUtil.applyColorSpans(mirrorDes,desStr,context.getColor(R.color.shadow_color));
            mContinue = mChooseLayout.findViewById(R.id.continue_casting);
            mMirror = mChooseLayout.findViewById(R.id.screen_mirror);
            TextView title = mChooseLayout.findViewById(R.id.choose_title);
            String titleStr = context.getString(R.string.player_cover_title).replace("[DEVICE_IP]",ip);
            title.setText(titleStr);
            //bold
            TextView hintCast = mChooseLayout.findViewById(R.id.hint_back);
            String hintStr = context.getString(R.string.player_activity_hint);
            SpanUtil.applyBoldSpans(hintCast,hintStr);

        } else {
            mChooseLayout = View.inflate(context, R.layout.layout_dlna_choose_mode_portrait, null);
            // Width and height are swapped so that, once rotated a quarter turn, the overlay
            // covers the display. For example, on a 1920x1080 display the layout is 1080 wide and
            // 1920 tall.
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(context.getResources().getDisplayMetrics().heightPixels, context.getResources().getDisplayMetrics().widthPixels);
            layoutParams.leftToLeft = 0;
            layoutParams.topToTop = 0;
            layoutParams.rightToRight = 0;
            layoutParams.bottomToBottom = 0;
            parentView.addView(mChooseLayout, layoutParams);

            TextView mirrorDes = mChooseLayout.findViewById(R.id.streaming_mirror_des_portrait);
            String desStr = context.getString(R.string.use_1001tvs).replace("[PRODUCT_NAME]",context.getString(R.string.app_name));
            SpanUtil.applyColorSpans(mirrorDes,desStr,context.getColor(R.color.shadow_color));
            mContinue = mChooseLayout.findViewById(R.id.continue_casting_portrait);
            mMirror = mChooseLayout.findViewById(R.id.screen_mirror_portrait);
            TextView title = mChooseLayout.findViewById(R.id.choose_title_portrait);
            String titleStr = context.getString(R.string.player_cover_title).replace("[DEVICE_IP]",ip);
            title.setText(titleStr);

            //bold
            TextView hintCast = mChooseLayout.findViewById(R.id.hint_back_portrait);
            String hintStr = context.getString(R.string.player_activity_hint);
            SpanUtil.applyBoldSpans(hintCast,hintStr);
        }
        // Rotates about the view's default pivot, its centre, so the swapped portrait size lines
        // up with the screen.
        if (angle != 0) {
            mChooseLayout.setRotation(angle);
        }
        // Both branches assign the two cards, so listeners are wired the same way for either
        // layout.
        mContinue.setOnClickListener(mContinueListener);
        mMirror.setOnClickListener(mOnMirrorListener);
    }

    public View getChooseLayout() {
        return mChooseLayout;
    }

    public ColorfulStrokeCard getContinue() {
        return mContinue;
    }

    public ColorfulStrokeCard getMirror() {
        return mMirror;
    }
}
