/*
 * An update prompt that shows the version number and release notes from an h_2 object. That object
 * must be supplied through setNewVersionInfo before the fragment is created. The value of d()
 * switches the dialog between optional and forced. When forced, the dialog cannot be cancelled,
 * the cancel label reads exit, and cancel finishes the host activity. OK installs an APK from the
 * Downloads directory, but only when r_2.c approves and no background download is flagged. A
 * granted WRITE_EXTERNAL_STORAGE result calls g() again, then closes the dialog the same way
 * cancel does.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.c_2;

import b4.h_2;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import j4.j_2;
import j4.r_2;
import j4.u_2;

import o3.f_2;

import java.io.File;
import java.util.List;

public class NewVersionDialog extends c_2 {
    // 用于判断App是否在后台进行下载(下载中不进行安装操作)
    public static boolean isDownloading = true;
    private ColorfulStrokeCard mOk;
    private ColorfulStrokeCard mCancel;
    private TextView mCancelText;

    /**
     * Read in onActivityCreated, onViewCreated and the click handler. Those calls dereference it,
     * so it must be set before the dialog is shown.
     */
    private h_2 mNewVersionInfo;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    f_2.b("Upgrade_Install");

                    // When r_2.c returns false, the OK click does nothing further here.
                    if (r_2.c(getActivity(), NewVersionDialog.this)) {
                        if (isDownloading) {
                            u_2.d().g(R.string.toast_background_update);
                        } else {
                            try {
                                // The file name comes from j_2.e applied to a(). If that returned
                                // "x.apk", the path would be <external root>/Download/x.apk.
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                        + Environment.DIRECTORY_DOWNLOADS + "/" + j_2.e(mNewVersionInfo.a());
                                install(getContext(), path);
                            } catch (Exception e) {
                                Log.e("install update file :", e.toString());
                            }
                        }
                    }

                    break;

                case R.id.btn_cancel:
                    f_2.b("Upgrade_Cancel");

                    // On a forced update the host activity is finished rather than only closing
                    // the dialog.
                    if (mNewVersionInfo.d()) {
                        getActivity().finish();
                    } else {
                        dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 强制升级时不允许点击外部关闭界面
        getDialog().setCancelable(!mNewVersionInfo.d());
        // 点击空白处退出对话框
        getDialog().setCanceledOnTouchOutside(!mNewVersionInfo.d());

        // Passes the version string from c() to the application. This runs on every
        // onActivityCreated, including after recreation.
        MirrorApplication.i().V(mNewVersionInfo.c());

        mNewVersionInfo.g(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        View view = inflater.inflate(R.layout.dialog_new_version,
                (ViewGroup) window.findViewById(android.R.id.content), false);

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 灰化值可以修改，0为透明。0.5是视频看起来明亮一半
        window.setDimAmount(0.35f);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty, null or mismatched arrays end the callback with the dialog untouched.
        if ((permissions == null) || (permissions.length == 0) || (grantResults == null)
                || (grantResults.length == 0)) {
            return;
        }

        if (permissions.length != grantResults.length) {
            return;
        }

        // The first granted WRITE_EXTERNAL_STORAGE entry triggers g() and closes the dialog. If it
        // is denied or absent, the loop ends and the dialog stays open.
        for (int i = 0; i < permissions.length; i++) {
            if (TextUtils.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[i])) {
                if (PackageManager.PERMISSION_GRANTED == grantResults[i]) {
                    mNewVersionInfo.g(getActivity());

                    if (mNewVersionInfo.d()) {
                        getActivity().finish();
                    } else {
                        dismiss();
                    }

                    return;
                }
            }
        }

        return;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView mVerisonNumberText = view.findViewById(R.id.tv_version_number);
        mVerisonNumberText.setText("v" + mNewVersionInfo.c());

        TextView mReleaseNoteText = view.findViewById(R.id.tv_release_note);
        mReleaseNoteText.setMovementMethod(ScrollingMovementMethod.getInstance());
        mReleaseNoteText.setText(mNewVersionInfo.b());

        mCancel = view.findViewById(R.id.btn_cancel);
        mCancel.setRadius(20);

        mCancelText = view.findViewById(R.id.text_btn_cancel);
        mCancel.setOnClickListener(mOnClickListener);

        // On a forced update only the cancel label changes, and OK keeps its role.
        if (mNewVersionInfo.d()) {
            mCancelText.setText(R.string.btn_exit_app);
        }

        mOk = view.findViewById(R.id.btn_ok);
        mOk.setOnClickListener(mOnClickListener);

        mOk.requestFocus();
    }

    /**
     * fileName is a full path. FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity
     * context.
     */
    private void install(Context c, String fileName) {
        final File file = new File(fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUri = FileProvider.e(c, c.getPackageName() + ".fileProvider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }

        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");

        c.startActivity(intent);
    }

    /**
     * Lists all installed packages and returns true on the first match with either store package
     * name, or false after a full scan.
     */
    private boolean isGooglePlayInstalled() {
        List<PackageInfo> packs = getContext().getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if ((p.packageName.equals("com.google.market") || p.packageName.equals("com.android.vending"))) {
                return true;
            }
        }
        return false;
    }

    public void setNewVersionInfo(h_2 newVersionInfo) {
        mNewVersionInfo = newVersionInfo;
    }
}
