/*
 * Holds the views of a settings row that carries a Switch. The title, description and switch are
 * looked up once by id, so binding code can reuse them without searching again; an id missing from
 * the layout yields null.
 */
package com.obtazo.swiftlink.mirror.tv.ui.SettingItem;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.R;

public class SettingItemSwitch extends RecyclerView.ViewHolder {

    TextView title;
    TextView des;
    Switch openSwitch;

    public SettingItemSwitch(View view) {
        super(view);
        title = view.findViewById(R.id.setting_item_title);
        openSwitch = view.findViewById(R.id.performance_mode_switch);
        des = view.findViewById(R.id.setting_item_describe);
    }
}
