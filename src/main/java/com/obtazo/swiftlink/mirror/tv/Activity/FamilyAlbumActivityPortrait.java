package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class FamilyAlbumActivityPortrait extends FamilyAlbumActivity {

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_family_album_portrait);
    }

    @Override
    protected void findViews() {
        // Only step1 is bound; its id must exist in activity_family_album_portrait.
        step1 = this.findViewById(R.id.family_album_step1);
    }
}
