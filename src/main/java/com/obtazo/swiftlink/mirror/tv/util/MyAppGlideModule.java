/*
 * Registers FileBitmapLoader with Glide so that a FileHolder can be passed as a load model and
 * turned into a Bitmap. The @GlideModule annotation lets Glide's annotation processor find this
 * module.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.FileHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;

@GlideModule
public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide builder, Registry register) {
        // append places this loader after any existing loaders for the same model and resource
        // types rather than ahead of them.
        register.append(FileHolder.class, Bitmap.class, new FileBitmapLoader.Factory());
    }
}
