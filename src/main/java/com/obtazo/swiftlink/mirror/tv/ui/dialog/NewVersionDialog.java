/*
 * Shows the version number and release notes of an available update and offers install or cancel.
 * setNewVersionInfo must be called before the dialog is shown, because view setup, activity
 * creation and both buttons dereference that info. A mandatory update makes the dialog
 * uncancellable and turns cancel into finishing the host activity. Install opens the store page
 * for this app's own package. Once the activity is created, the version is recorded on the
 * application object as already reminded.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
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
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import java.util.List;

import app.analytics.AnalyticsFacade;
import app.album.http.AppUpdateInfo;

public class NewVersionDialog extends DialogFragment {


    private ColorfulStrokeCard mCancel;
    private ColorfulStrokeCard mOk;
    private AppUpdateInfo mNewVersionInfo;

    /**
     * Shared by both buttons. For a mandatory update, cancel finishes the host activity and
     * returns without dismissing; an optional update falls through to dismiss. If install finds no
     * activity to open the market URI, the exception is printed and the dialog still dismisses.
     * Unmatched ids return with no dismiss.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    AnalyticsFacade.logEvent("Upgrade_Cancel");
                    if (mNewVersionInfo.isMandatory()) {
                        Activity activity = getActivity();
                        activity.finish();
                        return;
                    }
                    break;
                case R.id.btn_ok:
                    AnalyticsFacade.logEvent("Upgrade_Install");
                    Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    return;
            }
            dismiss();
        }
    };
    public static boolean isDownloading = true;

    /**
     * Scans every installed package for either of two store package names, stops at the first
     * match, and returns false if neither is found.
     */
    private boolean isGooglePlayInstalled() {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        List<PackageInfo> packageList = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for (PackageInfo packageInfo : packageList) {
            if (packageInfo.packageName.equals("com.google.market")
                    || packageInfo.packageName.equals("com.android.vending")) {
                app_installed = true;
                break;
            }
        }
        return app_installed;
    }


    public void setNewVersionInfo(AppUpdateInfo info) {
        this.mNewVersionInfo = info;
    }

    private TextView mCancelText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        ViewGroup rootView = window.findViewById(Window.ID_ANDROID_CONTENT);
        View view = inflater.inflate(R.layout.dialog_new_version, rootView, false);

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        return view;
    }


    /**
     * Rotates the content by the stored angle in degrees; an angle of 0 leaves it unchanged. The
     * cast requires the content's parent to supply FrameLayout params.
     */
    private void rotationView(View rootView) {
        int currentRotation = MirrorApplication.getInstance().getAngle();
        if (currentRotation == 0) {
            return;
        }
        LinearLayout dialogContent = rootView.findViewById(R.id.dialog_content);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialogContent.getLayoutParams();
        dialogContent.setLayoutParams(layoutParams);
        dialogContent.setRotation(currentRotation);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rotationView(view);
        ((TextView) view.findViewById(R.id.tv_version_number)).setText("v" + mNewVersionInfo.getVersion());
        TextView textView = view.findViewById(R.id.tv_release_note);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setText(mNewVersionInfo.getReleaseNotes());
        mCancel = view.findViewById(R.id.btn_cancel);
        mCancel.setRadius(20);
        mCancelText = view.findViewById(R.id.text_btn_cancel);
        mCancel.setOnClickListener(mOnClickListener);
        // For a mandatory update the cancel label reads as exiting the app, matching what the
        // click handler does.
        if (mNewVersionInfo.isMandatory()) {
            mCancelText.setText(R.string.btn_exit_app);
        }
        mOk = view.findViewById(R.id.btn_ok);
        mOk.setOnClickListener(mOnClickListener);
        // The install button is focused first, so confirming straight away chooses install.
        mOk.requestFocus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores empty or mismatched arrays and acts only when write-external-storage appears as
        // granted: a mandatory update finishes the activity, an optional one dismisses. Denial or
        // other permissions leave the dialog open.
        if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0)
            return;
        if (permissions.length != grantResults.length) return;
        for (int i = 0; i < permissions.length; i++) {
            if (TextUtils.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (mNewVersionInfo.isMandatory()) {
                    Activity activity = getActivity();
                    activity.finish();
                } else {
                    dismiss();
                }
                return;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back and touches outside close only an optional update's dialog.
        getDialog().setCancelable(!mNewVersionInfo.isMandatory());
        getDialog().setCanceledOnTouchOutside(!mNewVersionInfo.isMandatory());
        MirrorApplication.getInstance().setRemindedVersion(mNewVersionInfo.getVersion());
    }
}
