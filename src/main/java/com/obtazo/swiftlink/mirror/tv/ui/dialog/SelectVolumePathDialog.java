/*
 * Shows a full-screen dialog whose list and description text are driven by VolumePathAdapter.
 * onCreateView sizes and dims the window, and onViewCreated calls viewInit. viewInit rotates the
 * content to the app angle and hands the adapter this dialog, the context and the description
 * TextView before attaching it to a vertical RecyclerView.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import app.volume.VolumePathAdapter;

public class SelectVolumePathDialog extends DialogFragment implements View.OnClickListener {

    private ConstraintLayout content;
    private VolumePathAdapter volumeAdapter;

    public SelectVolumePathDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {

        // getDialog() must be non-null here, so the fragment is meant to be shown as a dialog; the
        // window fills the screen, centered, with a 0.35 dim.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background);
        View mainView = inflater.inflate(R.layout.dialog_select_volume_path, window.findViewById(android.R.id.content), false);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0.35f);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
    }

    private void viewInit(View view) {
        content = view.findViewById(R.id.dialog_content);
        // Runs once content is set, because rotationView reads its layout params.
        rotationView();
        TextView txtDesc = view.findViewById(R.id.change_volume_desc);
        // This class sets no text on the description view and never dismisses itself. Both are
        // left to whatever VolumePathAdapter does with the dialog and view references passed here.
        volumeAdapter = new VolumePathAdapter(this, getContext(), txtDesc);
        RecyclerView volumeRecyclerView = view.findViewById(R.id.setting_activity_RecyclerView);
        volumeRecyclerView.setAdapter(volumeAdapter);
        LinearLayoutManager linearlayoutManager = new LinearLayoutManager(view.getContext());
        linearlayoutManager.setOrientation(RecyclerView.VERTICAL);
        volumeRecyclerView.setLayoutManager(linearlayoutManager);
    }


    @Override
    public void onClick(View view) {
    }

    /**
     * Rotates the content by the stored app angle in degrees; 0 means no change to the layout.
     */
    protected void rotationView() {
        int angle = MirrorApplication.getInstance().getAngle();
        if (angle == 0) {
            return;
        }

        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) content.getLayoutParams(); //取控件当前的布局参数

        content.setLayoutParams(linearParams);
        content.setRotation(angle);
    }
}
