/*
 * Shows a scrollable list of music entries and lets the user preview one with an ExoPlayer, pick
 * one as the stored selection, download remote entries, or delete every local file. The list
 * combines the music manager's entries with the album manager's audio items, which are inserted
 * after the first manager entry. The same list is rebuilt when a storage volume is removed or
 * after a bulk delete. The nested adapter and view holders share the activity's player, focus
 * position and input mode. Focus and centering follow either touch or D-pad input, and download
 * progress arrives through per-item listeners.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.analytics.model.EventMusicSelecter;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.Activity.BaseActivity2;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.SpacesItemDecoration;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.analytics.AnalyticsManager;
import app.util.DownloadState;
import app.util.TaskState;
import app.volume.VolumeListener;
import app.volume.VolumeManager;

import org.apache.log4j.Logger;

/**
 * Also registers itself with VolumeManager in initData, so onVolumeRemoved can refresh the list
 * when storage goes away.
 */
public class MusicSelecterActivity extends BaseActivity2 implements VolumeListener {
    protected RecyclerView recyclerView;
    protected CenterLayoutManager layoutManager = new CenterLayoutManager(this, RecyclerView.VERTICAL, false);
    private Logger logger = Logger.getLogger("MusicSelecterActivity");
    private MusicAdapter adapter = null;

    protected ColorfulStrokeCard deleteButton;
    /**
     * The last input source. TOUCH is set on a finger press and DPAD on an arrow key, and only
     * DPAD lets focus changes re-center the list.
     */
    private InputMode inputMode = InputMode.NONE;
    private enum InputMode {
        NONE,
        TOUCH,
        DPAD
    }
    private ConstraintLayout allFilesLayout;
    public RelativeLayout loadingLayout;
    private ExoPlayer player;
    boolean deleting = false;
    /**
     * Checked by deleteFilesFromDisk before each file on the background thread, so it is atomic.
     * It is reset to false both before and after a bulk delete.
     */
    private final AtomicBoolean cancelDelete = new AtomicBoolean(false);
    /**
     * Set in onPause only when the player was actually playing, so onResume restarts playback only
     * in that case.
     */
    boolean resumeOnStart = false;
    /**
     * Adapter position to focus and scroll to. It starts at the entry matching the saved selection
     * key and is reset to 0 after a bulk delete.
     */
    int focusPosition = 0;
    /**
     * The entry handed to playMusic. releasePlayer removes this entry when playback fails because
     * the file cannot be read.
     */
    private FileTransferInfo playingFile;
    /**
     * Taken from the launching intent's "name" extra and sent with the selection analytics event.
     */
    private String sourceName;
    /**
     * The combined list given to the adapter: music manager entries first, with album entries
     * spliced in starting at index 1.
     */
    List<FileTransferInfo> fileItems = new ArrayList<>();
    List<AlbumItem> albumFiles = new ArrayList<>();

    /**
     * Centering scrolls run only while this is true. A drag in progress or touch input suppresses
     * them, so touch scrolling is not pulled back to the focused row.
     */
    private boolean isDpadMode() {
        return inputMode == InputMode.DPAD && !scrolling;
    }

    /**
     * Builds the list once at startup, attaches the adapter and divider decoration, then finds and
     * scrolls to the saved selection. Any exception is only logged.
     */
    private void loadMusicList() {
        try {
            fileItems.clear();
            fileItems.addAll(MusicSelecterManager.getInstance().getMusicItems());
            albumFiles.clear();
            albumFiles = AlbumFileManager.getInstance().getMusicItems();

            // Album items go in at index 1, 2, … so they follow the first manager entry. For
            // example, manager [A,B,C] and album [X,Y] give [A,X,Y,B,C]. This relies on at least
            // one manager entry being present before the first insert.
            if(albumFiles != null && albumFiles.size() > 0) {
                int index = 1;
                for (AlbumItem item : albumFiles) {
                    FileTransferInfo fileInfo = new FileTransferInfo(item);
                    fileItems.add(index, fileInfo);
                    index++;
                }
            }

            recyclerView.setLayoutManager(layoutManager);
            adapter = new MusicAdapter(this);
            adapter.setFiles(fileItems);
            recyclerView.setAdapter(adapter);
            // 设置ItemDecoration
            RecyclerView.ItemDecoration  itemDecoration = new SpacesItemDecoration(this, 8, 0, true);
            Drawable divider = new ColorDrawable(getColor(R.color.color_565656)); // 灰色分割线颜色
            ((SpacesItemDecoration)itemDecoration).setDrawable(divider);
            recyclerView.addItemDecoration(itemDecoration);

            adapter.registerAdapterDataObserver(adapterObserver);
            adapter.notifyDataSetChanged();
            // Marks focus as pending. onBindViewHolder then gives focus to the first button of the
            // row at focusPosition when that row is bound.
            if (adapter != null && adapter.getItemCount() > 0) {
                adapter.requestInitialFocus();
            }

            // Compares case-insensitively against each absolutePath and keeps 0 when nothing
            // matches. A null key is not handled here.
            String key = MirrorApplication.getInstance().getMusicSelectKey();
            for(int i = 0; i < fileItems.size(); i++) {
                if(key.equalsIgnoreCase(fileItems.get(i).absolutePath)) {
                    focusPosition = i;
                    break;
                }
            }
            // Posted so the scroll runs after the RecyclerView has been laid out and getHeight
            // returns a real value.
            recyclerView.post(() -> scrollToFocusedItem());
        } catch (Exception ex) {
            logger.error("Exception on dataInit, ex = " + ex);
        }
    }

