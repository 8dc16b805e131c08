/*
 * Asks the user to rate the app, skipped once the application object reports it done, and sends
 * either answer to the store page. shwoRateMeDialog checks and sets the done flag before showing,
 * returning null when it was already set. Both cards send a rate-feedback event, launch the store
 * page for this package and dismiss; a missing store app is logged by RateMeFailureListener.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import org.apache.log4j.Logger;

import app.analytics.AnalyticsManager;

public class RateMeDialog extends DialogFragment {
    private ColorfulStrokeCard mLikeIt,mJustSoSo;
    private static final String FRAGMENT_TAG = "RATE_ME_DIALOG_TAG";
    /**
     * Shared by both listener classes for logging the store launch result.
     */
    public static Logger mLogger = Logger.getLogger(RateMeDialog.class);

    private TextView mTitle;


    public RateMeDialog() {
    }

    private void listenerInit() {
        mLikeIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons send feedback, differing only in the boolean, then open the app's
                // store page.
                AnalyticsManager.getInstance().sendRateFeedback(true,NeroMessage.EVENT_BUTTON_CLICK);
                // getActivity() is read while the fragment is still attached, before dismiss.
                showGooglePlayRating(getActivity());
                dismiss();
            }
        });
        mJustSoSo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.getInstance().sendRateFeedback(false,NeroMessage.EVENT_BUTTON_CLICK);
                showGooglePlayRating(getActivity());
                dismiss();
            }
        });
    }

    /**
     * Opens this app's page in the store, where the user rates it.
     */
    private static void showGooglePlayRating(Activity activity){
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            new RateMeFailureListener().onFailure(e);
        }
    }

    /**
     * Marks done before showing, so even if the user dismisses without choosing, later calls
     * return null.
     */
    public static RateMeDialog shwoRateMeDialog(Activity activity, FragmentManager suppor){
        if(MirrorApplication.getInstance().isRateMeDone()){
            return null;
        }
        MirrorApplication.getInstance().markRateMeDone();
        RateMeDialog rateMeDialog = new RateMeDialog();

        rateMeDialog.show(suppor,FRAGMENT_TAG);
        return rateMeDialog;
    }

    private void viewInit(View view) {
        // Rotation is applied first; it finds dialog_content on its own.
        rotationView(view);
        mLikeIt = view.findViewById(R.id.like_it);
        mJustSoSo = view.findViewById(R.id.just_so_so);

        mTitle= view.findViewById(R.id.rate_me_dialog_title);
        // Replaces [app_name] in the title resource with the app name.
        mTitle.setText(getString(R.string.rate_me_title).replace("[app_name]",getString(R.string.app_name)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        window.setBackgroundDrawableResource(R.color.dialog_background);
        View view = inflater.inflate(R.layout.dialog_rate_me,window.findViewById(android.R.id.content),false);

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
        listenerInit();
    }

    /**
     * Returns at angle 0; otherwise rotates the dialog_content layout by the stored angle.
     */
    protected void rotationView(View view){
        int angle = MirrorApplication.getInstance().getAngle();

        if(angle == 0)
            return;

        ConstraintLayout constraintLayout = view.findViewById(R.id.dialog_content);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)constraintLayout.getLayoutParams();
        constraintLayout.setLayoutParams(layoutParams);

        constraintLayout.setRotation(angle);
    }
}
