/*
 * Portrait version of the home screen. It inflates the portrait main layout and binds its cards,
 * Wi-Fi and device name views, QR code image and container, banner texts and version text into the
 * inherited fields.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class MainActivityPortrait extends MainActivity {

    @Override
    protected void inflateLayout() {
        // bindViews looks up its ids in this layout, so this layout must be the content view
        // before those lookups run.
        setContentView(R.layout.activity_main_portrait);
    }

    @Override
    protected void bindViews() {
        // Every id here uses the main_activity_portrait prefix, and a view missing from the
        // portrait layout leaves its field null.
        mobileCard=findViewById(R.id.main_activity_portrait_mobile);
        pcCard=findViewById(R.id.main_activity_portrait_pc);
        familyCard=findViewById(R.id.main_activity_portrait_family);
        supportCard=findViewById(R.id.main_activity_portrait_support);
        settingCard=findViewById(R.id.main_activity_portrait_setting);
        wifiNameText=findViewById(R.id.main_activity_portrait_wifi_name);
        deviceIconImage=findViewById(R.id.main_activity_portrait_device_icon);
        deviceNameText=findViewById(R.id.main_activity_portrait_device_name);
        qrcodeImage=findViewById(R.id.main_activity_portrait_qrcode);
        bannerIpAndPortText=findViewById(R.id.main_activity_portrait_banner_ip_and_port);
        appVersionText=findViewById(R.id.main_activity_portrait_app_version);
        wifiNameLayout=findViewById(R.id.main_activity_portrait_wifi_name_layout);
        deviceNameLayout=findViewById(R.id.main_activity_portrait_device_name_layout);
        qrcodeContainer=findViewById(R.id.main_activity_portrait_qrcode_container);
        bannerText2 = findViewById(R.id.main_activity_portrait_banner_text_2);

    }
}
