package com.obtazo.swiftlink.mirror.tv.util;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.FileHolder;

import com.bumptech.glide.c_2;
import com.bumptech.glide.j_2;

public class MyAppGlideModule extends b4.a_2 {
    @Override
    public void a(Context context, c_2 builder, j_2 register) {
        // Registers FileBitmapLoader's factory for FileHolder inputs producing Bitmap outputs.
        register.b(FileHolder.class, Bitmap.class, new FileBitmapLoader.Factory());
    }
}