    /**
     * Runs from the player error listener. It stops playback and empties the playlist, tells the
     * user the file is missing, and drops the failed entry from both lists.
     */
    private void releasePlayer() {
        player.stop();
        player.clearMediaItems();
        showFileNotExistDialog();
        removeFile(playingFile);
        playingFile = null;
    }

    /**
     * Only the three listed I/O error codes remove the entry. Every other playback error is just
     * logged.
     */
    private void initPlayer() {
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                logger.error("Playback error: " + error.getMessage());
                switch (error.errorCode) {
                    case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                    case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
                    case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                        releasePlayer();
                        break;
                }
            }
        });
    }

    /**
     * findViewHolderForAdapterPosition returns null when the row has not been laid out. In that
     * case nothing gets focus.
     */
    private void focusCurrentItem() {
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(focusPosition);
        if (viewHolder != null) {
            // 找到目标子View并请求焦点
            View targetView = viewHolder.itemView.findViewById(R.id.layoutMusicName);
            if (targetView != null) {
                targetView.requestFocus();
            }
        }
    }

    /**
     * Places the target row's top edge at half the list height, so with a 1000 px list the row
     * starts 500 px down. Focus is then requested in a further post, once the scroll has produced
     * the row's view holder.
     */
    private void scrollToFocusedItem() {
        // 计算目标位置的偏移量
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        int offset = recyclerView.getHeight() / 2;
        layoutManager.scrollToPositionWithOffset(focusPosition, offset);
        recyclerView.post(() -> focusCurrentItem());
    }

    /**
     * Returns false so the RecyclerView still receives the event and can scroll. Switching to
     * TOUCH here turns off the D-pad centering in isDpadMode.
     */
    private boolean onListTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            inputMode = InputMode.TOUCH;
            view.performClick();
        }
        return false;
    }

    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
        }
    };

    /**
     * With force, the list is always rebuilt. Without force, it is rebuilt only when the album
     * manager's items differ from the cached albumFiles.
     */
    private void refreshFiles(boolean force) {
        try {
            boolean change = false;
            if (!force) {
                List<AlbumItem> file1 = AlbumFileManager.getInstance().getMusicItems();
                int size1 = file1 == null ? 0 : file1.size();
                int size2 = albumFiles == null ? 0 : albumFiles.size();
                change = (size1 != size2);
                // Equal non-empty sizes still need a path check. Each new path must match some old
                // path ignoring case. For example, old [a.mp3,b.mp3] against new [a.mp3,c.mp3]
                // fails on c.mp3 and marks a change.
                if (size1 == size2 && size1 > 0) {
                    for (int i = 0; i < size1; i++) {
                        String path = file1.get(i).getFile().getAbsolutePath();
                        boolean found = false;
                        for (int j = 0; j < size2; j++) {
                            if (path.equalsIgnoreCase(albumFiles.get(j).getFile().getAbsolutePath())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            change = true;
                            break;
                        }
                    }
                }
            }
            // Rebuilds fileItems in the same manager-then-album order as loadMusicList, after the
            // manager has re-checked the current selection.
            if (force || change) {
                MusicSelecterManager.getInstance().checkSelectedMusic();
                fileItems.clear();
                fileItems.addAll(MusicSelecterManager.getInstance().loadMusicItems(force));
                albumFiles.clear();
                albumFiles = AlbumFileManager.getInstance().getMusicItems();

                if(albumFiles != null && albumFiles.size() > 0) {
                    int index = 1;
                    for (AlbumItem item : albumFiles) {
                        FileTransferInfo fileInfo = new FileTransferInfo(item);
                        fileItems.add(index, fileInfo);
                        index++;
                    }
                }

                // A forced refresh replaces the adapter's items wholesale. Otherwise updateFiles
                // merges them, keeping rows that still exist and inserting new ones in order.
                if (force) {
                    adapter.setFiles(fileItems);
                } else {
                    adapter.updateFiles(fileItems);
                }
                adapter.notifyDataSetChanged();
                if (adapter != null && adapter.getItemCount() > 0) {
                    adapter.requestInitialFocus();
                }
            }
        } catch (Exception ex) {
            logger.error("Exception on refresh, ex = " + ex);
        }
    }

    /**
     * Removes the entry from the activity list and the adapter list, then lets the manager
     * re-check the saved selection in case it pointed at this entry.
     */
    private void removeFile(FileTransferInfo fileItem) {
        try {
            fileItems.remove(fileItem);
            adapter.removeItem(fileItem);
            MusicSelecterManager.getInstance().checkSelectedMusic();
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            logger.error("Exception on removeNotExistFiles, ex = " + ex);
        }
    }

    /**
     * Called by VolumeManager. The dialog appears only when exist is true, but the early return
     * also skips the list refresh at the end.
     */
    @Override
    public void onVolumeRemoved(String path, boolean exist) {
        if (!exist) {
            return;
        }

        // Builds the dialog from a custom layout. The placeholder in the path message is replaced
        // by the removed volume's path.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_usb_device_removed, null);
        ColorfulStrokeCard confirmButton = v.findViewById(R.id.permission_request_confirm);
        TextView textView = v.findViewById(R.id.permission_request_content);
        textView.setText(getString(R.string.tip_usb_device_removed) + "\n"
                    + getString(R.string.tip_usb_device_removed_path).replace("[DEVICE_PATH]", path));

        // show() runs before setContentView so the custom view replaces the content the
        // AlertDialog installs while it is shown.
        Dialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setContentView(v);
        dialog.getWindow().setGravity(Gravity.CENTER);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A non-forced refresh, so the list is rebuilt only if the album items actually changed
        // after the removal.
        refreshFiles(false);
    }

    /**
     * Counts only entries whose file is on disk. With zero, no confirmation is shown, and the
     * count is captured here for the timing log on the worker thread.
     */
    public void confirmDeleteAll() {
        int count = adapter != null ? adapter.countExistingFiles() : 0;
        if(count <= 0) {
            logger.info("deleteFiles: no file");
            return;
        }

        DialogUtil.showDialogConfirmAndCancel(getString(R.string.delete_all_files_tip), this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // These steps run on the UI thread before the worker starts: show the loading
                    // overlay, clear play state in the adapter and stop the player, so no file is
                    // playing while it is deleted.
                    deleting = true;
                    cancelDelete.set(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    adapter.clearSelection();
                    try {
                        if(player != null && player.isPlaying()) {
                            player.stop();
                        }
                    } catch (Exception ex) {
                        logger.error("Exception on deleteFiles - stop music player, ex = " + ex);
                    }

                    // Cancelling downloads and deleting files both happen off the UI thread. The
                    // list is rebuilt only after the deletes finish, back on the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            MusicSelecterManager.getInstance().cancelMusicDownload();
                            logger.info("deleteFiles - cancelMusicDownload finished");

                            long start = System.currentTimeMillis();
                            if (adapter != null) {
                                adapter.deleteFilesFromDisk();
                            }
                            long time = System.currentTimeMillis() - start;
                            logger.info("deleteFiles time = " + time + "; count = " + count);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    deleting = false;
                                    // Focus returns to the top, and a forced refresh replaces
                                    // every row with the freshly reloaded manager and album items.
                                    focusPosition = 0;
                                    MusicSelecterManager.getInstance().reloadMusicItems();
                                    refreshFiles(true);
                                    loadingLayout.setVisibility(View.GONE);
                                    cancelDelete.set(false);
                                    logger.info("deleteFiles - Finished");
                                }
                            });
                        }
                    }).start();
                } catch (Exception ex) {
                    logger.error("Exception on delete file, ex = " + ex);
                }
            }
        }, null);
    }

    /**
     * Both toggles check the current state first, so repeated taps do not pause a paused player or
     * restart a playing one. Errors, such as a player not yet built, are logged.
     */
    public void pauseMusic() {
        try {
            if (player.isPlaying()) {
                player.pause();
            }
        } catch (Exception ex) {
            logger.error("Exception on pauseMusic, ex = " + ex);
        }
    }

    public void resumeMusic() {
        try {
            if (!player.isPlaying()) {
                player.play();
            }
        } catch (Exception ex) {
            logger.error("Exception on continue to play Music, ex = " + ex);
        }
    }

    /**
     * Stops any current track and loads the entry's path as the only media item on endless repeat.
     * A null entry leaves the player stopped.
     */
    public void playMusic(FileTransferInfo fileItem) {
        try {
            if (player.isPlaying()) {
                player.stop();
            }
            if (fileItem != null) {
                playingFile = fileItem;
                // 准备内容
                MediaItem mediaItem = MediaItem.fromUri(fileItem.path);
                player.setMediaItem(mediaItem);
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                player.prepare();
                // 自动播放
                player.play();
            }
        } catch (Exception ex) {
            logger.error("Exception on playMusic, ex = " + ex);
        }
    }

    /**
     * Shares the volume-removed dialog layout but shows the missing-file message. It uses the same
     * show-then-setContentView order.
     */
    public void showFileNotExistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_usb_device_removed, null);
        ColorfulStrokeCard confirmButton = v.findViewById(R.id.permission_request_confirm);
        TextView textView = v.findViewById(R.id.permission_request_content);
        textView.setText(getString(R.string.music_file_not_exist));

        Dialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setContentView(v);
        dialog.getWindow().setGravity(Gravity.CENTER);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Binds the list, delete button, loading overlay and back button, and installs the touch and
     * scroll listeners that drive the input mode.
     */
    protected void initViews7() {
        allFilesLayout = findViewById(R.id.layout_all_files);
        recyclerView = findViewById(R.id.files_activity_recyclerView);
        deleteButton = findViewById(R.id.file_activity_delete);
        loadingLayout = findViewById(R.id.loadingLayout);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmDeleteAll();
            }
        });
        recyclerView.setOnTouchListener(this::onListTouch);
        // Sets scrolling while a drag is in progress and clears it when the list is idle.
        // isDpadMode reads this flag to hold off centering mid-drag.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                }

                // On a touch drag the focused view loses focus, so a stale highlight does not stay
                // on a row that scrolled away.
                if(inputMode == InputMode.TOUCH && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    View v = getCurrentFocus();
                    if(v != null) {
                        v.clearFocus();
                    }
                }
            }
        });
        View rootView = findViewById(R.id.album_activity_back);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Stops and releases the player after the base class is destroyed. The null check covers an
     * activity torn down before initPlayer ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }
        } catch (Exception ex) {
            logger.error("Exception on MusicSelecterActivity - onDestroy, ex = " + ex);
        }
    }

    private long lastKeyTime = 0;
    /**
     * Any arrow key switches to D-pad mode. Up and down are also throttled, so a press within 200
     * ms of the last accepted one is swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            inputMode = InputMode.DPAD;
        }

        // lastKeyTime changes only for accepted presses. With presses at 0, 150 and 250 ms, the
        // one at 150 is dropped and the one at 250 passes.
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            long currentTime = System.currentTimeMillis();
            if(currentTime - lastKeyTime < 200) {
                return true;
            }
            lastKeyTime = currentTime;
        }
        return super.onKeyDown(keyCode, event);
    }

    boolean scrolling = false;
    /**
     * Remembers whether music was playing so onResume can restart only playback that this pause
     * interrupted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (player != null && player.isPlaying()) {
                resumeOnStart = true;
                player.pause();
            } else {
                resumeOnStart = false;
            }
        } catch (Exception ex) {
            logger.error("Exception on onPause, ex = " + ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeOnStart) {
            try {
                if (player != null && !player.isPlaying()) {
                    player.play();
                }
            } catch (Exception ex) {
                logger.error("Exception on onResume, ex = " + ex);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected int getContentLayoutId() {
        if(MirrorApplication.getInstance().isPortrait()) {
            return R.layout.activity_music_selecter;
        } else {
            return R.layout.activity_music_selecter_portrait;
        }
    }

    /**
     * The order matters. Views must exist before loadMusicList attaches the adapter, and the
     * volume listener is added last, once the list and player are ready.
     */
    @Override
    protected void initData(Bundle saveInstanceState) {
        super.initData(saveInstanceState);
        sourceName = getIntent().getStringExtra("name");
        initViews7();
        loadMusicList();
        initPlayer();
        VolumeManager.getInstance().addVolumeListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        View rootView = findViewById(R.id.album_activity_back);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Owns the visible rows, the focus highlight, and the play/pause state. It reads and changes
     * the activity's fileItems, player and focusPosition.
     */
    public class MusicAdapter extends RecyclerView.Adapter<MusicViewHolder> {
        /**
         * A copy-on-write list, so deleteFilesFromDisk on the worker thread and countExistingFiles
         * iterate over a snapshot while the UI thread changes it.
         */
        private List<FileTransferInfo> items = new CopyOnWriteArrayList<>();
        /**
         * Set by requestInitialFocus and cleared by onBindViewHolder once the row at focusPosition
         * has been bound and focused.
         */
        private boolean focusPending = false;
        /**
         * The row currently drawn with the focus background. The focus handlers clear its
         * highlight before moving it to another row.
         */
        MusicViewHolder focusedHolder = null;
        /**
         * The row whose play icon shows the playing state. Play clicks toggle it, and binding
         * re-points it when a recycled holder shows the playing entry.
         */
        MusicViewHolder playingHolder = null;
        /**
         * The absolutePath of the entry started from a play button. onBindViewHolder compares it
         * ignoring case to restore each row's playing state.
         */
        String playingPath = "";
        private Activity activity;

        MusicAdapter(Activity activity) {
            this.activity = activity;
        }

        /**
         * Used by all three button clicks. It highlights the row and focuses its first visible
         * button, then makes the clicked view focusable and gives it focus.
         */
        private void focusItemView(View itemView, MusicViewHolder holder, int position) {
            if (itemView == null) {
                return;
            }

            focusItem(holder, position);
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
            itemView.requestFocus();
        }

        private void bindFocusListener(View view, MusicViewHolder holder, int position) {
            view.setOnFocusChangeListener((v, hasFocus) -> onItemFocusChanged(holder, position, v, hasFocus));
        }

        /**
         * Button priority is download, then select, then play, matching whichever is visible for
         * the entry's state. It centers the row only in D-pad mode.
         */
        private void focusItem(MusicViewHolder holder, int position) {
            if (focusedHolder != null && focusedHolder != holder) {
                focusedHolder.setFocusHighlight(false);
            }
            holder.setFocusHighlight(true);

            View first = null;
            if (holder.downloadButton.getVisibility() == View.VISIBLE) {
                first = holder.downloadButton;
            } else if (holder.selectButton.getVisibility() == View.VISIBLE) {
                first = holder.selectButton;
            } else if (holder.playButton.getVisibility() == View.VISIBLE) {
                first = holder.playButton;
            }
            if (first != null) {
                first.requestFocus();
            }
            focusedHolder = holder;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The offset centers the row. A 1000 px list with a 100 px row gives 500 − 50 = 450 px
            // from the top.
            if (layoutManager instanceof LinearLayoutManager && isDpadMode()) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, recyclerView.getHeight() / 2 - holder.itemView.getHeight() / 2);
            }
        }

        /**
         * Attached to each button. Gaining focus highlights the row and re-centers it in D-pad
         * mode, and losing focus clears the highlight.
         */
        private void onItemFocusChanged(MusicViewHolder holder, int position, View view, boolean hasFocus) {
            if (hasFocus) {
                holder.setFocusHighlight(true);
                focusedHolder = holder;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager && isDpadMode()) {
                    // 计算居中的偏移量：(RecyclerView高度 / 2) - (ItemView高度 / 2)
                    int offset = recyclerView.getHeight() / 2 - holder.itemView.getHeight() / 2;
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
                }
            } else {
                holder.setFocusHighlight(false);
            }
        }

        /**
         * Attached to the name area. Unlike the button handler, it centers the row whatever the
         * input mode, using the name area's own height for the offset.
         */
        private void onItemHasFocus(MusicViewHolder holder, int position, View layout, boolean isFocused) {
            if (isFocused) {
                if (focusedHolder != null && focusedHolder != holder) {
                    focusedHolder.setFocusHighlight(false);
                }
                holder.itemView.setBackgroundResource(R.color.color_focus_item);

                RecyclerView.LayoutManager layoutManager =  recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    // 计算居中的偏移量：(RecyclerView高度 / 2) - (View高度 / 2)
                    int offset = recyclerView.getHeight() / 2 - layout.getHeight() / 2;
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
                }
                focusedHolder = holder;
                holder.setFocusHighlight(true);
            }
        }

        /**
         * Runs on the worker thread from confirmDeleteAll. It deletes from a copy of the items, so
         * list edits on the UI thread during the loop do not affect it.
         */
        public void deleteFilesFromDisk() {
            if(items == null || items.isEmpty()){
                return;
            }

            List<FileTransferInfo> filesCopy;
            synchronized (items) {
                // copy items
                filesCopy = new ArrayList<>(items);
            }

            if (filesCopy.isEmpty()) {
                return;
            }

            int count = 0;
            for(FileTransferInfo fileItem : filesCopy){
                if(fileItem == null) {
                    continue;
                }

                File file = new File(fileItem.path);
                if(file.exists()){
                    count++;
                    try{
                        // 每处理100个文件暂停一下
                        if (count % 100 == 0) {
                            Thread.sleep(50);
                            // Only existing files are counted, and a pause bumps the count again.
                            // So the 100th file pauses and sets count to 101, and the next pause
                            // comes when count reaches 200, 99 files later.
                            count++;
                        }
                        // Cancellation is checked before each delete, so a set flag stops the
                        // remaining files. A failed delete is only logged and the loop goes on.
                        if(cancelDelete.get()) {
                            logger.info("Cancel on file.delete() " + file.getAbsolutePath());
                            break;
                        } else
                        if(!file.delete()){
                            logger.info("Failed on file.delete() " + file.getAbsolutePath());
                        }
                    }catch (Exception ex){
                        logger.error("Failed to delete [" + file.getAbsolutePath() + "]; ex = " + ex.getMessage());
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Counts entries whose path exists on disk, so entries not yet downloaded are left out.
         * confirmDeleteAll uses this count to decide whether to ask at all.
         */
        public int countExistingFiles() {
            int count = 0;
            if (items != null && items.size() > 0) {
                for (FileTransferInfo item : items) {
                    if (item != null && new File(item.path).exists()) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Matches on path with a case-sensitive equals. updateFiles uses it to decide which
         * current rows to keep.
         */
        boolean containsPath(List<FileTransferInfo> list, FileTransferInfo info) {
            for (FileTransferInfo target : list) {
                if (target.path.equals(info.path)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Lambdas below capture this bind's position and item, so each rebind replaces the
         * listeners. The background is reset to unfocused because holders are reused.
         */
        @Override
        public void onBindViewHolder(@NonNull MusicViewHolder holder, int position) {
            FileTransferInfo fileItem = items.get(position);
            final MusicViewHolder holder2 = holder;
            String key = MirrorApplication.getInstance().getMusicSelectKey();
            // Restores the play icon from playingPath rather than from the holder, because a
            // recycled holder may still show another row's state.
            boolean playing = (fileItem != null && fileItem.absolutePath != null && fileItem.absolutePath.equalsIgnoreCase(playingPath));
            holder2.setPlaying(playing);
            if(playing && playingHolder != holder2) {
                playingHolder = holder2;
            }
            // The check mark shows only on the entry whose absolutePath matches the saved
            // selection key, ignoring case.
            holder.checkedImage.setVisibility(key.equalsIgnoreCase(fileItem.absolutePath)? View.VISIBLE : View.INVISIBLE);

            holder2.nameText.setText(fileItem.fileName);
            holder2.bindItem(fileItem);
            holder2.downloadProgress.setVisibility(fileItem.state == DownloadState.Downloading ? View.VISIBLE : View.INVISIBLE);

            holder2.itemView.setBackgroundResource(R.color.color_no_focus_item);
            holder2.updateButtons();

            bindFocusListener(holder.selectButton, holder2, position);
            bindFocusListener(holder.downloadButton, holder2, position);
            bindFocusListener(holder.playButton, holder2, position);
            holder.layoutName.setOnFocusChangeListener((v, hasFocus) -> onItemHasFocus(holder2, position, v, hasFocus));
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusItemView(v, holder2, position);

                    // An entry passes when it is not valid or its file exists. Passing saves it as
                    // the selection, queues an analytics event, and closes the screen. Otherwise
                    // the user is told the file is missing and the entry is removed.
                    if(fileItem == null || !fileItem.isValid() || new File(fileItem.path).exists()) {
                        MirrorApplication.getInstance().setMusicSelectKey(fileItem.absolutePath);
                        AnalyticsManager.getInstance().queueEvent(new EventMusicSelecter(sourceName, MirrorApplication.getInstance().getMusicSelectKey()).toJson(), NeroMessage.EVENT_MUSIC_SELECTER);
                        finish();
                    } else {
                        showFileNotExistDialog();
                        removeFile(fileItem);
                    }
                }
            });
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusItemView(v, holder2, position);

                    if(fileItem == null || !fileItem.isValid() || new File(fileItem.path).exists()) {
                        // Tapping the playing row again toggles pause and resume. Tapping another
                        // row resets the old row's icon, records the new path, and starts that
                        // entry from the beginning.
                        if (playingHolder == holder2) {
                            if (playingHolder.playing) {
                                playingHolder.setPlaying(false);
                                pauseMusic();
                            } else {
                                playingHolder.setPlaying(true);
                                resumeMusic();
                            }
                        } else {
                            if (playingHolder != null) {
                                playingHolder.setPlaying(false);
                            }
                            playingHolder = holder2;
                            playingPath = fileItem.absolutePath;
                            playMusic(fileItem);
                            playingHolder.setPlaying(true);
                        }
                    } else {
                        showFileNotExistDialog();
                        removeFile(fileItem);
                    }
                }
            });
            // Passes the entry's key and absolutePath to the manager, which does the download.
            // Progress then comes back through the holder's TransferListener methods.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusItemView(v, holder2, position);
                    MusicSelecterManager.getInstance().downloadMusic(MusicSelecterActivity.this, fileItem.key, fileItem.absolutePath);
                }
            });
            // Consumes the pending initial focus, so only the first bind of the row at
            // focusPosition after requestInitialFocus takes focus.
            if (position == focusPosition && focusPending) {
                holder2.focusFirstButton();
                focusPending = false;
            }
        }

        @NonNull
        @Override
        public MusicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Picks the item layout from the same portrait flag as the activity, and enables
            // long-click support when the root is a ColorfulStrokeCard.
            int layoutId = MirrorApplication.getInstance().isPortrait()
                    ? R.layout.music_file_item_view
                    : R.layout.music_file_item_view_portrait;
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            if (view instanceof ColorfulStrokeCard) {
                ((ColorfulStrokeCard) view).setSupportLongClick(true);
            }
            MusicViewHolder holder = new MusicViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileTransferInfo item = holder.getFileItem();
                    if (item == null) {
                        return;
                    }
                    if (item.state == DownloadState.Exist) {
                    }
                }
            });

            return holder;
        }

        /**
         * Removes by equals, so only the same entry object or an equal one is dropped.
         */
        public void removeItem(FileTransferInfo fileItem) {
            if(items.contains(fileItem)) {
                items.remove(fileItem);
            }
        }

        public void requestInitialFocus() {
            focusPending = true;
        }

        /**
         * Used before a bulk delete. It clears the playing path so rebinds show no row as playing,
         * and resets the icon of the row that was playing.
         */
        public void clearSelection() {
            playingPath = "";
            if (playingHolder != null && playingHolder.playing) {
                playingHolder.setPlaying(false);
            }
            playingHolder = null;
        }

        /**
         * Replaces every item and refreshes. When already on the UI thread, runOnUiThread runs
         * this immediately, so callers see the new items straight away.
         */
        void setFiles(List<FileTransferInfo> files) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    items.clear();
                    if (files != null) {
                        items.addAll(files);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * A merge that keeps surviving rows in place. First it drops rows whose path is no longer
         * present, then it inserts new entries after the last matched row.
         */
        void updateFiles(List<FileTransferInfo> files) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Walks backward so removing index i does not shift the indexes still to
                        // be checked.
                        for (int i = items.size() - 1; i >= 0; i--) {
                            if (!containsPath(files, items.get(i))) {
                                items.remove(i);
                            }
                        }

                        // pos is where the next unmatched entry goes. For items [A,C] and files
                        // [A,B,C]: A matches at 0 so pos becomes 1, B is inserted at 1, then C
                        // matches at 2, giving [A,B,C].
                        int pos = 0;
                        for (FileTransferInfo item : files) {
                            int found = -1;
                            for(int i = 0; i < items.size(); i++) {
                                if(items.get(i).absolutePath.equalsIgnoreCase(item.absolutePath)) {
                                    found = i;
                                    break;
                                }
                            }

                            if (found >= 0) {
                                pos = found + 1;
                            } else {
                                items.add(pos, item);
                                pos ++;
                            }
                        }
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        logger.error("Exception on updateFiles, ex = " + ex);
                    }
                }
            });
        }
    }

    /**
     * Besides holding the row's views, it listens for the bound entry's transfer updates. Those
     * may arrive off the UI thread, so both callbacks repost to it.
     */
    private class MusicViewHolder extends RecyclerView.ViewHolder implements FileTransferInfo.TransferListener {
        LinearLayout layoutName;
        TextView nameText;
        ColorfulStrokeCard downloadButton;
        ColorfulStrokeCard playButton;
        ColorfulStrokeCard selectButton;
        ImageView checkedImage;
        ProgressBar downloadProgress;
        ImageView playPauseImage;
        FileTransferInfo fileItem;
        boolean focused = false;
        boolean playing = false;

        @Override
        public void onProgressChanged(String key, float progress) {
            runOnUiThread(() -> updateDownloadProgress(key, progress));
        }

        @Override
        public void onStateChanged(String key, DownloadState state, TaskState downloadState) {
            runOnUiThread(() -> handleDownloadState(key, state, downloadState));
        }

        public FileTransferInfo getFileItem() {
            return fileItem;
        }

        /**
         * Uses the same download-then-select-then-play priority as focusItem, so focus lands on
         * the one action that matches the entry's state.
         */
        public void focusFirstButton() {
            View first = null;
            if (downloadButton.getVisibility() == View.VISIBLE) {
                first = downloadButton;
            } else if (selectButton.getVisibility() == View.VISIBLE) {
                first = selectButton;
            } else if (playButton.getVisibility() == View.VISIBLE) {
                first = playButton;
            }
            if (first != null) {
                first.requestFocus();
            }
        }

        /**
         * Makes this holder the entry's transfer listener. Because holders are recycled, the
         * update handlers check the key before touching the views.
         */
        public void bindItem(FileTransferInfo item) {
            fileItem = item;
            item.setListener(this);
        }

        /**
         * Also re-runs updateButtons, so a highlight change always leaves the buttons matching the
         * entry's current download state.
         */
        public void setFocusHighlight(boolean on) {
            this.focused = on;
            itemView.setBackgroundResource(on ? R.color.color_focus_item : R.color.color_no_focus_item);
            updateButtons();
        }

        /**
         * A playing row shows the pause icon and the highlight text color. A stopped row shows the
         * play icon and white text.
         */
        public void setPlaying (boolean playing){
            this.playing = playing;
            nameText.setTextColor(Color.parseColor(playing ? "#01E3FB" : "#FFFFFF"));
            playPauseImage.setImageResource(playing ? R.drawable.icon_paused : R.drawable.icon_playing);
        }

        /**
         * Ignores updates whose key does not match the bound entry, which can come from an entry
         * this recycled holder used to show.
         */
        private void updateDownloadProgress(String key, float progress) {
            if (fileItem == null || fileItem.key == null || !fileItem.key.equalsIgnoreCase(key)) {
                return;
            }

            // Maps 0–100 onto 3–100 so the bar never looks empty once started. For example, 50
            // becomes (int)48.5 + 3 = 51.
            int realProgress = (int) (progress * 97 / 100) + 3;
            if (downloadProgress != null) {
                downloadProgress.setProgress(realProgress);
            }
        }

        private void handleDownloadState(String key, DownloadState fileState, TaskState downloadState) {
            if (fileItem == null || fileItem.key == null || !fileItem.key.equalsIgnoreCase(key)) {
                return;
            }
            logger.info("onDownloadStateChanged fileState = " + fileState + "; downloadState = " + downloadState);
            // A new download starts the bar at 3, which is the same floor the progress mapping
            // uses.
            if (fileState == DownloadState.Downloading) {
                downloadProgress.setProgress(3);
                downloadProgress.setVisibility(View.VISIBLE);
            } else {
                downloadProgress.setVisibility(View.INVISIBLE);
                // When the file arrives, the buttons are rebuilt for the downloaded state. Since
                // the download button disappears, a focused row moves focus to its first visible
                // button.
                if (fileState == DownloadState.Exist) {
                    setFocusHighlight(focused);
                    if (focused) {
                        focusFirstButton();
                    }
                }
            }
        }

        /**
         * Three cases. An entry without a key always shows select, and shows play only when it is
         * valid. A downloaded entry shows play and select. Any other entry shows only download.
         */
        private void updateButtons() {
            if (fileItem == null) {
                return;
            }

            if(fileItem.key == null || fileItem.key.isEmpty()) {
                selectButton.setVisibility(View.VISIBLE);
                if(fileItem.isValid()) {
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.GONE);
                }
                downloadButton.setVisibility(View.GONE);
            } else
            if (fileItem.state == DownloadState.Exist) {
                playButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                // Focus moves to select before the download button is hidden, so focus is not left
                // on a view that is gone.
                if (downloadButton.hasFocus()) {
                    selectButton.requestFocus();
                }
                downloadButton.setVisibility(View.GONE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
        }

        /**
         * Looks up every child view once. The ids must exist in both item layouts chosen in
         * onCreateViewHolder.
         */
        public MusicViewHolder(View view) {
            super(view);
            layoutName = view.findViewById(R.id.layoutMusicName);
            nameText = view.findViewById(R.id.file_item_name);
            downloadButton = view.findViewById(R.id.btnDownload);
            playButton = view.findViewById(R.id.btnPlayAndPause);
            selectButton = view.findViewById(R.id.btnSelect);
            checkedImage = view.findViewById(R.id.imgChecked);
            downloadProgress = view.findViewById(R.id.progressBarMusicDownload);
            playPauseImage = view.findViewById(R.id.imgPlayAndPause);
        }
    }
}
