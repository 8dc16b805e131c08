/*
 * Lets the user pick one of three pair modes from focusable cards, storing the choice in the
 * application object as a numeric code and then closing the dialog. onCreateView styles the dialog
 * window and inflates the layout. onViewCreated then calls viewInit, which relabels the cards,
 * wires focus listeners that show a description of the focused mode, and focuses the card matching
 * the stored code. onClick writes the code for the clicked card and dismisses, while rotationView
 * turns the content when the application reports a non-zero angle.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.app.Dialog;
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

public class PairModeDialog extends DialogFragment implements View.OnClickListener {

    private TextView mTitle;
    private ColorfulStrokeCard mItem1;
    private TextView mItem1Test;
    private ColorfulStrokeCard mItem2;
    private TextView mItem2Test;
    private ColorfulStrokeCard mItem3;
    private TextView mItem3Test;
    private ColorfulStrokeCard mItem4;
    private TextView mItemDes;

    private ConstraintLayout content;

    /**
     * Must run on the inflated view; rotationView reads content, so content is looked up before
     * that call.
     */
    private void viewInit(View view) {
        content = view.findViewById(R.id.dialog_content);
        rotationView();
        mItem1 = view.findViewById(R.id.adjust_angle_0);
        mItem2 = view.findViewById(R.id.adjust_angle_90);
        mItem3 = view.findViewById(R.id.adjust_angle_180);
        mItem4 = view.findViewById(R.id.adjust_angle_270);
        mItemDes = view.findViewById(R.id.adjust_angle_des);
        mItem1Test = view.findViewById(R.id.angle_item_1_text);
        mItem2Test = view.findViewById(R.id.angle_item_2_text);
        mItem3Test = view.findViewById(R.id.angle_item_3_text);

        // The layout's ids are angle-named, but the texts set here turn the cards into pair-mode
        // options; the title's compound drawables are cleared so only the pair mode text shows.
        mTitle = view.findViewById(R.id.dialog_angle_title);
        mTitle.setCompoundDrawables(null,null,null,null);
        mTitle.setText(R.string.pair_mode);
        mItem1Test.setText(getString(R.string.first_mode));
        mItem2Test.setText(getString(R.string.silent_mode));
        mItem3Test.setText(getString(R.string.every_time_mode));

        // Each listener acts only when its card gains focus, so the description keeps the last
        // focused card's text when focus moves elsewhere.
        mItem1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    mItemDes.setText(getString(R.string.first_pairing_popup_mode_des));
                }
            }
        });
        mItem2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    mItemDes.setText(getString(R.string.silent_mode_des));
                }
            }
        });
        mItem3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    mItemDes.setText(getString(R.string.every_time_mode_des));
                }
            }
        });
        mItem1.setOnClickListener(this);
        mItem2.setOnClickListener(this);
        mItem3.setOnClickListener(this);
        // Only three modes exist, so the fourth card is hidden and gets no listeners.
        mItem4.setVisibility(View.GONE);
        // focus the card that matches the stored pair mode
        int mode = MirrorApplication.getInstance().getSendPairMode();
        // Codes map to cards as 1 to the second card, 2 to the first and 4 to the third, the same
        // pairing onClick writes; any other stored code, such as 0, leaves card null and nothing
        // is focused.
        ColorfulStrokeCard card = null;
        switch (mode){
            case 1:
                card =  mItem2;
                break;
            case 2:
                card = mItem1;
                break;
            case 4:
                card = mItem3;
                break;
            default:
                break;
        }
        if(card != null){
            card.requestFocus();
        }

    }

    @Override
    public void onClick(View view) {
        // Writes the code paired with the clicked card in viewInit, e.g. clicking the first card
        // stores 2; the dialog is dismissed after every click.
        switch (view.getId()){
            case R.id.adjust_angle_0:
                MirrorApplication.getInstance().setSendPairMode(2);
                break;
            case R.id.adjust_angle_90:
                MirrorApplication.getInstance().setSendPairMode(1);
                break;
            case R.id.adjust_angle_180:
                MirrorApplication.getInstance().setSendPairMode(4);
                break;
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The window comes from getDialog(), so this depends on the fragment being shown as a
        // dialog.
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        window.setBackgroundDrawableResource(R.color.dialog_background);
        View view = inflater.inflate(R.layout.dialog_adjust_angle,window.findViewById(android.R.id.content),false);

        //set dialog width and height
        window.setLayout(-1,-1);

        //使屏幕居中显示
        window.setGravity(Gravity.CENTER);
        //背景淡化
        window.setDimAmount(0.35f);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
    }

    /**
     * Returns at angle 0; otherwise rotates the content layout by the stored angle, which needs
     * content to be set already.
     */
    protected void rotationView(){
        int angle = MirrorApplication.getInstance().getAngle();
        if(angle == 0)
            return;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
        content.setLayoutParams(layoutParams);
        content.setRotation(angle);
    }
}
