/*
 * Builds the family album screen: onCreate sets the layout, looks up the step card and the device
 * and network views, then focuses the card and fills the views through bind helpers that this
 * class calls but does not define.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

public class FamilyAlbumActivity extends BaseActivity2 {
    protected TextView wifiNameView;

    protected ImageView wifiIconView;
    protected TextView deviceNameView;

    protected ColorfulStrokeCard step1;

    private void initFocus() {
        step1.requestFocus();
        bindNetworkIcon(wifiIconView);
        bindNetworkText(wifiNameView);
        bindDeviceName(deviceNameView);
    }

    protected void setContentLayout() {
        setContentView(R.layout.activity_family_album);
    }

    protected void findViews() {
        step1 = findViewById(R.id.family_album_step1);
        deviceNameView = findViewById(R.id.family_album_device_name);
        wifiNameView = findViewById(R.id.family_album_wifi_name);
        wifiIconView = findViewById(R.id.family_album_activity_wifi_icon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViews, since findViewById searches only the current
        // content view.
        setContentLayout();

        findViews();

        // Runs last because it uses the views that findViews assigned.
        initFocus();
    }
}
