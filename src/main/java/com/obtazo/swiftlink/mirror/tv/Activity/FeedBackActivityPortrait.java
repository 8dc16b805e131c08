package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class FeedBackActivityPortrait extends FeedBackActivity {
    @Override
    protected void inflateLayout() {
        super.inflateLayout();
        // Replaces whatever content view super.inflateLayout set, so bindViews resolves ids
        // against the portrait layout only.
        setContentView(R.layout.activity_feed_back_portrait);
    }

    @Override
    protected void bindViews() {
        // Items 1 to 12 map one-to-one onto portrait ids; a missing id leaves that field null.
        item1=findViewById(R.id.feedback_portrait_item1);
        item2=findViewById(R.id.feedback_portrait_item2);
        item3=findViewById(R.id.feedback_portrait_item3);
        item4=findViewById(R.id.feedback_portrait_item4);
        item5=findViewById(R.id.feedback_portrait_item5);
        item6=findViewById(R.id.feedback_portrait_item6);
        item7=findViewById(R.id.feedback_portrait_item7);
        item8=findViewById(R.id.feedback_portrait_item8);
        item9=findViewById(R.id.feedback_portrait_item9);
        item10=findViewById(R.id.feedback_portrait_item10);
        item11=findViewById(R.id.feedback_portrait_item11);
        item12=findViewById(R.id.feedback_portrait_item12);
    }
}
