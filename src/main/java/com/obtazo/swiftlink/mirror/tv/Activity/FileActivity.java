/*
 * Lists the received files that AlbumFileManager reports as other items, lets the user open or
 * delete them from a TV remote, and switches to a step-by-step sending guide with a download QR
 * code. File-change callbacks go through requestRefresh, which merges bursts of requests into runs
 * on the main handler. Each run compares the new list with lastFileList and passes it to
 * FileAdapter only when it differs. Every adapter change reaches dataObserver, which toggles the
 * empty views and leaves the guide once files exist. Deleting all files runs on a worker thread
 * while deleting and cancelDelete block refreshes and route the back key to cancelling.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import base.BaseVideoActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.analytics.model.EventFileItemInfo;
import com.obtazo.swiftlink.mirror.analytics.model.EventFileItemMoreInfo;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumItem;
import com.obtazo.swiftlink.mirror.tv.album.MediaItemDisplayActivity;
import com.obtazo.swiftlink.mirror.tv.album.MusicPlayerActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.SpacesItemDecoration;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.RateMeDialog;

import app.analytics.AnalyticsManager;
import app.util.AppChooser;
import app.util.CommonUtils;
import app.util.FileUtils;
import app.util.ByteFormat;
import app.util.PermissionUtil;
import app.util.ToastUtil;
import app.volume.VolumeListener;
import app.volume.VolumeManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class FileActivity extends BaseVideoActivity implements AlbumFileManager.OnFileChangeListener, VolumeListener {
    /**
     * Static flag that lets another screen ask for one album success to be counted;
     * showRateMeIfNeeded consumes it once and clears it.
     */
    public static boolean pendingAlbumReset;
    private final int viewModeList = 0x1;
    private final int viewModeGrid = 0x2;
    /**
     * A span count of 1 makes the grid a single-column list.
     */
    protected GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
    protected int selectedIndex = 0;
    protected ColorfulStrokeCard viewCard;
    protected ColorfulStrokeCard helpCard;
    protected ColorfulStrokeCard deleteCard;
    protected RecyclerView fileRecyclerView;
    protected TextView topHintText;
    protected TextView bottomHintText;
    protected ImageView topHintIcon;
    protected ImageView qrCodeImage;
    protected TextView deviceNameText;
    protected TextView wifiNameText;
    protected ImageView wifiIconImage;
    private FileAdapter fileAdapter;
    private ConstraintLayout allFilesLayout;
    private LinearLayout guideLayout;
    private boolean showGuideOnStart;
    private ConstraintLayout videoCardLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    private TextView step1Title;
    private TextView step2Title;
    private TextView step3Title;
    public  RelativeLayout loadingLayout;
    private ScrollView fileScrollView;
    /**
     * Last view that held focus, kept by the global focus listener from onCreate so focus can be
     * restored when it drops to nothing.
     */
    private View lastFocusedView;
    private Logger logger = Logger.getLogger("FileActivity");

    @Override
    protected int getContentLayoutId() {
        if (MirrorApplication.getInstance().isPortrait()) {
            return R.layout.activity_file;
        } else {
            return R.layout.activity_file_portrait;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Both back buttons go through onBackPressed, so pressing either one while help is open
        // returns to the file list instead of closing the screen.
        findViewById(R.id.file_activity_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.album_activity_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    protected ConstraintLayout getVideoContainer() {
        return videoCardLayout;
    }

    @Override
    protected int getCoverImageRes() {
        return R.mipmap.share_files;
    }

    @Override
    protected Uri getVideoUri() {
        // Builds an android.resource URI that points at the raw guide video inside this app's own
        // package.
        return Uri.parse("android.resource://" + MirrorApplication.getInstance().getPackageName() + "/" + R.raw.file_video);
    }

    @Override
    public void onVolumeRemoved(String volumeName, boolean isRemoved) {
        // Only an actual removal shows the dialog; a call with isRemoved false does nothing.
        if (!isRemoved) {
            return;
        }

        try {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FileActivity.this, android.R.style.Theme_Material_Light_Dialog);
            View dialogView = LayoutInflater.from(FileActivity.this).inflate(R.layout.dialog_usb_device_removed, null);
            ColorfulStrokeCard confirmBtn = dialogView.findViewById(R.id.permission_request_confirm);
            TextView content_tv = dialogView.findViewById(R.id.permission_request_content);
            // The removed volume name replaces the [DEVICE_PATH] placeholder in the second line of
            // the message.
            String dialogDesc = getString(R.string.tip_usb_device_removed) + "\n" +
                    getString(R.string.tip_usb_device_removed_path).replace("[DEVICE_PATH]", volumeName);
            content_tv.setText(dialogDesc);
            Dialog dialog = dialogBuilder.create();
            // The custom view is set after show() because AlertDialog builds its own content when
            // first shown, which would replace a view set earlier.
            dialog.show();
            dialog.getWindow().setContentView(dialogView);
            dialog.getWindow().setGravity(Gravity.CENTER);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } catch (Exception ex) {
            // Any failure while building or showing the dialog is only logged, so a volume event
            // cannot crash the screen.
            logger.info("OnVolumeRemoved , ex:" + ex.toString());
        }
    }

    /**
     * Holders are reused for different rows, so the listeners made in onCreateViewHolder read the
     * current item from here and not from a captured position.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView dateText;
        TextView sizeText;
        ImageView iconImage;
        AlbumItem file;

        public FileViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.file_item_name);
            dateText = itemView.findViewById(R.id.file_item_date);
            iconImage = itemView.findViewById(R.id.file_item_icon);
            sizeText = itemView.findViewById(R.id.file_item_size);
        }

        public AlbumItem getFile() {
            return file;
        }

        public void setFile(AlbumItem file) {
            this.file = file;
        }
    }

    public class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {

        /**
         * The item list is replaced only on the UI thread in refreshList and is read by the delete
         * worker through a snapshot.
         */
        private CopyOnWriteArrayList<AlbumItem> files = new CopyOnWriteArrayList<>();
        private Activity activity;
        /**
         * Renders the modified time as year-month-day, then hour and minute on a 24-hour clock.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");

        private boolean focusFirstItem = false;
        FileAdapter(Activity activity) {
            this.activity = activity;

        }

        /**
         * Runs on the worker thread started by deleteAllFiles and deletes only files that still
         * exist. It never edits the adapter list; the list is rebuilt by the requestRefresh that
         * runs after the worker finishes. A cancel stops the loop before the next file, so files
         * already deleted stay deleted, and a failed delete is only logged before the loop moves
         * on.
         */
        public void deleteFiles() {
            if (this.files == null || this.files.isEmpty()) {
                return;
            }

            List<AlbumItem> snapshot;
            synchronized (this.files) { // copy for iteration
                snapshot = new ArrayList<>(this.files);
            }

            // A snapshot can still be empty if refreshList cleared the list between the first
            // check and the copy.
            if (snapshot.isEmpty()) {
                return;
            }
            int count = 0;
            for (AlbumItem item : snapshot) {
                if (item != null) {
                    File file = item.getFile();
                    if (file != null && file.exists()) {
                        count ++;
                        try {
                            // pause briefly every 100 files
                            if (count % 100 == 0) {
                                Thread.sleep(50);
                                count++;
                            }
                            // stop when the user cancelled the deletion
                            if (cancelDelete.get()) {
                                logger.info("Cancel on file.delete() " + file.getAbsolutePath());
                                return;
                            }
                            if (!file.delete()) {
                                logger.info("Failed on file.delete() " + file.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            logger.error("Failed to delete [" + file.getAbsolutePath() + "]; ex = " + e.getMessage());
                        }
                    }
                }
            }
        }

        /**
         * Returns 0 when there is no list; deleteAllFiles uses this to skip the confirm dialog
         * when there is nothing to delete.
         */
        public int getFileCount() {
            int count = 0;

            if (files != null) {
                count = files.size();
            }
            return count;
        }

        @Override
        public void onBindViewHolder(FileViewHolder fileViewHolder, int i) {
            // The flag set by requestFocusFirst takes effect only when row 0 is bound, so the
            // first row gets focus once it actually exists.
            if (i == 0 && focusFirstItem) {
                fileViewHolder.itemView.requestFocus();
                // focus the first item only once
                focusFirstItem = false;
            }
            AlbumItem file = files.get(i);
            // The icon is picked from the MIME type guessed from the file path, not from the
            // file's contents.
            fileViewHolder.iconImage.setImageResource(FileUtils.getFileIconRes(FileUtils.getMimeType(file.getFile().getAbsolutePath())));
            fileViewHolder.nameText.setText(file.getFile().getName());

            fileViewHolder.dateText.setText(dateFormat.format(new Date(file.getFile().lastModified())));
            fileViewHolder.sizeText.setText(ByteFormat.formatSize(file.getFile().length()));
            // When isPortrait() is false, the date and size fields are hidden and only the icon
            // and name stay visible.
            if (!MirrorApplication.getInstance().isPortrait()) {
                fileViewHolder.dateText.setVisibility(View.GONE);
                fileViewHolder.sizeText.setVisibility(View.GONE);
            }

            fileViewHolder.setFile(file);
        }


        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_item_view, viewGroup, false);
            // Long press is switched on only when the inflated root is a ColorfulStrokeCard.
            if (view instanceof ColorfulStrokeCard) {
                ColorfulStrokeCard card = (ColorfulStrokeCard) view;
                card.setSupportLongClick(true);
            }
            FileViewHolder holder = new FileViewHolder(view);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Deletes only the long-pressed file, and only after the user confirms; the
                    // file name replaces [FILE_NAME] in the prompt.
                    final AlbumItem item = holder.getFile();
                    DialogUtil.showDialogConfirmAndCancel(getString(R.string.delete_file).replace("[FILE_NAME]", item.getFile().getName()), FileActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Type, name, existence, isFile and canWrite are read before
                                // delete(), because a successful delete changes them; the values
                                // feed the failure log and the analytics event.
                                String fileFormat = FileUtils.getMimeType(item.getFile().getAbsolutePath());
                                String fileName = item.getFile().getName();
                                boolean isExist = item.getFile().exists();
                                boolean isFile = item.getFile().isFile();
                                boolean canWrite = item.getFile().canWrite();
                                String path = item.getFile().getAbsolutePath();
                                boolean deleteFile = item.getFile().delete();
                                boolean canRemove = false;
                                // The row leaves the list only when the file on disk was really
                                // deleted, so a failed delete keeps it visible.
                                if (deleteFile) {
                                    canRemove = files.remove(item);
                                }

                                // A failure either on disk or in the list removal shows the
                                // failure toast and logs the values read before the delete.
                                if (deleteFile && canRemove) {
                                    FileAdapter.this.notifyDataSetChanged();
                                } else {
                                    ToastUtil.getInstance().showShortTextToast(getString(R.string.failed_delete_file).replace("[FILE_NAME]", item.getFile().getName()), activity);
                                    logger.info("Failed to delete file: canDeleteFile = " + deleteFile
                                            + "; canRemove = " + canRemove
                                            + "; exist = " + isExist
                                            + "; isFile = " + isFile
                                            + "; canWrite = " + canWrite
                                            + "; path = " + path);
                                }
                                //Analytics data
                                EventFileItemInfo info = new EventFileItemInfo(fileFormat, fileName);
                                // The delete event is queued whatever the outcome, using the type
                                // and name read before the delete.
                                AnalyticsManager.getInstance().queueEvent(info.toJson(), NeroMessage.EVENT_FILE_ITEM_LONG_PRESSED_DELETE);
                            } catch (Exception e) {
                                logger.error("Exception on delete file, ex = "+e);
                            }

                        }
                    }, null);
                    // Returning true consumes the long press, so a plain click does not also fire.
                    return true;


                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlbumItem item = holder.getFile();
                    // A file that has vanished since the list was built is ignored silently.
                    if (item == null || item.getFile() == null || !item.getFile().exists()) {
                        return;
                    }
                    String fileFormat = FileUtils.getMimeType(item.getFile().getAbsolutePath());
                    String fileName = item.getFile().getName();
                    // The media type comes from both the MIME type and the file name; that type
                    // decides which screen opens below.
                    AlbumFileManager.MediaType fileType = AlbumFileManager.MediaType.fromMimeType(fileFormat,fileName);
                    logger.info("onClick fileType:" + fileType);
                    //Analytics Data
                    EventFileItemMoreInfo info = new EventFileItemMoreInfo(fileFormat, fileName, item.getFile().length(), 0, 0, EventFileItemMoreInfo.SUCCESS);

                    Intent intent;
                    // Album photos open AlbumActivity and report FAIL with their dimensions.
                    // Other photos and videos open MediaItemDisplayActivity. Music opens the
                    // player. Only the album-photo branch and the generic branch below queue
                    // EVENT_FILE_ITEM_CLICK.
                    if (fileType == AlbumFileManager.MediaType.Photo || fileType == AlbumFileManager.MediaType.Video) {
                        if(fileType == AlbumFileManager.MediaType.Photo && FileUtils.isAlbumFile(item.getFile())) {
                            AlbumActivity.launch(FileActivity.this);
                            info.setWidth(item.getWidth());
                            info.setHeight(item.getHeight());
                            info.setResult(EventFileItemMoreInfo.FAIL);
                            AnalyticsManager.getInstance().queueEvent(info.toJson(), NeroMessage.EVENT_FILE_ITEM_CLICK);
                            return;
                        }
                        // Both the "from" value 1 and is_only_one are passed to
                        // MediaItemDisplayActivity along with the path.
                        intent = new Intent(FileActivity.this, MediaItemDisplayActivity.class);
                        intent.putExtra("item_path", item.getFile().getAbsolutePath());
                        intent.putExtra("from", 1);
                        intent.putExtra("is_only_one", true);
                    } else if (fileType == AlbumFileManager.MediaType.Music) {
                        intent =  new Intent(FileActivity.this, MusicPlayerActivity.class);
                        intent.putExtra("item_path", item.getFile().getAbsolutePath());
                    } else {
                        // The match is on the raw name ending and is case-sensitive. Any name
                        // ending in "pdf" opens the PDF viewer, with or without a dot, one ending in
                        // "apk" the screen that helps install it.
                        if (item.getFile().getName().endsWith("pdf")) {
                                // The PDF and APK branches start their own screen and return
                                // without queuing a click event.
                                intent = PdfOpenActivity.createIntent(FileActivity.this, item.getFile().getAbsolutePath());
                                startActivity(intent);
                                return;
                        } else if (item.getFile().getName().endsWith("apk")) {
                                intent = new Intent(FileActivity.this, ToExplorerActivity.class);
                                intent.putExtra("KEY_FILE_PATH", item.getFile().getAbsolutePath());
                                startActivity(intent);
                                return;
                        } else if (item.getFile().getName().endsWith("apk")) {
                        }

                        // When no installed app accepts the file, it is shown in WebViewActivity,
                        // and the event records FAIL.
                        boolean openResult = AppChooser.openFile(FileActivity.this, item.getFile());
                        // If AppChooser found a handler it has already started it, so only the
                        // failure path launches anything here.
                        if (!openResult) {
                            // no app can open the file, fall back to WebViewActivity
                            logger.info("No app found, fallback to WebView");
                            info.setResult(EventFileItemMoreInfo.FAIL);
                            startActivity(WebViewActivity.createIntent(FileActivity.this, item.getFile().getAbsolutePath()));
                        }
                        //analytics to track open file type
                        AnalyticsManager.getInstance().queueEvent(info.toJson(), NeroMessage.EVENT_FILE_ITEM_CLICK);
                        return;
                    }
                    // Only the photo/video and music branches reach this line; neither of them
                    // queues a click event.
                    startActivity(intent);
                }
            });

            return holder;
        }
        /**
         * Sets a flag that the next bind of row 0 reads; it does not move focus by itself.
         */
        public void requestFocusFirst() {
            focusFirstItem = true;
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        /**
         * Runs on the UI thread even when called from elsewhere, and rebuilds the list from
         * scratch. Names ending in ".tmp" are skipped, and a null list empties the adapter. The
         * final notifyDataSetChanged reaches dataObserver.
         */
        void refreshList(final List<AlbumItem> newList) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (FileAdapter.this.files) {
                        FileAdapter.this.files.clear();
                        if(newList != null) {
                            for (final AlbumItem file: newList) {
                                if (file.getFile().getName().endsWith(".tmp")) continue;
                                FileAdapter.this.files.add(file);
                            }
                        }
                    }
                    FileAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Does nothing once rating is done. Otherwise it folds in a pending album success first, so
     * the count it checks already includes it.
     */
    private void showRateMeIfNeeded() {
        if (MirrorApplication.getInstance().isRateMeDone()) return;
        if (pendingAlbumReset) {
            MirrorApplication.getInstance().incrementAlbumSuccessCount();
            pendingAlbumReset = false;
        }
        if (MirrorApplication.getInstance().hasEnoughAlbumSuccesses()) {
            RateMeDialog.shwoRateMeDialog(this, getSupportFragmentManager());
        } else {
            logger.info("FileActivity AlbumSuccessCount = " + MirrorApplication.getInstance().getAlbumSuccessCount());
        }
    }

    private boolean guideShown = false;
    private boolean helpRequested = false;

    private void loadQrCode(String codeString) {
        // Without a QR image view in the inflated layout there is nothing to draw into.
        if (this.qrCodeImage == null) {
            return;
        }
        final String qrCodeText = codeString;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // QR code is drawn at 200dp
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                Bitmap bitmap = CommonUtils.createQrCodeBitmap(qrCodeText, size, size);
                qrCodeImage.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Last list accepted by checkCanUpdate. Holding the same AlbumItem references lets the next
     * refresh find what changed.
     */
    List<AlbumItem> lastFileList = new ArrayList<AlbumItem>();


    /**
     * findViews must already have run, since every field used here comes from it. The first
     * refresh only posts a task to the main handler, so it runs after onCreate finishes, by which
     * time dataObserver is registered and showGuideOnStart is set.
     */
    private void initRecyclerView() {
        bindNetworkIcon(this.wifiIconImage);
        bindNetworkText(this.wifiNameText);
        bindDeviceName(this.deviceNameText);
        this.showDownloadQrCode();
        if (this.topHintIcon != null) {
            bindNetworkIcon(this.topHintIcon);
        }
        if (this.bottomHintText != null) {
            bindNetworkText(this.bottomHintText);
        }
        if (this.topHintText != null) {
            bindDeviceName(this.topHintText);
        }

        fileRecyclerView.setLayoutManager(layoutManager);
        fileRecyclerView.setFocusable(false);

        fileAdapter = new FileAdapter(this);
        fileRecyclerView.setAdapter(fileAdapter);
        SpacesItemDecoration decoration = new SpacesItemDecoration(this, 8, 0, true);
        decoration.setDrawable(new ColorDrawable(getColor(R.color.color_565656)));
        fileRecyclerView.addItemDecoration(decoration);
        AlbumFileManager.getInstance().addFileChangeListener(this);
        // On Android 13 and later the storage read permission is not checked here. On older
        // versions, without it, a permission dialog is shown and no refresh is requested.
        if (AlbumFileManager.isAndroid13OrLater() || PermissionUtil.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            this.requestRefresh();
        } else {
            PermissionUtil.showStoragePermissionDialog(this, getSupportFragmentManager());
        }
        fileAdapter.registerAdapterDataObserver(dataObserver);
        // Triggers dataObserver right away on the still-empty list, so the empty image and text
        // appear until the first refresh fills it.
        fileAdapter.notifyDataSetChanged();
        if (fileAdapter != null) {
            fileAdapter.requestFocusFirst();
        }

    }

    private void showDownloadQrCode() {
        // No QR code is drawn unless the connection info exists and reports itself valid.
        ConnectionInfo connectionInfo = MirrorManager.getInstance().getConnectionInfo();
        if (connectionInfo != null && connectionInfo.isValid()) {
            // Addresses starting with 169.254 are IPv4 link-local, so no download QR code is shown
            // for them.
            if (connectionInfo.getIp().startsWith("169.254")) {
                return;
            }
            loadQrCode(connectionInfo.getQRCodeDownloadString());
        }
    }

    /**
     * The layouts switch only when the guide is visible or a video is scheduled. Focus always
     * moves to the help card, even when nothing switched.
     */
    private void showFileList() {
        if (guideShown || videoScheduled.get()) {
            this.stopVideo();
            guideShown = false;
            helpRequested = false;
            allFilesLayout.setVisibility(View.VISIBLE);
            guideLayout.setVisibility(View.GONE);
        }
        helpCard.requestFocus();
    }

    private void bindClickListeners() {
        // The scroll view is kept out of focus so the D-pad moves between the cards; up and down
        // scrolling while the guide is shown is done in dispatchKeyEvent instead.
        fileScrollView.setFocusable(false);
        fileScrollView.setFocusableInTouchMode(false);
        viewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileList();
            }
        });
        helpCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // helpRequested lets onBackPressed return to the list instead of closing the
                // screen.
                helpRequested = true;
                showGuide();

            }
        });
        deleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAllFiles();
            }
        });
    }

    /**
     * Set on the UI thread before the delete worker starts and cleared after it ends. While true,
     * requestRefresh does nothing and every key press is consumed.
     */
    boolean deleting = false;
    /**
     * Read by the delete worker before each file; the back key sets it during a delete, and it is
     * reset both before and after each run.
     */
    private final AtomicBoolean cancelDelete = new AtomicBoolean(false);
    /**
     * Only onChanged is overridden; every adapter update in this file uses notifyDataSetChanged,
     * so each one lands here.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if(fileAdapter.getItemCount() == 0){
                emptyText.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
            }else {
                emptyText.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                // Any non-empty list pulls the screen out of the guide, even when it was opened in
                // guide mode.
                showFileList();
            }
            super.onChanged();
        }
    };

    /**
     * Always runs on the main looper. It consumes one pending request per run and sets refreshIdle
     * again only when nothing more is pending. For example, a second request that arrives before
     * the first posted run only schedules a delayed run 3000 ms later. The first run then consumes
     * the shared pending flag, so the delayed run finds nothing pending and just marks the
     * refresher idle.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshScheduled = false;
            if (!refreshPending) {
                refreshIdle = true;
                return;
            }

            refreshPending = false;
            // The refresh runs inline on the main thread; refreshPending can only be set again
            // during it if requestRefresh is called while it runs.
            refreshFilesAsync();

            if (refreshPending) {
                scheduleRefresh(false);
            } else {
                refreshIdle = true;
            }
        }
    };
    /**
     * Bound to the main looper, so refreshTask and the view changes it leads to run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * refreshScheduled means a run is already queued, refreshPending that a request has not been
     * served yet, and refreshIdle that no run is queued or running.
     */
    boolean refreshScheduled = false;
    boolean refreshPending = false;
    boolean refreshIdle = true;

    /**
     * Requests made during a bulk delete are dropped; deleteAllFiles issues one request after it
     * finishes. When idle, it clears queued runs and posts one right away; otherwise it queues at
     * most one delayed run.
     */
    private void requestRefresh() {
        if (deleting) return;
        refreshPending = true;
        if (refreshIdle) {
            refreshIdle = false;
            mainHandler.removeCallbacks(refreshTask);
            mainHandler.post(refreshTask);
        } else {
            scheduleRefresh(true);
        }
    }

    /**
     * Fetches the current item list and returns early when checkCanUpdate sees no change, so a
     * repeated callback does not rebuild the adapter.
     */
    private void refreshFilesAsync() {
        logger.info("refreshFilesAsync");
        final List<AlbumItem> otherList = AlbumFileManager.getInstance().getOtherItems();
        if (!checkCanUpdate(otherList)) {
            logger.info("Not need to refresh files");
            return;
        }
        // When the screen opened on the guide and files exist, it switches to the list and clears
        // showGuideOnStart, so back then closes the screen normally.
        if (showGuideOnStart && otherList.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    allFilesLayout.setVisibility(View.VISIBLE);
                    guideLayout.setVisibility(View.GONE);
                    showGuideOnStart = false;
                }
            });
        }
        fileAdapter.refreshList(otherList);
    }
    /**
     * At most one run is queued at a time; a delayed run waits 3000 ms and an immediate one is
     * just posted.
     */
    private void scheduleRefresh(boolean delay) {
        if (refreshScheduled) return;
        refreshScheduled = true;
        if (delay) {
            mainHandler.postDelayed(refreshTask, 3000);
        } else {
            mainHandler.post(refreshTask);
        }
    }
    private void bindStepTitles() {
        step1Title = this.findViewById(R.id.file_step1_title);
        step2Title = this.findViewById(R.id.file_step2_title);
        step3Title = this.findViewById(R.id.file_step3_title);

        // Each step line is the step label, a space, and the step text with the app name put in
        // for [PRODUCT_NAME].
        step1Title.setText(this.getString(R.string.step_1) + " " + this.getString(R.string.file_send_step1_content).replace("[PRODUCT_NAME]", this.getString(R.string.app_name)));
        step2Title.setText(this.getString(R.string.step_2) + " " + this.getString(R.string.file_send_step2_content).replace("[PRODUCT_NAME]", this.getString(R.string.app_name)));
        step3Title.setText(this.getString(R.string.step_3) + " " + this.getString(R.string.file_send_step3_content_send).replace("[PRODUCT_NAME]", this.getString(R.string.app_name)));
    }

    /**
     * Repeated calls while the guide is already visible do nothing. Focus moves to the view card
     * so the D-pad can go back to the list, and the video is scheduled only when isPortrait() is
     * true.
     */
    private void showGuide() {
        if (!guideShown) {
            guideShown = true;
            allFilesLayout.setVisibility(View.GONE);
            guideLayout.setVisibility(View.VISIBLE);
            viewCard.requestFocus();
            allFilesLayout.setVisibility(View.GONE);
            guideLayout.setVisibility(View.VISIBLE);
            if(MirrorApplication.getInstance().isPortrait()){
                this.scheduleVideo();
            }
        }
    }

    /**
     * Must run before initRecyclerView and bindClickListeners, which use the fields filled in here
     * without checking them.
     */
    protected void findViews() {
        allFilesLayout = findViewById(R.id.layout_all_files);
        guideLayout = findViewById(R.id.layout_guide_view);

        deviceNameText = findViewById(R.id.file_activity_device_name);
        wifiNameText = findViewById(R.id.file_activity_wifi_name);
        wifiIconImage = findViewById(R.id.file_activity_activity_wifi_icon);
        qrCodeImage = findViewById(R.id.file_activity_download_qrcode);
        fileRecyclerView = findViewById(R.id.files_activity_recyclerView);
        viewCard = findViewById(R.id.file_activity_view);
        helpCard = findViewById(R.id.file_activity_help);
        deleteCard = findViewById(R.id.file_activity_delete);
        emptyImage = findViewById(R.id.file_empty_image);
        emptyText = findViewById(R.id.file_empty_text);
        videoCardLayout = findViewById(R.id.file_video_card);
        fileScrollView = findViewById(R.id.file_scroll);
        loadingLayout = findViewById(R.id.loadingLayout);
        bindStepTitles();
    }

    /**
     * Returns true when the list differs from lastFileList, and then stores the new list. A null
     * list counts as a change only when the stored list had items; it then resets the stored list.
     * A different size is a change. With equal sizes, items are compared pairwise with
     * isFileChanged; for example, three stored items against three new ones where only the second
     * changed gives true. Any exception returns true, so an error forces a refresh.
     */
    public boolean checkCanUpdate(List<AlbumItem> result) {
        boolean canUpdate = false;
        try{

            if(result == null){
                if(lastFileList != null && lastFileList.size() > 0){
                    lastFileList = new ArrayList<>();
                    return true;
                }
                else {
                    return false;
                }
            }

            if (lastFileList.size() != result.size()) {
                lastFileList.clear();
                lastFileList.addAll(result);
                canUpdate = true;
            } else if (lastFileList.size() == result.size()) {
                int size = lastFileList.size();
                for (int i = 0; i < size; i++) {
                    if (lastFileList.get(i).isFileChanged(result.get(i))) {
                        lastFileList.clear();
                        lastFileList.addAll(result);
                        canUpdate = true;
                    }
                }
                logger.error("checkCanUpdate; canUpdate = " + canUpdate);
            }
            return canUpdate;
        }
        catch (Exception ex)
        {
            logger.error("Exception on checkCanUpdate: " + ex.getMessage());
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While deleting, all keys are consumed so the user cannot move around or leave; only back
        // has an effect, and it requests the cancel.
        if (deleting){
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                cancelDelete.set(true);
            }
            return true;
        }
        // The guide's scroll view cannot take focus, so up and down jump it to the top or bottom
        // directly.
        if (guideShown) {
            int k = event.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_UP) {
                fileScrollView.fullScroll(ScrollView.FOCUS_UP);
                return true;
            } else if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                fileScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the guide only when help was opened from the list; a screen opened in guide
        // mode closes instead.
        if (helpRequested && !showGuideOnStart) {
            showFileList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findViews, initRecyclerView and bindClickListeners must run in this order, since each
        // uses views the previous step set up.
        super.onCreate(savedInstanceState);
        findViews();
        initRecyclerView();
        bindClickListeners();

        Intent data = getIntent();
        // With no "key_isShowGuide" extra the screen starts in guide mode. It is read after
        // initRecyclerView, but the posted first refresh runs only after onCreate returns, so it
        // sees this value.
        showGuideOnStart = data.getBooleanExtra("key_isShowGuide", true);

        getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldView, View newView) {
                // When focus drops to nothing, the last focused view gets it back. If that fails,
                // for example because no view was recorded yet, the view card takes focus when the
                // guide is shown and the help card otherwise.
                if (newView == null) {
                    try {
                        lastFocusedView.requestFocus();
                    } catch (Exception ex) {
                        findViewById(guideShown ? R.id.file_activity_view : R.id.file_activity_help).requestFocus();
                    }
                } else {
                    lastFocusedView = newView;
                }
            }
        });

    }

    @Override
    public void onFileChanged(String formerPath) {
        // Every file change from AlbumFileManager goes through the merging in requestRefresh,
        // whatever the path.
        requestRefresh();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check for rate me
        showRateMeIfNeeded();
        if (showGuideOnStart) {
            showGuide();
        } else {
            this.showFileList();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so volume-removed dialogs only appear while
        // the screen is visible.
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
    /**
     * The count taken here is only used in the timing log; the worker deletes whatever the adapter
     * holds when it takes its snapshot.
     */
    public void deleteAllFiles() {
        int n = 0;
        if (fileAdapter != null){
            n = fileAdapter.getFileCount();
        }

        if (n <= 0){
            logger.info("deleteFiles: no file");
            return ;
        }

        final int count = n;
        String tip_delete = this.getString(R.string.delete_all_files_tip);
        DialogUtil.showDialogConfirmAndCancel(tip_delete, FileActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // deleting is set before the worker starts, so keys and refresh requests are
                    // blocked for the whole run.
                    deleting = true;
                    cancelDelete.set(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            if (fileAdapter != null){
                                fileAdapter.deleteFiles();
                            }
                            long time = System.currentTimeMillis() - start;
                            logger.info("deleteFiles time = " + time + "; count = " + count);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // deleting is cleared before requestRefresh because
                                    // requestRefresh does nothing while it is set; the refresh
                                    // then rebuilds the list from the files that remain.
                                    deleting = false;
                                    requestRefresh();
                                    loadingLayout.setVisibility(View.GONE);
                                    cancelDelete.set(false);
                                }
                            });
                        }
                    }).start();
                }catch (Exception e){
                    logger.error("Exception on delete file, ex = "+e);
                }

            }
        }, null);
    }
}
