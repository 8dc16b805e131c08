package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.R;

public class FamilyAlbumActivityPortrait extends FamilyAlbumActivity {

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_family_album_portrait);
    }

    @Override
    protected void bindViews() {
        // Only step1Card is bound; its id must exist in activity_family_album_portrait.
        step1Card = this.findViewById(R.id.family_album_portrait_step1);
    }
}
