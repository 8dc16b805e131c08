/*
 * Portrait subclass that keeps the album package's show screen behaviour as it is.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import com.obtazo.swiftlink.mirror.tv.album.AlbumShowActivity;

public class AlbumShowActivityPortrait extends AlbumShowActivity {
}
