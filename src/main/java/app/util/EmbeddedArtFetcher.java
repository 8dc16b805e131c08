/*
 * Glide data fetcher that pulls the picture embedded in a media file, such as cover art, with
 * MediaMetadataRetriever and decodes it into a Bitmap. It delivers null through onDataReady both
 * when there is no picture and when extraction fails; it never reports a load failure. cleanup and
 * cancel do nothing, so a started load runs to the end.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import com.bumptech.glide.load.DataSource;

public class EmbeddedArtFetcher implements DataFetcher<Bitmap> {

    private final FileHolder fileHolder;

    public EmbeddedArtFetcher(final FileHolder fileHolder) {
        this.fileHolder = fileHolder;
    }

    @Override
    public void loadData(Priority priority, DataFetcher.DataCallback<? super Bitmap> callback) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap image = null;
        try {
            // The path comes from the wrapped File. A missing or unreadable file throws here and
            // ends with a null image.
            mediaMetadataRetriever.setDataSource(fileHolder.getFile().getAbsolutePath());
            byte[] art = mediaMetadataRetriever.getEmbeddedPicture();
            if (art != null) {
                image = BitmapFactory.decodeByteArray(art, 0, art.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so native resources are freed on every path. Any exception
                // from release is ignored.
                mediaMetadataRetriever.release();
            } catch (Exception ex) {
                // Ignore
            }
        }
        // Called on every outcome, with null when there was no art or decoding failed, so Glide
        // always receives exactly one callback.
        callback.onDataReady(image);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @Override
    public DataSource getDataSource() {
        // LOCAL marks the data as coming from the device rather than the network.
        return DataSource.LOCAL;
    }
}
