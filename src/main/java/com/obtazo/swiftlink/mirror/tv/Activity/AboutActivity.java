/*
 * Shows an about screen: a vertical list of five setting entries built from string resources and
 * handed to a SettingAdapter, plus a header with the device name, network icon and network name
 * filled in by the base-class bind helpers. onCreate builds the list, attaches the adapter and
 * layout manager, then posts a focus request so the first row gets focus once it exists. The back
 * view closes the screen.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.SettingItem.SettingAdapter;
import com.obtazo.swiftlink.mirror.tv.ui.SettingItem.SettingInfo;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AboutActivity extends BaseActivity2
{
    private Logger logger = Logger.getLogger("AboutActivity");
    protected RecyclerView recyclerView;
    protected ImageView wifiIconView;
    protected TextView wifiNameView;
    protected TextView deviceNameView;
    private SettingAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Gives the first visible row focus for remote-style navigation. When the list has no children
     * yet, getChildAt(0) returns null, and the resulting exception is caught and logged instead of
     * crashing the screen.
     */
    private void requestFirstItemFocus()
    {
        try
        {
            recyclerView.getChildAt(0).requestFocus();
        } catch (Exception e)
        {
            logger.info("RecyclerView item request focus error , e:" + e.toString());
        }
    }

    @Override
    protected int getContentLayoutId()
    {
        // Chooses between the two layouts by the application-wide orientation flag. Both layouts
        // must contain every view id looked up in onCreate and initViews.
        if (MirrorApplication.getInstance().isPortrait())
        {
            return R.layout.activity_about;
        }
        return R.layout.activity_about_portrait;
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.about_activity_RecyclerView);
        wifiNameView = findViewById(R.id.about_wifi_name);
        deviceNameView = findViewById(R.id.about_device_name);
        wifiIconView = findViewById(R.id.about_activity_wifi_icon);
        // Only the developer-mode entry also carries a description string.
        ArrayList<SettingInfo> list = new ArrayList<>();
        list.add(new SettingInfo(getResources().getString(R.string.check_for_update), SettingInfo.SETTING_TYPE_UPDATE));
        list.add(new SettingInfo(getResources().getString(R.string.service_terms), SettingInfo.SETTING_TYPE_SERVICE_TERMS));
        list.add(new SettingInfo(getResources().getString(R.string.privacy_politics), SettingInfo.SETTING_TYPE_PRIVACY_POLICY));
        list.add(new SettingInfo(getResources().getString(R.string.support), SettingInfo.SETTING_TYPE_SUPPORT));
        list.add(new SettingInfo(getResources().getString(R.string.developer_mode), getResources().getString(R.string.developer_mode_des), SettingInfo.SETTING_TYPE_DEVELOPER_MODE));
        // The order of entries here is the row order on screen, and the first entry is the one
        // that receives initial focus.
        adapter = new SettingAdapter(this, list);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Posted rather than called directly, so the focus request waits until the list has been
        // attached and laid out and has a first child to focus.
        recyclerView.post(() -> requestFirstItemFocus());
        bindDeviceName(deviceNameView);
        bindNetworkIcon(wifiIconView);
        bindNetworkText(wifiNameView);
    }

}
