/*
 * Lets Glide load a Bitmap from a FileHolder. For each request the loader builds a cache key from
 * the file and hands the actual fetching to EmbeddedArtFetcher. The nested Factory supplies the
 * loader when the app's Glide module registers it.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.graphics.Bitmap;

import app.util.EmbeddedArtFetcher;
import app.util.FileHolder;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class FileBitmapLoader implements ModelLoader<FileHolder, Bitmap> {
    /**
     * Width, height and options are left out of the key, so one file shares a key at every size. A
     * new modification time gives a new key, so an edited file is not served from an old cache
     * entry.
     */
    @Override
    public ModelLoader.LoadData<Bitmap> buildLoadData(FileHolder model, int width, int height, Options options) {
        // Cache key combines the file path and its modification time
        return new ModelLoader.LoadData<>(new ObjectKey(model.getFile().getAbsolutePath() + "_" + model.getFile().lastModified()), new EmbeddedArtFetcher(model));
    }

    @Override
    public boolean handles(FileHolder model) {
        // Every FileHolder is accepted without inspection.
        return true;
    }

    public static class Factory implements ModelLoaderFactory<FileHolder, Bitmap> {
        @Override
        public ModelLoader<FileHolder, Bitmap> build(MultiModelLoaderFactory multiFactory) {
            // Each build returns a new loader that holds no state, so teardown has nothing to
            // release.
            return new FileBitmapLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
