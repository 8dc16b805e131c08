/*
 * Offers an app update in a dialog, downloads the package while showing progress or an error, and
 * starts the system installer once the file passes its checks. setNewVersionInfo must be called
 * before the view is created, because onViewCreated and the download paths read the stored update
 * info and its mandatory flag. Pressing OK either starts the download or first asks for the
 * storage permission. Download callbacks switch between the progress and error layouts on the UI
 * thread, and onComplete compares the file's size and SHA-1 with the server values before
 * installing.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.album.http.AppUpdateInfo;
import app.media.DeviceUtils;
import app.util.FileUtils;
import app.util.PermissionUtil;

import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * The fragment is also the FileUtils.DownloadListener for its own download, so every download
 * state change arrives through the callbacks below.
 */
public class DownloadAndUpdateDialog extends DialogFragment implements FileUtils.DownloadListener {

    private AppUpdateInfo mNewVersionInfo;
    private ColorfulStrokeCard mCancel;
    private TextView mCancelText;
    private TextView mReleaseNote;
    private ColorfulStrokeCard mOk;
    LinearLayout mLayoutProgress;
    LinearLayout mLayoutDownloadError;
    private TextView mTextViewPercent;
    ProgressBar mProgressBar = null;
    private Logger mLogger = Logger.getLogger("DownloadAndUpdateDialog");
    /**
     * Copied from the update info in setNewVersionInfo. It decides whether the dialog can be
     * cancelled, the cancel button's label, and whether cancel finishes the Activity.
     */
    boolean mIsMandatory = false;
    boolean mIsDownloading = false;

