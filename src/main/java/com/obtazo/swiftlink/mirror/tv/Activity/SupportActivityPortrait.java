/*
 * Portrait support screen that inflates the portrait layout and binds two QR code layouts from it,
 * one for QQ and one for WeChat.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class SupportActivityPortrait extends SupportActivity {
    @Override
    protected void bindViews() {
        qqQrcodeLayout = findViewById(R.id.qq_qrcode_portrait);
        wechatQrcodeLayout =  findViewById(R.id.wechat_qrcode_portrait);
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_support_portrait);
    }
}
