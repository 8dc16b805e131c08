/*
 * Displays a QR code bitmap and an address string for connecting a phone, with loading, code and
 * error states switched by view visibility. Values may arrive before or after the view exists:
 * setQRCode and setIpAndPort store them and update views only while the fragment is added, and
 * onViewCreated applies whatever is stored, showing the loading state when no bitmap is present.
 * isAdding, set in show and cleared in onStop, keeps repeated show calls from adding the fragment
 * twice.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

public class QRCodeDialog extends DialogFragment {

    private ImageView mQRCodeImage;
    private TextView mIpAndPort;
    private ProgressBar mProgressBar;
    private TextView mBannerText;

    private ConstraintLayout mQRCodeImageContainer;
    private ConstraintLayout mQRCodeImageFailedContainer;

    private Bitmap bitmap;
    private String ipAndPort;
    private ColorfulStrokeCard content;

    /**
     * True from show until onStop; isAdding() exposes it so callers can tell a show is already
     * under way.
     */
    private boolean isAdding = false;

    public String getIpAndPort() {
        return ipAndPort;
    }

    public boolean isAdding() {
        return isAdding;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        window.setBackgroundDrawableResource(R.color.dialog_background);
        View view = inflater.inflate(R.layout.dialog_qr_code,window.findViewById(android.R.id.content),false);

        //set dialog width and height
        window.setLayout(-1,-1);

        //使屏幕居中显示
        window.setGravity(Gravity.CENTER);
        //背景淡化
        window.setDimAmount(0.35f);

        return view;
    }

    @Override
    public void onStop() {
        Log.d("TAG", "onStop: isAdding false !");
        // Clearing here lets show add the dialog again after it stops.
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

        content = view.findViewById(R.id.qr_code_dialog_colorful_stroke_card);
        rotationView();

        // A bitmap set before the view existed is applied here; otherwise the progress bar shows
        // until showCodePage is called.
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
            // Replaces the [app_name] placeholder in the string resource with the app name.
            mBannerText.setText(getString(R.string.scan_the_QR_code_on_your_phone_to_connect).replace("[app_name]", getString(R.string.app_name)));
        }

    }

    /**
     * Returns at angle 0 and needs content looked up first; the rotation turns the card about its
     * own center.
     */
    protected void rotationView() {
        int angle = MirrorApplication.getInstance().getAngle();
        if (angle == 0)
            return;

        // pin the card to all four parent edges before rotating it
        ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) content.getLayoutParams();
        constraintParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        content.setLayoutParams(constraintParams);
        content.setRotation(angle);
    }

    /**
     * Can be called before the view exists; the value is kept and shown by onViewCreated.
     */
    public void setIpAndPort(String ipAndPort) {
        this.ipAndPort = ipAndPort;
        if (isAdded())
            mIpAndPort.setText(ipAndPort);
    }

    /**
     * Stores the bitmap and sets it on the image but does not change the loading or code state, so
     * callers pair it with showCodePage.
     */
    public void setQRCode(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (isAdded())
            mQRCodeImage.setImageBitmap(bitmap);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        Log.d("TAG", "show: isAdding true !");
        // A second call while a show is pending or visible returns without adding the fragment
        // again.
        if(isAdding){
            return;
        }
        isAdding = true;
        // showNow commits the transaction immediately rather than posting it, so the fragment is
        // added when this returns.
        super.showNow(manager, tag);

    }

    /**
     * Each of the three page methods does nothing unless the fragment is added; showErrorPage
     * hides the whole code container, while the other two keep it and swap the image and progress
     * bar.
     */
    public void showCodePage() {
        if (isAdded()) {
            mQRCodeImageContainer.setVisibility(View.VISIBLE);
            mQRCodeImage.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mQRCodeImageFailedContainer.setVisibility(View.GONE);
        }
    }

    public void showErrorPage() {
        if (isAdded()) {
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
