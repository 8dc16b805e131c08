/*
 * A full-screen dialog fragment that offers four screen rotations. onCreateView styles the dialog
 * window and inflates the layout. onViewCreated then wires the cards and focuses the one matching
 * the angle that MirrorApplication has saved. A click stores the chosen angle through
 * MirrorApplication.setAngle and closes the dialog.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

/**
 * 选择投屏画面旋转角度的Dialog
 */

public class AdjustAngleDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Each card stands for a rotation of 0, 90, 180 or 270. A click passes that angle to setAngle()
     * and closes the dialog.
     */
    ColorfulStrokeCard adjustTo0;
    ColorfulStrokeCard adjustTo90;
    ColorfulStrokeCard adjustTo180;
    ColorfulStrokeCard adjustTo270;
    /**
     * Runs from onViewCreated, so the cards already exist in the inflated layout. getSavedAngle is
     * called up to three times, once for each comparison.
     */
    private void viewInit(View view){
        adjustTo0 = view.findViewById(R.id.adjust_angle_0);
        adjustTo90 = view.findViewById(R.id.adjust_angle_90);
        adjustTo180 = view.findViewById(R.id.adjust_angle_180);
        adjustTo270 = view.findViewById(R.id.adjust_angle_270);
        adjustTo0.setOnClickListener(this);
        adjustTo90.setOnClickListener(this);
        adjustTo180.setOnClickListener(this);
        adjustTo270.setOnClickListener(this);
        // Initial focus goes to the card matching the saved angle. Any value other than 0, 90 or 180
        // focuses the 270 card.
        ColorfulStrokeCard tempCard = MirrorApplication.getInstance().getSavedAngle() == 0
                ? adjustTo0
                : MirrorApplication.getInstance().getSavedAngle() == 90
                    ? adjustTo90
                    : MirrorApplication.getInstance().getSavedAngle() == 180
                        ? adjustTo180
                        : adjustTo270;
        tempCard.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // DialogFragment creates its dialog before onCreateView, so the window can be styled here.
        Window window = getDialog().getWindow();

        window.setBackgroundDrawableResource(R.color.dialog_background);

        // The content view is passed as the parent only so layout params can be resolved.
        // attachToRoot is false because DialogFragment installs the returned view itself.
        View view = inflater.inflate(R.layout.dialog_adjust_angle, window.findViewById(android.R.id.content), false);

        int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;

        int dialogHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        // MATCH_PARENT in both directions makes the window cover the screen. Centre gravity then
        // places it.
        window.setLayout(dialogWidth, dialogHeight);

        window.setGravity(Gravity.CENTER);

        //灰化值可以修改，0为透明。0.5是视频看起来明亮一半
        window.setDimAmount(0.35f);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
    }

    @Override
    public void onClick(View v) {
        // Only the four cards have this listener, so each click hits exactly one case.
        switch (v.getId()) {
            case R.id.adjust_angle_0:
                MirrorApplication.getInstance().setAngle(0);
                break;
            case R.id.adjust_angle_90:
                MirrorApplication.getInstance().setAngle(90);
                break;
            case R.id.adjust_angle_180:
                MirrorApplication.getInstance().setAngle(180);
                break;
            case R.id.adjust_angle_270:
                MirrorApplication.getInstance().setAngle(270);
                break;
        }
        // Closes the dialog after every click, including one whose id matches no case.
        dismiss();
    }
}
