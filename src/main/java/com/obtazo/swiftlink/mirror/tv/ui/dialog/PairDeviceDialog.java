/*
 * Shows a pairing prompt with a fixed title in a transparent window that wraps its content, with
 * the activity dimmed by 0.35 behind it. The content is rotated to the application's stored angle.
 * The dialog can be closed with back or a touch outside.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

public class PairDeviceDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        ViewGroup rootView = window.findViewById(Window.ID_ANDROID_CONTENT);
        View view = inflater.inflate(R.layout.dialog_pair_device, rootView, false);

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rotation is applied before the title is set; a stored angle of 0 leaves the layout
        // unrotated.
        rotationView(view);
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.pairDevice));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back and outside touches both close the pairing dialog.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }


    /**
     * Rotates the content by the stored angle in degrees, and an angle of 0 returns early. The
     * cast requires the content's parent to supply FrameLayout params, otherwise it throws
     * ClassCastException.
     */
    protected void rotationView(View rootView) {
        int currentRotation = MirrorApplication.getInstance().getAngle();
        if (currentRotation == 0) {
            return;
        }
        LinearLayout dialogContent = rootView.findViewById(R.id.dialog_content);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialogContent.getLayoutParams();
        dialogContent.setLayoutParams(layoutParams);
        dialogContent.setRotation(currentRotation);
    }
}
