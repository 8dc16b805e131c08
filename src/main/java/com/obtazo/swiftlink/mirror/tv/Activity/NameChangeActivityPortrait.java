package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class NameChangeActivityPortrait extends NameChangeActivity {

    /**
     * Needs the layout from getContentLayoutId already set, whatever the methods' order in this file.
     */
    @Override
    protected void initViews5() {
        // Cards and texts pair by number: nameCardN and nameTextN must share the same N.
        nameCard1=findViewById(R.id.name_item_1);
        nameCard2=findViewById(R.id.name_item_2);
        nameCard3=findViewById(R.id.name_item_3);
        nameCard4=findViewById(R.id.name_item_4);
        nameCard5=findViewById(R.id.name_item_5);
        nameText1=findViewById(R.id.name_item_1_text);
        nameText2=findViewById(R.id.name_item_2_text);
        nameText3=findViewById(R.id.name_item_3_text);
        nameText4=findViewById(R.id.name_item_4_text);
        nameText5=findViewById(R.id.name_item_5_text);

        // Action cards, bound separately from the five name items.
        refreshCard=findViewById(R.id.name_item_refresh);
        customizeCard=findViewById(R.id.name_item_customization);
        restoreCard=findViewById(R.id.name_item_restore);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_name_change_portrait;
    }
}
