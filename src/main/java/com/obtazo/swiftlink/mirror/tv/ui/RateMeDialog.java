package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.Activity.FeedBackActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import app.analytics.AnalyticsManager;

/**
 * Full-screen, dimmed rating dialog with two cards. Each card sends the rate feedback with true or
 * false and EVENT_BUTTON_CLICK, then dismisses.
 */
public class RateMeDialog extends DialogFragment {
    /**
     * Card for the positive answer; its handler opens the store page.
     */
    private ColorfulStrokeCard mLikeIt;
    /**
     * Card for the lukewarm answer; its handler may open the feedback screen.
     */
    private ColorfulStrokeCard mJustSoSo;
    private TextView mTitle;

    /**
     * Must run after viewInit, because it dereferences the card fields that viewInit assigns.
     */
    private void listenerInit() {
        mLikeIt.setOnClickListener(v -> {
            AnalyticsManager.getInstance().sendRateFeedback(true, NeroMessage.EVENT_BUTTON_CLICK);
            // The details link takes the package name from the hosting activity, so it points at
            // whichever package is running this code.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                // no store app on this device
            }
            // Runs whether or not a store activity was found, so the dialog always closes on this
            // click.
            dismiss();
        });
        mJustSoSo.setOnClickListener(v -> {
            AnalyticsManager.getInstance().sendRateFeedback(false, NeroMessage.EVENT_BUTTON_CLICK);
            // The feedback screen opens only while isRateMeDone() is false. markRateMeDone() is
            // called right after starting it.
            if (!MirrorApplication.getInstance().isRateMeDone()) {
                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                MirrorApplication.getInstance().markRateMeDone();
            }
            dismiss();
        });
    }

    private void viewInit(View view) {
        mLikeIt = view.findViewById(R.id.like_it);
        mJustSoSo = view.findViewById(R.id.just_so_so);

        mTitle = view.findViewById(R.id.rate_me_dialog_title);
        // The "[app_name]" placeholder in the title string is replaced with the app's name, as in
        // the other dialogs.
        mTitle.setText(getString(R.string.rate_me_title).replace("[app_name]", getString(R.string.app_name)));
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background);
        // attachToRoot is false; DialogFragment attaches the returned view to its dialog itself.
        View view = inflater.inflate(R.layout.dialog_rate_me, window.findViewById(android.R.id.content), false);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0.35f);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: viewInit fills the fields that listenerInit then uses.
        viewInit(view);
        listenerInit();
    }
}
