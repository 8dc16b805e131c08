/*
 * Portrait version of the feedback screen. It supplies the portrait layout id and binds the twelve
 * feedback item views from that layout into the inherited fields.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.os.Bundle;

import com.obtazo.swiftlink.mirror.tv.R;

public class FeedBackActivityPortrait extends FeedBackActivity {
    @Override
    protected int getContentLayoutId() {
        // Replaces whatever layout super.getContentLayoutId picks, so initData resolves ids
        // against the portrait layout only.
        return R.layout.activity_feed_back_portrait;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // findViewById returns null for an id that is not in activity_feed_back_portrait, so all
        // twelve ids must exist there for the inherited item fields to be usable.
        feedbackItem1=findViewById(R.id.feedback_item1);
        feedbackItem2=findViewById(R.id.feedback_item2);
        feedbackItem3=findViewById(R.id.feedback_item3);
        feedbackItem4=findViewById(R.id.feedback_item4);
        feedbackItem5=findViewById(R.id.feedback_item5);
        feedbackItem6=findViewById(R.id.feedback_item6);
        feedbackItem7=findViewById(R.id.feedback_item7);
        feedbackItem8=findViewById(R.id.feedback_item8);
        feedbackItem9=findViewById(R.id.feedback_item9);
        feedbackItem10=findViewById(R.id.feedback_item10);
        feedbackItem11=findViewById(R.id.feedback_item11);
        feedbackItem12=findViewById(R.id.feedback_item12);
    }
}
