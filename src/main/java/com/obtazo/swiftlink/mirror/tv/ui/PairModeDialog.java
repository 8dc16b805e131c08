/*
 * Shows a full-screen dialog with three selectable cards and a description line, built on the
 * dialog_adjust_angle layout with its texts replaced. onCreateView styles the dialog window and
 * inflates the layout, and then onViewCreated hands the view to viewInit, which binds the views
 * and wires their listeners. Each card's focus rewrites the description, and a click passes that
 * card's code to MirrorApplication.j().S before the dialog dismisses.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.c_2;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

public class PairModeDialog extends c_2 implements View.OnClickListener {
    private ColorfulStrokeCard mItem1;
    private ColorfulStrokeCard mItem2;
    private ColorfulStrokeCard mItem3;
    private ColorfulStrokeCard mItem4;
    private TextView mItem1Test;
    private TextView mItem2Test;
    private TextView mItem3Test;
    private TextView mItemDes;
    private TextView mTitle;

    /**
     * Must run after inflation, since every findViewById here looks up views in the inflated
     * layout. The cards keep their angle-named ids, so onClick matches on those ids.
     */
    private void viewInit(View view) {
        mItem1 = (ColorfulStrokeCard) view.findViewById(R.id.adjust_angle_0);
        mItem2 = (ColorfulStrokeCard) view.findViewById(R.id.adjust_angle_90);
        mItem3 = (ColorfulStrokeCard) view.findViewById(R.id.adjust_angle_180);
        mItem4 = (ColorfulStrokeCard) view.findViewById(R.id.adjust_angle_270);
        mItemDes = (TextView) view.findViewById(R.id.adjust_angle_des);
        mItem1Test = (TextView) view.findViewById(R.id.angle_item_1_text);
        mItem2Test = (TextView) view.findViewById(R.id.angle_item_2_text);
        mItem3Test = (TextView) view.findViewById(R.id.angle_item_3_text);
        TextView textView = (TextView) view.findViewById(R.id.dialog_angle_title);
        mTitle = textView;
        // Clears any drawables the layout puts beside the title, leaving plain text.
        textView.setCompoundDrawables(null, null, null, null);

        mTitle.setText(R.string.pair_mode);

        mItem1Test.setText(getString(R.string.default_mode));
        mItem2Test.setText(getString(R.string.silent_mode));
        mItem3Test.setText(getString(R.string.first_mode));
        // Each card sets the description only when it gains focus, so the text always reflects
        // whichever card is highlighted. Losing focus never clears it.
        mItem1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) mItemDes.setText(getString(R.string.default_mode_des));
            }
        });

        mItem2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) mItemDes.setText(getString(R.string.silent_mode_des));
            }
        });

        mItem3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) mItemDes.setText(getString(R.string.first_pairing_popup_mode_des));
            }
        });

        mItem1.setOnClickListener(this);
        mItem2.setOnClickListener(this);
        mItem3.setOnClickListener(this);
        // Only three choices exist, so the fourth card is removed from the layout and never shown.
        mItem4.setVisibility(View.GONE);

        // Focus the card that matches the currently stored pair mode
        int pairMode = MirrorApplication.j().m();
        // The codes 1, 2 and 3 mirror those written in onClick. Any other value matches no case,
        // so no card receives an explicit focus request.
        switch (pairMode) {
            case 1:
                mItem2.requestFocus();
                break;
            case 2:
                mItem3.requestFocus();
                break;
            case 3:
                mItem1.requestFocus();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The first card writes 3, not 1, so codes do not follow card order. For example, the
            // silent card (second) writes 1, and reopening then focuses it again.
            case R.id.adjust_angle_0:
                MirrorApplication.j().S(3);
                break;
            case R.id.adjust_angle_90:
                MirrorApplication.j().S(1);
                break;
            case R.id.adjust_angle_180:
                MirrorApplication.j().S(2);
                break;
            // The hidden fourth card writes nothing, but a click on it still falls through to
            // dismiss.
            case R.id.adjust_angle_270:

                break;
        }
        this.dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(R.color.dialog_background);
        // Passing the window's content view as parent with attach false lets the root keep its
        // layout parameters without being added twice.
        View rootView = inflater.inflate(R.layout.dialog_adjust_angle, (ViewGroup) dialogWindow.findViewById(android.R.id.content), false);
        // Stretches the window to fill the screen, dimmed by 0.35 behind it.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setDimAmount(0.35f);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
    }

}
