/*
 * Shows the music files reported by AlbumFileManager as a single-column list beside a QR code and
 * network and device labels. The user can play them, delete one file by long press, or delete all
 * of them. File-change callbacks go through scheduleRefresh and refreshTask on the main handler,
 * which merge bursts of changes. refreshFiles then asks canUpdateList whether the list differs
 * from cachedFiles before passing it to FileAdapter.setFiles. Delete-all runs
 * FileAdapter.deleteAllFiles on a worker thread; while the deleting flag is set, dispatchKeyEvent
 * swallows keys, and Back sets cancelDelete. bindViews must run before initViews4, because
 * initViews4 uses the views it looks up.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.analytics.model.EventFileItemInfo;
import com.obtazo.swiftlink.mirror.analytics.model.EventFileItemMoreInfo;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.FileInfo;
import com.obtazo.swiftlink.mirror.tv.album.MusicPlayerActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.SpacesItemDecoration;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.RateMeDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import app.analytics.AnalyticsManager;
import app.util.CommonUtils;
import app.util.FileHolder;
import app.util.FileUtils;
import app.util.ByteFormat;
import app.util.GlideUtil;
import app.util.PermissionUtil;
import app.util.ToastUtil;
import app.volume.VolumeListener;
import app.volume.VolumeManager;

public class MusicFileActivity extends BaseActivity2 implements AlbumFileManager.OnFileChangeListener, VolumeListener {

    /**
     * Static flag read and cleared in showRateMeIfNeeded, so the album success count rises at most
     * once each time it is set to true.
     */
    public static boolean albumCountReset = false;
    protected ColorfulStrokeCard helpCard;
    protected ColorfulStrokeCard deleteCard;
    protected ColorfulStrokeCard playCard;
    protected TextView titleText;
    protected TextView textTop;
    protected ImageView imageTop;
    protected TextView textBottom;
    protected ImageView qrIconImage;
    protected TextView qrSubtitleText;
    protected TextView deviceNameText;
    protected ImageView qrCodeImage;
    protected RecyclerView recyclerView;
    /**
     * One span, so the grid lays the rows out as a single column.
     */
    protected GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
    protected int selectedIndex = 0;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ImageView emptyImage;
    private ConstraintLayout allFilesLayout;
    private FileAdapter fileAdapter;
    private Logger logger = Logger.getLogger("MusicFileActivity");

    /**
     * True from confirming delete-all until the worker thread's UI callback runs; while it is set,
     * dispatchKeyEvent consumes every key.
     */
    boolean deleting = false;
    /**
     * Atomic because the UI thread sets it on Back while the delete thread reads it before each
     * file.
     */
    private final AtomicBoolean cancelDelete = new AtomicBoolean(false);

    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {


        // Runs synchronously on each notifyDataSetChanged. The notify in initViews4 happens before
        // any refresh has run, so with zero items the empty hint starts out visible.
        @Override
        public void onChanged() {
            if (fileAdapter.getItemCount() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
            }
            super.onChanged();
        }

    };
    /**
     * Read from the intent extra key_isShowGuide, which defaults to true. While true, the first
     * non-empty refresh swaps the guide layout for the file list and clears the flag.
     */
    private boolean showGuide;

    String themeKey;

    String themeTitle;

    /**
     * Last list accepted by canUpdateList. New lists are compared against it by size first and
     * then index by index with differsFrom.
     */
    List<FileInfo> cachedFiles = new ArrayList<>();


    /**
     * 刷新列表的 Runnable
     */
    private final Runnable refreshTask = new Runnable() {
        // Consumes pending changes one run at a time. Example: a change posts a run, and a second
        // change arrives before it executes. The run clears refreshPending and refreshes, and the
        // later delayed run finds nothing pending and sets refreshIdle back to true, so the next
        // change is posted at once again.
        @Override
        public void run() {
            // Cleared first so that postRefresh below may queue a follow-up run.
            refreshScheduled = false;
            if (!refreshPending) {
                refreshIdle = true;
                return;
            }
            refreshPending = false;
            refreshFiles();
            // 刷新后若期间又有新变更，再排下一轮
            if (refreshPending) {
                postRefresh(false);
            } else {
                refreshIdle = true;
            }
        }
    };

    /**
     * Bound to the main looper, so refreshTask, and through it refreshFiles and canUpdateList,
     * always run on the UI thread one at a time.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by postRefresh, and it stops a second queued run from being added; refreshTask
     * clears it.
     */
    boolean refreshScheduled = false;
    /**
     * Records that a change arrived after the last refresh started.
     */
    boolean refreshPending = false;
    /**
     * True when refreshTask has found nothing pending; scheduleRefresh then posts a run
     * immediately instead of with a delay.
     */
    boolean refreshIdle = true;

    private void showRateMeIfNeeded() {
        if (!MirrorApplication.getInstance().isRateMeDone()) {
            // Counts one album success only when the flag was raised elsewhere, then lowers it so
            // later resumes do not count again.
            if (albumCountReset) {
                MirrorApplication.getInstance().incrementAlbumSuccessCount();
                albumCountReset = false;
            }
            if (MirrorApplication.getInstance().hasEnoughAlbumSuccesses()) {
                RateMeDialog.shwoRateMeDialog(this, getSupportFragmentManager());
            } else {
                logger.info("MusicFileActivity" + " AlbumSuccessCount = " + MirrorApplication.getInstance().getAlbumSuccessCount());
            }
        }
    }

    private void showQrCode(String qrCodeString) {
        // 防御性判空：避免 qrCodeImage 为空引发 NPE
        if (qrCodeImage == null) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Converts 200 dp to pixels; at a display density of 2.0 this gives a 400 by 400
                // pixel bitmap.
                int qrPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                Bitmap qrBitmap = CommonUtils.createQrCodeBitmap(qrCodeString, qrPx, qrPx);
                qrCodeImage.setImageBitmap(qrBitmap);
            }
        });
    }

    private void initViews4() {
        // The QR-side views are used without null checks, while the three top and bottom views
        // below are optional and checked.
        bindNetworkIcon(qrIconImage);
        bindNetworkText(qrSubtitleText);
        bindDeviceName(deviceNameText);
        loadQrCode();
        if(imageTop != null) {
            bindNetworkIcon(imageTop);
        }
        if(textTop != null) {
            bindNetworkText(textTop);
        }
        if(textBottom != null) {
            bindDeviceName(textBottom);
        }
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setFocusable(false);


        fileAdapter = new FileAdapter(this);
        recyclerView.setAdapter(fileAdapter);
        SpacesItemDecoration decoration = new SpacesItemDecoration(MusicFileActivity.this, 8, 0, true);
        decoration.setDrawable(new ColorDrawable(getColor(R.color.color_565656)));
        recyclerView.addItemDecoration(decoration);

        // The listener is added before the permission check, so if storage is unavailable now,
        // later file-change callbacks can still schedule a refresh.
        AlbumFileManager.getInstance().addOnFileChangeListener(this);
        // A refresh is skipped here only when storage access fails and the read permission is also
        // missing; in that case the permission dialog is shown instead.
        if (!AlbumFileManager.canAccessStorage() && !PermissionUtil.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtil.showStoragePermissionDialog(this, getSupportFragmentManager());
        } else {
            // The refresh is posted to the main handler, so it runs after onCreate has read
            // showGuide and themeKey from the intent.
            scheduleRefresh();
        }
        fileAdapter.registerAdapterDataObserver(dataObserver);
        fileAdapter.notifyDataSetChanged();

        if (fileAdapter != null) {
            fileAdapter.requestFocusOnFirst();
        }
    }

    private void loadQrCode() {
        ConnectionInfo connectionInfo = MirrorManager.getInstance().getConnectionInfo();
        // Addresses starting with 169.254 are IPv4 link-local, so no QR code is shown when the
        // device has only a self-assigned address.
        if (connectionInfo != null && connectionInfo.isValid() && !connectionInfo.getIp().startsWith("169.254")) {
            showQrCode(connectionInfo.getQRCodeDownloadString());
        }
    }

    private void bindClickListeners() {

        playCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayer();
            }
        });
        deleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteFiles();
            }
        });

        findViewById(R.id.album_activity_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void openPlayer(){
        // Checks the manager's current list rather than the adapter. Only theme_key is passed,
        // whereas a row click passes item_path instead.
        List<FileInfo> files = AlbumFileManager.getInstance().getMusicFiles();
        if (files == null || files.size() <= 0) {
            ToastUtil.getInstance().showToast(R.string.tip_no_items_play,this);
            return;
        }

        Intent intent = new Intent(MusicFileActivity.this, MusicPlayerActivity.class);
        intent.putExtra("theme_key", themeKey);
        startActivity(intent);
    }

    private void scheduleRefresh() {
        // Example: the first change after idle posts a run at once. A change arriving while a run
        // is still queued goes to postRefresh(true), which queues one more run 3000 ms later
        // unless one is already scheduled.
        refreshPending = true;
        if (refreshIdle) {
            refreshIdle = false;
            mainHandler.removeCallbacks(refreshTask);
            mainHandler.post(refreshTask);
        } else {
            postRefresh(true);
        }
    }


    private void refreshFiles() {
        logger.info("refresh music Files Async");
        List<FileInfo> files = AlbumFileManager.getInstance().getMusicFiles();
        // canUpdateList also replaces cachedFiles when it returns true, so calling again with an
        // equal list returns false and skips the adapter update.
        if (!canUpdateList(files)) {
            logger.info("Not need to refresh music files");
            return;
        }
        // The guide-to-list swap happens once, on the first non-empty list, and showGuide is
        // cleared inside the posted runnable.
        if (showGuide && files.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    allFilesLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    showGuide = false;
                }
            });


        }

        fileAdapter.setFiles(files);
    }

    private void postRefresh(boolean delay) {
        if (refreshScheduled) {
            return;
        }

        refreshScheduled = true;
        if (delay) {
            // The 3000 ms delay merges a burst of change callbacks into one refresh.
            mainHandler.postDelayed(refreshTask, 3000);
        } else {
            mainHandler.post(refreshTask);
        }
    }


    @Override
    public void onVolumeRemoved(String devPath, boolean needUserConfirm) {
        // Nothing is shown when the removal needs no confirmation.
        if (needUserConfirm) { //检测到有设备移除,需要通知用户确认
            AlertDialog.Builder builder = new AlertDialog.Builder(MusicFileActivity.this, android.R.style.Theme_Material_Light_Dialog);
            final View view = LayoutInflater.from(MusicFileActivity.this).inflate(R.layout.dialog_usb_device_removed, null);
            final ColorfulStrokeCard buttonConfirm = view.findViewById(R.id.permission_request_confirm);
            TextView textView = view.findViewById(R.id.permission_request_content);
            textView.setText(getString(R.string.tip_usb_device_removed)
                    + "\n" + getString(R.string.tip_usb_device_removed_path).replace("[DEVICE_PATH]", devPath));
            final Dialog dialog = builder.create();
            // The content view is set after show() because AlertDialog installs its own layout on
            // first show, which would replace a view set earlier.
            dialog.show();
            dialog.getWindow().setContentView(view);
            dialog.getWindow().setGravity(Gravity.CENTER);
            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Keeps the FileInfo bound last, so the click listeners created once in onCreateViewHolder act
     * on whatever file the row currently shows.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameText;
        TextView dateText;
        TextView sizeText;
        FileInfo fileInfo;

        public FileViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.file_item_name);
            dateText = itemView.findViewById(R.id.file_item_date);
            iconView = itemView.findViewById(R.id.file_item_icon);
            sizeText = itemView.findViewById(R.id.file_item_size);
        }

        public FileInfo getFileInfo() {
            return fileInfo;
        }

        public void setFileInfo(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }
    }

    public class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {

        /**
         * Guarded by synchronizing on the list itself in setFiles and deleteAllFiles, because
         * deleteAllFiles runs on a worker thread.
         */
        private List<FileInfo> files = new ArrayList<>();

        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        private boolean focusFirst = false;

        private Activity activity;

        FileAdapter(Activity activity) {
            this.activity = activity;
        }

        public void deleteAllFiles() {
            if (files == null || files.isEmpty()) {
                return;
            }

            // Works from a copy, so setFiles on the UI thread can replace the list while files are
            // being deleted.
            List<FileInfo> snapshot;
            synchronized (files) {
                snapshot = new ArrayList<>(files);
            }

            if (snapshot.isEmpty()) {
                return;
            }

            int count = 0;
            for (FileInfo info : snapshot) {
                if (info == null) {
                    // Null entries and files already gone are skipped without counting.
                    continue;
                }
                File target = info.getFile();
                if (target == null || !target.exists()) {
                    continue;
                }
                count++;
                try {
                    // Throttles deletion. At count 100 it sleeps 50 ms and bumps count to 101, so
                    // the next pause comes 99 files later, at count 200.
                    if (count % 100 == 0) {
                        Thread.sleep(50L);
                        count++;
                    }
                    // Checked before each file, so Back stops the loop before the next deletion;
                    // files already deleted stay deleted, and the UI callback still runs
                    // afterwards.
                    if (cancelDelete.get()) {
                        logger.info("Cancel on file.delete() " + target.getAbsolutePath());
                        return;
                    }
                    // A failed delete is only logged, and the loop moves on to the next file.
                    if (!target.delete()) {
                        logger.info("Failed on file.delete() " + target.getAbsolutePath());
                    }
                } catch (Exception ex) {
                    logger.error("Failed to delete [" + target.getAbsolutePath() + "]; ex = " + ex.getMessage());
                }
            }
        }

        public int getFileCount() {
            return files != null ? files.size() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {

            // One-shot flag set by requestFocusOnFirst, so focus moves to the first row only on
            // its first bind after the request.
            if (position == 0 && focusFirst) {
                holder.itemView.requestFocus();
                focusFirst = false;
            }
            final FileInfo fileInfo = files.get(position);
            // Glide loads the icon through the FileHolder wrapper and shows the music icon while
            // loading or on error.
            FileHolder fileHolder = new FileHolder(fileInfo.getFile());
            GlideUtil.getManager(MusicFileActivity.this)
                    .load(fileHolder)
                    .error(R.drawable.item_icon_music)  //设置错误图片
                    .placeholder(R.drawable.item_icon_music)   //设置加载中图片
                    .into(holder.iconView);

            holder.nameText.setText(fileInfo.getFile().getName());
            holder.dateText.setText(dateFormat.format(new Date(fileInfo.getFile().lastModified())));
            holder.sizeText.setText(ByteFormat.formatSize(fileInfo.getFile().length()));
            // When not in portrait, date and size are hidden and only the icon and name remain.
            if (!MirrorApplication.getInstance().isPortrait()) {
                holder.dateText.setVisibility(View.GONE);
                holder.sizeText.setVisibility(View.GONE);
            }
            holder.setFileInfo(fileInfo);

        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.file_item_view, viewGroup, false);
            // Lets the card report long presses, which the long-click listener below depends on.
            if (view instanceof ColorfulStrokeCard) {
                ((ColorfulStrokeCard) view).setSupportLongClick(true);
            }
            final FileViewHolder holder = new FileViewHolder(view);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final FileInfo fileInfo = holder.getFileInfo();
                    DialogUtil.showDialogConfirmAndCancel(getString(R.string.delete_file).replace("[FILE_NAME]", fileInfo.getFile().getName()), MusicFileActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                String mimeType = FileUtils.getMimeType(fileInfo.getFile().getAbsolutePath());
                                String name = fileInfo.getFile().getName();
                                EventFileItemInfo eventItem = new EventFileItemInfo(mimeType, name);
                                AnalyticsManager.getInstance().queueEvent(eventItem.toJson(), NeroMessage.EVENT_FILE_ITEM_LONG_PRESSED_DELETE);
                                // Short-circuit order: the list entry is removed only after the
                                // file on disk is deleted, and if either step fails the name is
                                // shown in a toast.
                                if (fileInfo.getFile().delete() && files.remove(fileInfo)) {
                                    notifyDataSetChanged();
                                } else {
                                    ToastUtil.getInstance().showMessage(MusicFileActivity.this.getString(R.string.failed_delete_file).replace("[FILE_NAME]", fileInfo.getFile().getName()), activity);
                                }
                            } catch (Exception ex) {
                                logger.error("Exception on delete file, ex = " + ex);
                            }

                        }
                    }, null);
                    return true;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final FileInfo fileInfo = holder.getFileInfo();
                    // Guards against a row whose file is gone or that was never bound.
                    if (fileInfo == null || fileInfo.getFile() == null || !fileInfo.getFile().exists()) {
                        return;
                    }
                    String mimeType = FileUtils.getMimeType(fileInfo.getFile().getAbsolutePath());
                    String name = fileInfo.getFile().getName();
                    AlbumFileManager.MediaType fileType = AlbumFileManager.MediaType.fromMimeType(mimeType, name);
                    logger.info("onClick fileType:" + fileType);

                    new EventFileItemMoreInfo(mimeType, name, fileInfo.getFile().length(), 0, 0, EventFileItemMoreInfo.SUCCESS);
                    // Only files classified as Music open the player, with their absolute path
                    // passed as item_path; other types do nothing.
                    if (fileType == AlbumFileManager.MediaType.Music) {
                        Intent intent = new Intent(MusicFileActivity.this, MusicPlayerActivity.class);
                        intent.putExtra("item_path", fileInfo.getFile().getAbsolutePath());
                        startActivity(intent);
                    }
                }
            });
            return holder;
        }

        public void requestFocusOnFirst() {
            focusFirst = true;
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        /**
         * Posts to the UI thread and copies the elements into the adapter's own list, so the
         * caller's list is not kept; null empties the adapter.
         */
        void setFiles(List<FileInfo> files) {
            MusicFileActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (FileAdapter.this.files) {
                        FileAdapter.this.files.clear();
                        if (files != null) {
                            FileAdapter.this.files.addAll(files);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Example: cache of 3 and a new list of 4 replaces the cache and returns true. Equal sizes
     * where any index differsFrom the cached entry also replace it and return true. A null list
     * returns true only if the cache was non-empty. Any exception returns true so that refreshing
     * still happens.
     */
    public boolean canUpdateList(List<FileInfo> files) {

        boolean canUpdate = false;
        try {

            if (files == null) {
                if (cachedFiles != null && cachedFiles.size() > 0) {
                    cachedFiles = new ArrayList<>();
                    canUpdate = true;
                }
            } else {
                if(cachedFiles.size() != files.size()){
                    cachedFiles.clear();
                    cachedFiles.addAll(files);
                    canUpdate = true;
                }else if (cachedFiles.size() == files.size()) {
                    for (int i = 0; i < cachedFiles.size(); i++) {
                        if (cachedFiles.get(i).differsFrom(files.get(i))) {
                            cachedFiles.clear();
                            cachedFiles.addAll(files);
                            canUpdate = true;
                        }
                    }
                }
                logger.error("checkCanUpdate; canUpdate = " + canUpdate);
            }

            return canUpdate;
        } catch (Exception ex) {
            logger.error("Exception on checkCanUpdate: " + ex.getMessage());
        }


        return true;
    }

    public void confirmDeleteFiles() {
        // Counts the adapter's items, so a list still empty before the first refresh shows no
        // dialog.
        int fileCount = 0;
        if (fileAdapter != null) {
            fileCount = fileAdapter.getFileCount();
        }
        if (fileCount <= 0) {
            logger.info("deleteFiles: no file");
            return;
        }

        // Captured only for the timing log line.
        final int total = fileCount;
        DialogUtil.showDialogConfirmAndCancel(getString(R.string.delete_all_files_tip), this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    deleting = true;
                    cancelDelete.set(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            long beginTime = System.currentTimeMillis();
                            if (fileAdapter != null) {
                                fileAdapter.deleteAllFiles();
                            }
                            long endTime = System.currentTimeMillis();
                            long deleteCost = endTime - beginTime;
                            logger.info("deleteFiles time = " + (deleteCost) + "; count = " + total);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deleting = false;
                                    // Reloads from AlbumFileManager after deletion rather than
                                    // editing the adapter, and runs whether the delete finished or
                                    // was cancelled.
                                    scheduleRefresh();
                                    loadingLayout.setVisibility(View.GONE);
                                    cancelDelete.set(false);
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While deleting, every key is consumed so that focus moves and clicks cannot start other
        // actions; Back only requests cancellation.
        if (deleting) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                cancelDelete.set(true);
            }
            //需要拦截该事件,避免触发其他按钮事件
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shown for the whole delete-all run and hidden in the completion callback on the UI thread.
     */
    public RelativeLayout loadingLayout;

    protected void bindViews() {
        allFilesLayout = findViewById(R.id.layout_all_files);
        emptyLayout = findViewById(R.id.layout_guide_view);
        recyclerView = findViewById(R.id.files_activity_recyclerView);
        helpCard = findViewById(R.id.file_activity_help);

        emptyImage = findViewById(R.id.file_empty_image);
        emptyText = findViewById(R.id.file_empty_text);

        titleText = findViewById(R.id.album_activity_title);
        playCard = findViewById(R.id.album_activity_play);
        deleteCard = findViewById(R.id.file_activity_delete);
        loadingLayout = findViewById(R.id.loadingLayout);
        // Gives the play card initial focus; the first list row gets focus later, when it is first
        // bound.
        playCard.requestFocus();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();

        initViews4();
        bindClickListeners();
        Intent intent = getIntent();
        // Defaults to true, so the guide layout swaps to the list on the first non-empty refresh
        // unless the caller passes false.
        showGuide = intent.getBooleanExtra("key_isShowGuide", true);
        themeKey = intent.getStringExtra("theme_key");
        themeTitle = intent.getStringExtra("theme_title");

        titleText.setText(themeTitle);
        helpCard.setVisibility(View.GONE);


    }

    @Override
    public void onFileChanged(String directory) {

        scheduleRefresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showRateMeIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so removal dialogs are raised only while the screen is visible.
        VolumeManager.getInstance().addVolumeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VolumeManager.getInstance().removeVolumeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Added in onCreate; the manager would otherwise keep this screen.
        AlbumFileManager.getInstance().removeFileChangeListener(this);
    }

    @Override
    protected int getContentLayoutId() {
        // Returns activity_music_file when isPortrait() is true and activity_music_file_portrait
        // otherwise; FileAdapter reads the same flag to decide whether to hide date and size.
        return MirrorApplication.getInstance().isPortrait()?R.layout.activity_music_file:R.layout.activity_music_file_portrait;
    }

}
