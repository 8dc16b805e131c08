/*
 * Shows a full-screen dialog with four rotation choices (0, 90, 180, 270), focusing the choice
 * that matches MirrorApplication's saved angle and rotating the content by its current angle. A
 * click compares the choice with the saved angle and with isPortrait(), records whether either
 * changed, stores the new angle through setAngle and dismisses. The dismissal then hands both
 * flags to the registered OnDismissListener, so setOnDismissListener must be called before the
 * dialog closes for the result to be seen.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

public class AdjustAngleDialog extends DialogFragment implements View.OnClickListener {
    private ColorfulStrokeCard adjustTo0, adjustTo90, adjustTo180, adjustTo270;

    private ConstraintLayout content;
    private TextView hint;
    private OnDismissListener listener;
    /**
     * Both flags start false and are only ever set to true, so they describe the single click that
     * closed this instance.
     */
    private boolean isChangeOrientation = false;
    private boolean isChangeAngle = false;

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(dialog, isChangeOrientation,isChangeAngle);
        }
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() is non-null only when the fragment is shown as a dialog, so this fragment
        // must be shown rather than embedded in a layout.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background);
        // The window's content view is passed only so layout params are generated; attachToRoot is
        // false because DialogFragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_adjust_angle, window.findViewById(android.R.id.content), false);
        // The window fills the screen, is centred, and dims what lies behind it by 35%.
        window.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0.35f);



        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
    }

    private void viewInit(@NonNull View view) {
        adjustTo0 = view.findViewById(R.id.adjust_angle_0);
        adjustTo90 = view.findViewById(R.id.adjust_angle_90);
        adjustTo180 = view.findViewById(R.id.adjust_angle_180);
        adjustTo270 = view.findViewById(R.id.adjust_angle_270);
        content = view.findViewById(R.id.dialog_content);
        hint = view.findViewById(R.id.adjust_angle_des);
        hint.setText(R.string.tip_change_angle);
        // Must come after the lookups above because it rotates the content field.
        rotationView();

        adjustTo0.setOnClickListener(this);
        adjustTo90.setOnClickListener(this);
        adjustTo180.setOnClickListener(this);
        adjustTo270.setOnClickListener(this);


        //request default focus
        ColorfulStrokeCard focusView;
        // Any saved angle other than 0, 90 or 180 falls through to the 270 option; a saved 45, for
        // example, focuses 270.
        if (MirrorApplication.getInstance().getSavedAngle() == 0) {
            focusView = adjustTo0;
        } else if (MirrorApplication.getInstance().getSavedAngle() == 90) {
            focusView = adjustTo90;
        } else if (MirrorApplication.getInstance().getSavedAngle() == 180) {
            focusView = adjustTo180;
        } else {
            focusView = adjustTo270;
        }
        focusView.requestFocus();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.adjust_angle_0:
                // 0 and 180 are treated as portrait choices and 90 and 270 as landscape ones:
                // picking 0 while isPortrait() is false marks an orientation change, and so does
                // picking 90 while it is true.
                if (!MirrorApplication.getInstance().isPortrait()) {
                    isChangeOrientation = true;
                }
                // The comparison reads the saved angle before setAngle overwrites it, so this
                // check must stay above the setter.
                if (MirrorApplication.getInstance().getSavedAngle() != 0){
                    isChangeAngle = true;
                }
                MirrorApplication.getInstance().setAngle(0);
                break;
            case R.id.adjust_angle_90:
                if (MirrorApplication.getInstance().isPortrait()) {
                    isChangeOrientation = true;
                }
                if (MirrorApplication.getInstance().getSavedAngle() != 90) {
                    isChangeAngle = true;
                }
                MirrorApplication.getInstance().setAngle(90);
                break;
            case R.id.adjust_angle_180:
                if (!MirrorApplication.getInstance().isPortrait()) {
                    isChangeOrientation = true;
                }
                if (MirrorApplication.getInstance().getSavedAngle() != 180) {
                    isChangeAngle = true;
                }
                MirrorApplication.getInstance().setAngle(180);
                break;
            case R.id.adjust_angle_270:
                if (MirrorApplication.getInstance().isPortrait()) {
                    isChangeOrientation = true;
                }
                if (MirrorApplication.getInstance().getSavedAngle() != 270) {
                    isChangeAngle = true;
                }
                MirrorApplication.getInstance().setAngle(270);
                break;
        }

        // Reached for any id, so a click on an unmatched view still dismisses with both flags
        // unchanged.
        dismiss();
    }

    protected void rotationView() {
        // Uses getAngle() rather than the getSavedAngle() used for focus; at 0 the layout is left
        // as inflated.
        int angle = MirrorApplication.getInstance().getAngle();
        if (angle == 0) {
            return;
        }
        // The params are cast to FrameLayout.LayoutParams, so the content's parent must supply
        // that type; the same object is set back, which requests a new layout pass.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();

        content.setLayoutParams(layoutParams);

        content.setRotation(angle);
    }

    /**
     * Receives the dialog plus whether the click crossed between the portrait and landscape
     * choices and whether it changed the saved angle.
     */
    public interface OnDismissListener {
        void onDismiss(@NonNull DialogInterface dialog, boolean isOrientationChanged, boolean isAngleChenaged);
    }
}
