/*
 * Shows a full-screen, dimmed dialog with a QR code image and an address text, either of which may
 * be supplied before or after the view exists. setQRCode and setIpAndPort always store their value
 * and push it to the views only while the fragment is added. onViewCreated applies whatever was
 * stored earlier, or switches to the loading state when no bitmap is held yet. show and onStop
 * share the isAdding flag so that repeated show calls cannot add the dialog twice. The three
 * show*Page methods switch between the code, loading and failure views by visibility.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.tv.R;

public class QRCodeDialog extends DialogFragment {
    private ImageView mQRCodeImage;
    private ProgressBar mProgressBar;
    private ConstraintLayout mQRCodeImageContainer;
    private ConstraintLayout mQRCodeImageFailedContainer;
    private TextView mBannerText;
    /**
     * Last address passed to setIpAndPort, kept so onViewCreated can display it if it arrived
     * before the view was built.
     */
    private String ipAndPort;
    private TextView mIpAndPort;
    /**
     * Last bitmap passed to setQRCode; when null at view creation, the loading state is shown
     * instead of an empty image.
     */
    private Bitmap bitmap;
    /**
     * Set by show and cleared in onStop, so a second show call made while the dialog is up returns
     * without adding it again.
     */
    private boolean isAdding = false;

    public String getIpAndPort() {
        return ipAndPort;
    }

    public boolean isAdding() {
        return isAdding;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The window belongs to the dialog that will host this view, so these settings make it
        // fill the screen with a 0.35 dim behind it.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background);
        // attachToRoot is false because DialogFragment attaches the returned view itself; the
        // content view only supplies layout parameters.
        View view = inflater.inflate(R.layout.dialog_qr_code, window.findViewById(android.R.id.content), false);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0.35f);
        return view;
    }

    @Override
    public void onStop() {
        Log.d("TAG", "onStop: isAdding false !");
        // Clearing the flag here lets a later show call add the dialog again once it has stopped,
        // for example after a dismiss.
        isAdding = false;
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mQRCodeImage = view.findViewById(R.id.QR_code_image);
        mIpAndPort = view.findViewById(R.id.qr_code_dialog_ip_and_port);
        mProgressBar = view.findViewById(R.id.qr_code_loading);
        mQRCodeImageContainer = view.findViewById(R.id.qr_code_container);
        mQRCodeImageFailedContainer = view.findViewById(R.id.qr_code_failed_container);
        // 现在显示该对话框或者等待二维码生成的时机
        if (bitmap != null) {
            mQRCodeImage.setImageBitmap(bitmap);
        } else {
            showLoadingPage();
        }
        if (ipAndPort != null) {
            mIpAndPort.setText(ipAndPort);
        }
        mBannerText = view.findViewById(R.id.qr_code_dialog_text2);
        if (mBannerText != null) {
            // The placeholder "[app_name]" in the banner string is replaced with the app's name;
            // findViewById returns null when the layout lacks that id, so the text is set only
            // when the view exists.
            mBannerText.setText(getString(R.string.scan_the_QR_code_on_your_phone_to_connect).replace("[app_name]", getString(R.string.app_name)));
        }
    }

    public void setIpAndPort(String ipAndPort) {
        this.ipAndPort = ipAndPort;
        if (isAdded()) {
            mIpAndPort.setText(ipAndPort);
        }
    }

    public void setQRCode(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (isAdded()) {
            mQRCodeImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        Log.d("TAG", "show: isAdding true !");
        if (isAdding) {
            return;
        }
        isAdding = true;
        // showNow commits the fragment transaction at once instead of scheduling it, so isAdded
        // reflects the new dialog before show returns.
        super.showNow(manager, tag);
    }

    public void showCodePage() {
        if (isAdded()) {
            mQRCodeImageContainer.setVisibility(View.VISIBLE);
            mQRCodeImage.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the progress bar's space in the layout, so switching between loading
            // and code does not shift the other views.
            mProgressBar.setVisibility(View.INVISIBLE);
            mQRCodeImageFailedContainer.setVisibility(View.GONE);
        }
    }

    public void showErrorPage() {
        if (isAdded()) {
            // Only the two containers are switched here; the image and progress bar keep their
            // visibility until showCodePage or showLoadingPage sets them again.
            mQRCodeImageContainer.setVisibility(View.GONE);
            mQRCodeImageFailedContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showLoadingPage() {
        if (isAdded()) {
            mQRCodeImageContainer.setVisibility(View.VISIBLE);
            mQRCodeImage.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mQRCodeImageFailedContainer.setVisibility(View.GONE);
        }
    }
}
