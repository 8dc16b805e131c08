/*
 * Copies the filtered theme list from WallPaperManager into its own list at construction and in
 * refreshItems, which then redraws the whole grid. Two fields track focus: focusedPosition holds
 * the last card that gained focus, for getSavedPosition. pendingFocusPosition holds a requested
 * position until that card is bound, then clears. Thumbnails load from local files through Glide,
 * and each thumbnail's own video flag picks an image or video placeholder.
 */
package app.download.client;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.tv.Activity.AlbumActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.MusicFileActivity;
import com.obtazo.swiftlink.mirror.tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the albums and wallpaper themes of WallPaperManager. A card opens AlbumActivity with
 * its theme (MusicFileActivity for the music from files); the loading card and file albums
 * without files are not shown.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.ThemeViewHolder> {
    private final Activity activity;
    private final List<ThemeItem> items = new ArrayList<>();
    /**
     * -1 means no card has been focused yet.
     */
    private int focusedPosition = -1;
    /**
     * -1 means no focus request is waiting.
     */
    private int pendingFocusPosition = -1;

    public WallpaperAdapter(Activity activity) {
        this.activity = activity;
        loadItems();
    }

    private void loadItems() {
        // The list is cleared first, so a null theme list leaves the grid empty rather than
        // showing old cards.
        items.clear();
        List<ThemeItem> themes = WallPaperManager.getInstance().getThemeItems();
        if (themes == null) {
            return;
        }
        for (ThemeItem item : themes) {
            // Only file albums are filtered out; a key such as MY_ALBUM_FROM_FILE_MUSIC with
            // hasFiles false is dropped, while other keys stay even without files.
            if (item.getKey().startsWith("MY_ALBUM_FROM_FILE") && !item.hasFiles()) {
                continue;
            }
            items.add(item);
        }
    }

    public void refreshItems() {
        loadItems();
        // The whole list is replaced, so the grid is redrawn in full instead of by item.
        notifyDataSetChanged();
    }

    public int getSavedPosition() {
        return focusedPosition;
    }

    /**
     * The card at position takes the focus once it is bound again.
     */
    public void restorePosition(int position) {
        // The position is not checked against the item count. A position that is never bound keeps
        // the request waiting.
        pendingFocusPosition = position;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper_theme, parent, false);
        return new ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        ThemeItem item = items.get(position);
        holder.title.setText(item.getTitle());
        showThumbnail(holder.top, item.getTopThumbnail(), item.isTopVideo());
        showThumbnail(holder.bottom, item.getBottomThumbnail(), item.isBottomVideo());
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Reads the holder's current position rather than the bind-time one, because a
                // recycled holder may now stand for another card.
                focusedPosition = holder.getAdapterPosition();
            }
        });
        // The item is captured when the card is bound; refreshItems rebinds, so a click never
        // opens a card from an older list.
        holder.itemView.setOnClickListener(v -> open(item));
        if (position == pendingFocusPosition) {
            // The request is cleared before focusing, so a later rebind of the same position does
            // not take the focus again.
            pendingFocusPosition = -1;
            // Posting defers the request until the view is attached and laid out; an immediate
            // requestFocus during binding may not take effect.
            holder.itemView.post(holder.itemView::requestFocus);
        }
    }

    private void showThumbnail(ImageView view, String path, boolean video) {
        // An empty path or a missing file skips Glide and shows the no-thumbnail drawable at once.
        if (path != null && !path.isEmpty() && new File(path).exists()) {
            Glide.with(activity).load(new File(path))
                    .placeholder(video ? R.drawable.video_loading_thumbnail : R.drawable.image_loading_thumbnail)
                    .error(video ? R.drawable.video_no_thumbnail : R.drawable.image_no_thumbnail)
                    .into(view);
        } else {
            view.setImageResource(video ? R.drawable.video_no_thumbnail : R.drawable.image_no_thumbnail);
        }
    }

    private void open(ThemeItem item) {
        // The loading card opens nothing.
        if ("LOADING_THEME".equals(item.getKey())) {
            return;
        }
        // The music-from-files album goes to MusicFileActivity; every other key goes to
        // AlbumActivity.
        Intent intent = new Intent(activity, "MY_ALBUM_FROM_FILE_MUSIC".equals(item.getKey())
                ? MusicFileActivity.class : AlbumActivity.class);
        // The opened screen gets the theme key, title and theme-level video flag through these
        // extras.
        intent.putExtra("theme_key", item.getKey());
        intent.putExtra("theme_title", item.getTitle());
        intent.putExtra("is_video_theme", item.isVideo());
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The three views are looked up once per holder and reused on every bind.
     */
    static class ThemeViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView top;
        final ImageView bottom;

        ThemeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.theme_item_title);
            top = itemView.findViewById(R.id.theme_item_top);
            bottom = itemView.findViewById(R.id.theme_item_bottom);
        }
    }
}
