/*
 * Portrait version of the album screen. It sets the portrait album layout, binds the play card and
 * recycler view from it, and gives the recycler a two-column grid layout manager.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import androidx.recyclerview.widget.GridLayoutManager;

import com.obtazo.swiftlink.mirror.tv.R;

public class AlbumActivityPortrait extends AlbumActivity {
    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_album_portrait);
    }

    @Override
    protected void bindViews() {
        playCard = findViewById(R.id.album_activity_portrait_play);
        recyclerView = findViewById(R.id.album_activity_portrait_recyclerView);
        layoutManager = new GridLayoutManager(AlbumActivityPortrait.this,2);
    }
}
