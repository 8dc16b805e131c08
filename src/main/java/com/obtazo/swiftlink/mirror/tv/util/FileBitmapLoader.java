package com.obtazo.swiftlink.mirror.tv.util;

import android.graphics.Bitmap;

import app.util.EmbeddedArtFetcher;
import app.util.FileHolder;

import g4.d_2;

import m3.h_2;

import app.uri.n_2;
import app.uri.o_2;
import app.uri.r_2;

/**
 * Loads a Bitmap for a FileHolder through EmbeddedArtFetcher.
 */
public class FileBitmapLoader implements n_2<FileHolder, Bitmap> {
    /**
     * For example, /a/b.mp3 last modified at 1000 gives the key "/a/b.mp3_1000", so rewriting the
     * file yields a new key.
     */
    @Override
    public n_2.a_2<Bitmap> a(FileHolder model, int width, int height, h_2 options) {
        // Cache key combines the file path and its modification time
        return new n_2.a_2<>(new d_2(model.getFile().getAbsolutePath() + "_" + model.getFile().lastModified()), new EmbeddedArtFetcher(model));
    }

    @Override
    public boolean b(FileHolder model) {
        // Accepts every FileHolder, so no model is filtered out before loading.
        return true;
    }

    public static class Factory implements o_2<FileHolder, Bitmap> {
        @Override
        public n_2<FileHolder, Bitmap> b(r_2 multiFactory) {
            // Creates a new loader on each call. The loader holds no state.
            return new FileBitmapLoader();
        }
    }
}
