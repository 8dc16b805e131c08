/*
 * Portrait settings screen that supplies the portrait layout id and binds the settings recycler
 * view from that layout.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class SettingActivityPortrait extends SettingActivity {
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_setting_portrait;
    }

    @Override
    protected void bindViews() {
        settingRecycler=findViewById(R.id.setting_activity_RecyclerView);
    }
}
