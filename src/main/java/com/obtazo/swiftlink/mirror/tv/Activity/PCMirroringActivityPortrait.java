/*
 * Portrait version of the PC mirroring screen. It inflates the portrait layout and binds the three
 * step cards and the step-two website title from it.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class PCMirroringActivityPortrait extends PCMirroringActivity {
    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_pcmirroring_portrait);
    }

    @Override
    protected void bindViews() {
        step1Card= findViewById(R.id.pc_mirror_portrait_step1);
        step2Card=findViewById(R.id.pc_mirror_portrait_step2);
        step3Card=findViewById(R.id.pc_mirror_portrait_step3);
        step2WebsiteTitle = findViewById(R.id.pc_mirror_portrait_step2_website_title);
    }
}