    /**
     * Must run before the dialog is shown, since the lifecycle methods read both fields; a null
     * argument throws here.
     */
    public void setNewVersionInfo(AppUpdateInfo newVersionInfo) {
        mNewVersionInfo = newVersionInfo;
        mIsMandatory = newVersionInfo.isMandatory();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_cancel:
                    // Any running download is cancelled first, whether the dialog then closes or,
                    // for a mandatory update, the whole Activity finishes.
                    FileUtils.cancelDownload(getContext());
                    if(mIsMandatory) {
                        //强制更新时取消则退出应用
                        getActivity().finish();
                    }else {
                        dismiss();
                    }
                    break;
                case R.id.btn_ok:
                    // The download starts here once the storage permission is held; otherwise the
                    // permission is asked for and onRequestPermissionsResult starts it.
                    if (PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        startDownload();
                    } else {
                        PermissionUtil.requestPermission(getActivity(), DownloadAndUpdateDialog.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.error_no_storage_permission);
                    }
                    break;
            }
        }
    };

    /** Starts the download; the dialog stays and shows its progress, and onComplete installs the file. */
    private void startDownload() {
        // The progress layout is shown and the error layout hidden after the request, so pressing
        // OK again after onFailed switches back to progress.
        mIsDownloading = true;
        mNewVersionInfo.downloadUpdate(getActivity(), DownloadAndUpdateDialog.this);
        mLayoutProgress.setVisibility(View.VISIBLE);
        mLayoutDownloadError.setVisibility(View.GONE);
    }

    private void install(Context context, String path) {
        File apkFile = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The back key and outside taps can close the dialog only for an optional update; a
        // mandatory one ends only through its buttons or the dismiss calls in onComplete.
        getDialog().setCancelable(!mIsMandatory);
        getDialog().setCanceledOnTouchOutside(!mIsMandatory);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel by back key or outside tap also stops the download, just as the cancel button
        // does.
        FileUtils.cancelDownload(getContext());
    }

    @Override
    public void onComplete() {
        try {
            mIsDownloading = false;
            // The file is expected under the URL's file name in the app's external Downloads
            // directory, so this relies on downloadUpdate having saved it there.
            String fileName = FileUtils.getFileNameFromUrl(mNewVersionInfo.getDownloadUrl());
            File downloads = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloads, fileName);
            // Example: a server size of 10485760 bytes and a local file of 10485000 bytes differ,
            // so the dialog closes without installing. A missing file has length 0 and fails the
            // same way unless the server size is 0.
            if(file.length() != mNewVersionInfo.getSize()) {
                //文件大小不一致则不能安装
                mLogger.error("Can't install, File sizes are inconsistent. local: " + file.length() + "; server: " + mNewVersionInfo.getSize() );
                dismiss();
                return;
            }



            String downloadFileSHA1 = DeviceUtils.computeSha1(file);
            // The hex SHA-1 is compared ignoring case, so the server may send the hash in upper or
            // lower case.
            if(!downloadFileSHA1.equalsIgnoreCase(mNewVersionInfo.getHash())) {
                //文件hash不一致则不能安装
                mLogger.error("Can't install, File Hash is inconsistent. local: " + downloadFileSHA1 + "; server: " + mNewVersionInfo.getHash());
                dismiss();
                return;
            }

            if (file.exists()) {
                install(getContext(), file.getAbsolutePath());
            }
            dismiss();
        } catch (Exception ex) {
            // Any exception, such as a null context after the fragment has detached, shows the
            // error layout through onFailed instead of closing the dialog.
            mLogger.error("Install update file failed, ex = " + ex.toString());
            onFailed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The dialog already exists when onCreateView runs, so its window can be styled here. The
        // content view only supplies layout params and is not attached.
        Window window = getDialog().getWindow();
        ViewGroup parent = window.findViewById(android.R.id.content);
        View root = inflater.inflate(R.layout.dialog_new_version, parent, false);

        //设置透明背景
        window.setBackgroundDrawable(new ColorDrawable(0x0000));
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置dialog之外的背景的不透明度
        window.setDimAmount(0.35f);

        return root;
    }

    @Override
    public void onFailed() {
        // View changes are posted through runOnUiThread so this callback works from any thread;
        // they are skipped once the fragment has no Activity.
        mIsDownloading = false;
        if(getActivity() != null) {
            getActivity().runOnUiThread(()-> {
                mLayoutProgress.setVisibility(View.GONE);
                mLayoutDownloadError.setVisibility(View.VISIBLE);
            });
        }
    }

    @Override
    public void onPaused() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(()-> {
                mLayoutProgress.setVisibility(View.VISIBLE);
                mLayoutDownloadError.setVisibility(View.GONE);
                // The paused and pending states reuse the percent text for a status string and
                // leave the bar at its last value.
                mTextViewPercent.setText(R.string.download_paused);
            });
        }
    }

    @Override
    public void onPending() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(()-> {
                mLayoutProgress.setVisibility(View.VISIBLE);
                mLayoutDownloadError.setVisibility(View.GONE);
                mTextViewPercent.setText(R.string.download_pending);
            });
        }

    }

    @Override
    public void onProgress(int progress, long downloadedSize, long totalSize) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(()-> {
                mLayoutProgress.setVisibility(View.VISIBLE);
                // progress is shown as given: 42 sets the bar to 42 and the text to "42%", and the
                // bar's maximum comes from the layout.
                mProgressBar.setProgress(progress);
                mTextViewPercent.setText(progress + "%");
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Empty or mismatched arrays, such as a result with no entries, are ignored and nothing is
        // started.
        if(permissions == null || permissions.length ==0 || grantResults == null || grantResults.length == 0 || permissions.length != grantResults.length) {

            return;
        }

        for(int index = 0; index < permissions.length; index++) {
            // The first granted WRITE_EXTERNAL_STORAGE entry starts the download, whose progress
            // the dialog then shows.
            if(TextUtils.equals("android.permission.WRITE_EXTERNAL_STORAGE", permissions[index])
                    && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
                return;
            }
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView versionName = view.findViewById(R.id.tv_version_number);
        versionName.setText("v" + mNewVersionInfo.getVersion());

        mReleaseNote = view.findViewById(R.id.tv_release_note);
        mReleaseNote.setMovementMethod(ScrollingMovementMethod.getInstance());
        mReleaseNote.setText(mNewVersionInfo.getReleaseNotes());
        //先不显示更新详情
        mReleaseNote.setVisibility(View.GONE);

        mCancel = view.findViewById(R.id.btn_cancel);
        mCancel.setRadius(20);
        mCancelText = view.findViewById(R.id.text_btn_cancel);
        mCancel.setOnClickListener(mOnClickListener);
        // For a mandatory update the cancel button is relabelled as exiting the app, which matches
        // the finish() in the click handler.
        if(mIsMandatory) {
            mCancelText.setText(R.string.btn_exit_app);
        }

        mOk = view.findViewById(R.id.btn_ok);
        mOk.setOnClickListener(mOnClickListener);
        //默认确认按钮获得焦点
        mOk.requestFocus();

        // The progress and error views are bound here, and the download callbacks depend on them;
        // a download starts only from the OK button bound above, so they are set by then.
        mLayoutProgress = view.findViewById(R.id.layoutProgress);
        mTextViewPercent = view.findViewById(R.id.tvPercent);
        mProgressBar = view.findViewById(R.id.progressBarDownload);
        mLayoutDownloadError = view.findViewById(R.id.layoutDownloadError);

    }
}
