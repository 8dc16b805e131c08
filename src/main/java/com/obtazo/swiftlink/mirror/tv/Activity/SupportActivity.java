/*
 * Support screen that picks a layout by orientation and shows device and network details in the
 * header only when isPortrait() is true. It hides the QR-code block for non-Chinese locales and
 * closes on the back button. initData binds the views first, since every later step in it uses
 * them.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

/**
 * <p>支持</p>
 */

public class SupportActivity extends BaseActivity2 {

    protected TextView wifiNameText;
    protected TextView deviceNameText;
    protected ImageView wifiIconView;
    protected ConstraintLayout wechatQrLayout;


    @Override
    protected int getContentLayoutId() {
        if (MirrorApplication.getInstance().isPortrait()) {
            return R.layout.activity_support;
        }else {
            return R.layout.activity_support_portrait;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        bindViews();
        // The header views are filled only in this branch; in the other layout they are left as
        // the layout defines them, although bindViews looks them up in both.
        if (MirrorApplication.getInstance().isPortrait()) {
            bindDeviceName(deviceNameText);
            bindNetworkIcon(wifiIconView);
            bindNetworkText(wifiNameText);
        }

        if (!MirrorApplication.getInstance().isChineseLocale()) {
            // INVISIBLE rather than GONE, so the block still keeps its space in the layout.
            wechatQrLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    protected void bindViews() {
        wifiNameText = findViewById(R.id.support_wifi_name);
        deviceNameText = findViewById(R.id.support_device_name);
        wifiIconView = findViewById(R.id.support_activity_wifi_icon);
        wechatQrLayout = findViewById(R.id.wechat_qrcode);
        // The back listener is attached during binding, so it is active as soon as initData has
        // run.
        findViewById(R.id.support_back).setOnClickListener(SupportActivity.this::onBackClick);
    }


}
