/*
 * Holds the views of one plain settings row in a RecyclerView list, looked up once by id in the
 * constructor, plus an int tag that callers may set.
 */
package com.obtazo.swiftlink.mirror.tv.ui.SettingItem;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.R;

public class SettingItem extends RecyclerView.ViewHolder {

    TextView title;
    TextView version;
    TextView des;
    /**
     * Not read anywhere in this class; it is set and read by callers.
     */
    int tag;//标记位置


    public SettingItem(View view) {
        super(view);
        title = view.findViewById(R.id.setting_item_title);
        version = view.findViewById(R.id.setting_item_version);
        des = view.findViewById(R.id.setting_item_describe);
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
