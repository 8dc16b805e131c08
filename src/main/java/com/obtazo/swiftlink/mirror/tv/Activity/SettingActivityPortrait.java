package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class SettingActivityPortrait extends SettingActivity {
    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_setting_portrait);
    }

    @Override
    protected void bindViews() {
        // Only the list is bound; its id must exist in activity_setting_portrait.
        recyclerView=findViewById(R.id.setting_portrait_activity_RecyclerView);
    }
}
