/*
 * Shows a TV guide page for one of three connection modes, chosen by the integer "page_type"
 * intent extra: 1 for phone mirroring, 2 for remote control, 3 for casting. onCreate and
 * onNewIntent both run loadPageConfig to fill the title, step texts, tutorial video and cover
 * image, then refreshContent pushes them into the views along with the network and device name
 * helpers of the base class. When the window gains focus in modes 1 and 2, the connection info
 * from MirrorManager is drawn as a QR code, and refreshNetworkStatus appends the address to step
 * two. A global focus listener stops D-pad focus from being lost.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import base.BaseVideoActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.CommonUtils;
import app.util.SpanUtil;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import org.apache.log4j.Logger;

public class MobileMirrorActivity extends BaseVideoActivity {
    private Logger logger = Logger.getLogger("MobileMirrorActivity");

    protected ImageView qrCodeView;

    protected TextView deviceNameView;

    protected ImageView wifiIconView;
    protected TextView wifiNameView;
    private TextView titleView;
    private TextView step1TitleView;
    private TextView step2TitleView;
    private TextView step3TitleView;
    private ConstraintLayout videoCardLayout;
    private ScrollView stepScrollView;

    private String titleText;
    private String step1Text;
    private String step2Text;
    private String step3Text;

    /**
     * Last view that held focus, recorded by the global focus listener so focus can be restored
     * when it drops to nothing.
     */
    private View lastFocusedView;

    private Uri videoUri;
    private int coverImageRes;

    /**
     * Constant page types; being final constants they can serve as case labels in
     * refreshNetworkStatus.
     */
    private final int phoneType = 1;
    private final int remoteType = 2;
    private int pageType = phoneType;


    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews3 must run before loadPageConfig, which sets the visibility of qrCodeView found
        // here. Its bindTextViews call runs before any text is loaded, so refreshContent binds the
        // texts again afterwards.
        initViews3();
        loadPageConfig(); // Loads data based on page_type

        // ---- REFRESH ALL DYNAMIC CONTENT
        refreshContent();

        View rootView = getWindow().getDecorView().getRootView();
        rootView.getViewTreeObserver().addOnGlobalFocusChangeListener(
                new ViewTreeObserver.OnGlobalFocusChangeListener() {
                    @Override
                    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                        // A null newFocus means no view holds focus. If none was recorded yet,
                        // lastFocusedView is null, the call throws, and the catch moves focus to
                        // the back button instead.
                        if (newFocus == null) {
                            try {
                                lastFocusedView.requestFocus();
                            } catch (Exception e) {
                                findViewById(R.id.mobile_mirror_back).requestFocus();
                            }
                        } else {
                            lastFocusedView = newFocus;
                        }
                    }
                });
    }

    /**
     * On destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Initializing views.
     */
    protected void initViews3() {
        // ---- MIRROR LAYOUT VIEWS ----
        stepScrollView = findViewById(R.id.mobile_mirror_step1);
        deviceNameView = findViewById(R.id.mobile_mirror_device_name);
        wifiNameView = findViewById(R.id.mobile_mirror_wifi_name);
        qrCodeView = findViewById(R.id.img_qrcode_step1_mirror_mobile);
        wifiIconView = findViewById(R.id.mobile_mirror_activity_wifi_icon);
        videoCardLayout = findViewById(R.id.mobile_mirror_video_card);

        bindTextViews();
        // Keeps D-pad focus off the scroll area; onKeyDown scrolls it instead.
        stepScrollView.setFocusable(false);
    }


    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.mobile_mirror_back).setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected ConstraintLayout getVideoContainer() {
        return videoCardLayout;
    }

    @Override
    protected int getCoverImageRes() {
        return coverImageRes;
    }

    @Override
    protected Uri getVideoUri() {
        return videoUri;
    }

    @Override
    protected int getContentLayoutId() {
        // The layout follows the isPortrait flag: true gives activity_mobile_mirror, false gives
        // activity_mobile_mirror_portrait.
        if (MirrorApplication.getInstance().isPortrait()) {
            return R.layout.activity_mobile_mirror;
        } else {
            return R.layout.activity_mobile_mirror_portrait;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Jumps the steps to the bottom or top, then still passes the key to super so normal focus
        // movement also happens.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN -> {
                stepScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
            case KeyEvent.KEYCODE_DPAD_UP -> {
                stepScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in loadPageConfig would keep returning the first intent and
        // the old page_type.
        setIntent(intent);
        // Update page type and content when intent changes
        loadPageConfig();
        refreshContent();
    }

    /**
     * On resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The tutorial video is only scheduled when the isPortrait flag is true.
        if (MirrorApplication.getInstance().isPortrait()) {
            scheduleVideo();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only mirroring and remote pages show a QR code, and it is refreshed each time the window
        // regains focus.
        if (hasFocus && (pageType == phoneType || pageType == remoteType)) {
            updateQrCode();
        }
    }

    private void updateQrCode() {
        final ConnectionInfo connectionInfo = MirrorManager.getInstance().getConnectionInfo();
        if (null != connectionInfo && connectionInfo.isValid()) {
            String ip = connectionInfo.getIp();
            // Addresses starting with 169.254 are IPv4 link-local, so no QR code is drawn for them
            // and any earlier image stays.
            if (!ip.startsWith("169.254")) {
                showQrCode(connectionInfo.getQRCodeDownloadString());
            }
        }
    }

    private void showQrCode(final String text) {
        if (qrCodeView == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Converts 200 dp to pixels for a square bitmap; at density 1.5 this gives 300 by
                // 300 pixels.
                int sizePx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        200,
                        getResources().getDisplayMetrics()
                );

                Bitmap bmp = CommonUtils.createQrCodeBitmap(text, sizePx, sizePx);
                qrCodeView.setImageBitmap(bmp);
            }
        });
    }

    /**
     * Builds the intent callers use to open this page; the pageType given here is what
     * loadPageConfig later reads.
     */
    public static Intent createIntent(Context context, int pageType) {
        Intent intent = new Intent(context, MobileMirrorActivity.class);
        intent.putExtra("page_type", pageType);
        return intent;
    }

    private void loadPageConfig() {
        // A missing extra falls back to phoneType.
        int pageType = getIntent().getIntExtra("page_type", phoneType);
        this.pageType = pageType;

        // The literals 1 and 2 match phoneType and remoteType.
        if (pageType == 1 || pageType == 2) {
            qrCodeView.setVisibility(View.VISIBLE);
        } else {
            qrCodeView.setVisibility(View.GONE);
        }

        // Values other than 1 to 3 match no case and leave texts, video and cover from the
        // previous load, or null and 0 on first load.
        switch (pageType) {
            case 1: { // Mobile Mirroring
                titleText = getString(R.string.mobile_mirroring);
                // Each step is its label, a space, then the content with [PRODUCT_NAME] replaced
                // by the app name.
                step1Text = getString(R.string.step_1) + " " + getString(R.string.mobile_mirroring_step1_content).replace("[PRODUCT_NAME]", getString(R.string.app_name));
                step2Text = getString(R.string.step_2) + " " + getString(R.string.mobile_mirroring_step2_content).replace("[PRODUCT_NAME]", getString(R.string.app_name));
                step3Text = getString(R.string.step_3) + " " + getString(R.string.mobile_mirroring_step3_content).replace("[PRODUCT_NAME]", getString(R.string.app_name));

                // android.resource URIs address a raw resource by package name and numeric id.
                videoUri = Uri.parse("android.resource://" + MirrorApplication.getInstance().getPackageName() + "/" + R.raw.mobile_mirror_video);
                coverImageRes = R.mipmap.phone_mirroring;

                break;
            }
            case 2: { // Remote Controller
                titleText = getString(R.string.remote_controller);
                step1Text = getString(R.string.step_1) + " " + getString(R.string.mobile_mirroring_step1_content).replace("[PRODUCT_NAME]", getString(R.string.app_name));
                step2Text = getString(R.string.step_2) + " " + getString(R.string.mobile_mirroring_step2_content).replace("[PRODUCT_NAME]", getString(R.string.app_name));
                step3Text = getString(R.string.step_3) + " " + getString(R.string.remote_des_3).replace("[PRODUCT_NAME]", getString(R.string.app_name));

                videoUri = Uri.parse("android.resource://" + MirrorApplication.getInstance().getPackageName() + "/" + R.raw.remote_video);
                coverImageRes = R.mipmap.remote_img;

                break;
            }
            case 3: { // Cast
                titleText = getString(R.string.casting);
                // Step one reuses the mobile step-two string unchanged, and step two gets no
                // placeholder replacement; only step three does.
                step1Text = getString(R.string.step_1) + " " + getString(R.string.mobile_mirroring_step2_content);
                step2Text = getString(R.string.step_2) + " " + getString(R.string.cast_des_2);
                step3Text = getString(R.string.step_3) + " " + getString(R.string.cast_des_3).replace("[PRODUCT_NAME]", getString(R.string.app_name));

                videoUri = Uri.parse("android.resource://" + MirrorApplication.getInstance().getPackageName() + "/" + R.raw.dlna_video);
                coverImageRes = R.mipmap.dlna_img;

                break;
            }
        }
    }

    /**
     * Sets the step and title texts from the fields; called once before loadPageConfig and again
     * through refreshContent.
     */
    private void bindTextViews() {
        step1TitleView = findViewById(R.id.mobile_mirror_step1_title);
        step2TitleView = findViewById(R.id.mobile_mirror_step2_title);
        step3TitleView = findViewById(R.id.mobile_mirror_step3_title);

        titleView = findViewById(R.id.mobile_mirror_title);

        step1TitleView.setText(step1Text);
        step2TitleView.setText(step2Text);
        step3TitleView.setText(step3Text);

        titleView.setText(titleText);
    }

    @Override
    protected void refreshNetworkStatus() {
        super.refreshNetworkStatus();
        final ConnectionInfo connectionInfo = MirrorManager.getInstance().getConnectionInfo();
        // Skipped until bindTextViews has found step2TitleView, and when the connection is
        // missing, invalid or link-local.
        if (null != connectionInfo && connectionInfo.isValid() && step2TitleView != null) {
            String ip = connectionInfo.getIp();
            if (!ip.startsWith("169.254")) {
                String step2String;
                switch (pageType) {
                    case phoneType: {
                        step2String = getString(R.string.step_2) + " " + getString(R.string.mobile_mirroring_step2_content) + "\n" +
                                getResources().getString(R.string.ip_and_port)
                                        .replace("[_IP_]", "{" + connectionInfo.getIp() + "}")
                                        .replace("[_PORT_]", "{" + connectionInfo.getPort() + "}");
                        SpanUtil.applyColorSpans(step2TitleView, step2String, getColor(R.color.color_DABDFF));


                        break;
                    }
                    case remoteType: {
                        // The remote page shows only the IP, via the [DEVICE_IP] placeholder; the
                        // casting page has no case and keeps its step two text.
                        step2String = getString(R.string.step_2) + " " + getString(R.string.mobile_mirroring_step2_content) + "\n" +
                                getResources().getString(R.string.ip)
                                        .replace("[DEVICE_IP]", "{" + connectionInfo.getIp() + "}");
                        SpanUtil.applyColorSpans(step2TitleView, step2String, getColor(R.color.color_DABDFF));
                        break;
                    }
                }
            }
        }


    }

    /**
     * Refresh all dynamic content from the model.
     */
    private void refreshContent() {
        // Rebinds the texts loaded by loadPageConfig, then refreshes the network icon, network
        // name and device name through the base class helpers.
        bindTextViews();
        bindNetworkIcon(wifiIconView);
        bindNetworkText(wifiNameView);
        bindDeviceName(deviceNameView);
    }
}
