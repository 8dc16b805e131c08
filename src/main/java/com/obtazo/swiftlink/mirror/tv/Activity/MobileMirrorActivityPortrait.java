/*
 * Portrait version of the mobile mirroring screen. It inflates its portrait layout and binds the
 * step-one card and image view from it.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class MobileMirrorActivityPortrait extends MobileMirrorActivity {
    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_mobile_mirror_portrait);
    }

    @Override
    protected void bindViews() {
        step1Card=findViewById(R.id.mobile_mirror_portrait_step1);
        imageView=findViewById(R.id.mobile_mirror_portrait_img);
    }
}
