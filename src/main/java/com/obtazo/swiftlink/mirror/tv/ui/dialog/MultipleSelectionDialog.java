/*
 * Lets the user pick one of three screen scale modes and stores the choice on the application
 * object. The inflated layout has four option cards. The fourth card and the description text are
 * hidden, and the three remaining cards are labelled Aspect Fit, Aspect Fill and Scale to Fill. On
 * opening, the card matching the stored mode takes focus. A click writes the new mode and closes
 * the dialog. The content is rotated to the application's current angle.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

public class MultipleSelectionDialog extends DialogFragment implements View.OnClickListener {
    private ColorfulStrokeCard mItem1;
    private ColorfulStrokeCard mItem2;
    private ColorfulStrokeCard mItem3;
    private ColorfulStrokeCard mItem4;
    private TextView mItem1Test;
    private TextView mItem2Test;
    private TextView mItem3Test;
    private TextView mItem4Test;
    private TextView mItemDes;
    private TextView mTitle;
    private ConstraintLayout content;

    private void viewInit(View rootView) {
        mItem1 = rootView.findViewById(R.id.adjust_angle_0);
        mItem2 = rootView.findViewById(R.id.adjust_angle_90);
        mItem3 = rootView.findViewById(R.id.adjust_angle_180);
        mItem4 = rootView.findViewById(R.id.adjust_angle_270);
        mItem4.setVisibility(View.GONE);
        mItemDes = rootView.findViewById(R.id.adjust_angle_des);
        mItem1Test = rootView.findViewById(R.id.angle_item_1_text);
        mItem2Test = rootView.findViewById(R.id.angle_item_2_text);
        mItem3Test = rootView.findViewById(R.id.angle_item_3_text);
        mTitle = rootView.findViewById(R.id.dialog_angle_title);
        content = rootView.findViewById(R.id.dialog_content);
        // Must run after content is bound, since rotationView reads that field.
        rotationView();
        mTitle.setCompoundDrawables(null, null, null, null);
        mTitle.setText(R.string.multiple_display);
        mItem1Test.setText(getString(R.string.Aspect_Fit));
        mItem2Test.setText(getString(R.string.Aspect_Fill));
        mItem3Test.setText(getString(R.string.Scale_to_Fill));
        mItem1.setOnClickListener(this);
        mItem2.setOnClickListener(this);
        mItem3.setOnClickListener(this);
        mItemDes.setVisibility(View.GONE);
        // The mode numbers do not follow card order: 1 selects the first card, 2 the third and 3
        // the second. onClick applies the same mapping in reverse, so the two switches must change
        // together. Any other stored value leaves focus where the layout puts it.
        int scaleMode = MirrorApplication.getInstance().getScaleMode();
        ColorfulStrokeCard card = null;
        switch (scaleMode) {
            case 1:
                card = mItem1;
                break;
            case 2:
                card = mItem3;
                break;
            case 3:
                card = mItem2;
                break;
        }
        if (card != null) {
            card.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every click dismisses, even an unmatched id. Only the three visible cards have this
        // listener.
        switch (id) {
            case R.id.adjust_angle_0:
                MirrorApplication.getInstance().setScaleMode(1);
                break;
            case R.id.adjust_angle_90:
                MirrorApplication.getInstance().setScaleMode(3);
                break;
            case R.id.adjust_angle_180:
                MirrorApplication.getInstance().setScaleMode(2);
                break;
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is taken from the dialog, which already exists when onCreateView runs. It is
        // made full screen and centered, with the activity dimmed by 0.35 behind it.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background);
        ViewGroup rootView = window.findViewById(Window.ID_ANDROID_CONTENT);
        View view = inflater.inflate(R.layout.dialog_adjust_angle, rootView, false);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(android.view.Gravity.CENTER);
        window.setDimAmount(0.35f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
    }

    /**
     * Rotates the content by the stored angle in degrees; an angle of 0 leaves it as laid out. The
     * cast requires the content's parent to supply FrameLayout params, otherwise it throws
     * ClassCastException.
     */
    protected void rotationView() {
        int currentRotation = MirrorApplication.getInstance().getAngle();
        if (currentRotation == 0) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
        content.setLayoutParams(layoutParams);
        content.setRotation(currentRotation);
    }
}
