package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class NameChangeActivityPortrait extends NameChangeActivity {

    /**
     * Needs the layout from inflateLayout already set, whatever the methods' order in this file.
     */
    @Override
    protected void bindViews() {
        // Cards and texts pair by number: itemNCard and itemNText must share the same N.
        item1Card=findViewById(R.id.portrait_name_item_1);
        item2Card=findViewById(R.id.portrait_name_item_2);
        item3Card=findViewById(R.id.portrait_name_item_3);
        item4Card=findViewById(R.id.portrait_name_item_4);
        item5Card=findViewById(R.id.portrait_name_item_5);
        item1Text=findViewById(R.id.portrait_name_item_1_text);
        item2Text=findViewById(R.id.portrait_name_item_2_text);
        item3Text=findViewById(R.id.portrait_name_item_3_text);
        item4Text=findViewById(R.id.portrait_name_item_4_text);
        item5Text=findViewById(R.id.portrait_name_item_5_text);

        // Action cards, bound separately from the five name items.
        refreshCard=findViewById(R.id.portrait_name_item_refresh);
        customizationCard=findViewById(R.id.portrait_name_item_customization);
        restoreCard=findViewById(R.id.portrait_name_item_restore);
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_name_change_portrait);
    }
}
