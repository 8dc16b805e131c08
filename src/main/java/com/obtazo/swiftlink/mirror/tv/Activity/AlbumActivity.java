/*
 * Shows one album of photos and videos on a TV screen as a D-pad grid, chosen by the theme key in
 * the launch intent, and lets the user play, download, delete and pick music for it. File-change
 * callbacks call requestRefresh, a throttled runner on the main looper calls refreshFiles, which
 * compares the new list with the mediaItems snapshot and hands changed lists to AlbumAdapter,
 * whose data observer switches the empty-state views. Server-backed items report download progress
 * to their AlbumViewHolder, which redraws a progress overlay. While the album is empty, a guide
 * with a QR code, connection steps and an intro video replaces the grid. Bulk deletion runs on a
 * worker thread, during which key input is swallowed and Back only sets a cancel flag.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import base.BaseVideoActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.analytics.model.EventFileItemInfo;
import com.obtazo.swiftlink.mirror.analytics.model.EventPlayAlbum;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumItem;
import com.obtazo.swiftlink.mirror.tv.album.AlbumShowActivity;
import com.obtazo.swiftlink.mirror.tv.album.AlbumShowWithVideoActivity;
import com.obtazo.swiftlink.mirror.tv.album.MediaItemDisplayActivity;
import com.obtazo.swiftlink.mirror.tv.album.MultipleFileDownloader;
import com.obtazo.swiftlink.mirror.tv.album.MusicSelecterActivity;
import com.obtazo.swiftlink.mirror.tv.album.MusicSelecterManager;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.VerticalGridView.FocusVerticalGridView;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.RateMeDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import app.analytics.AnalyticsManager;
import app.download.client.DownloadListener;
import app.download.client.WallPaperManager;
import app.util.CommonUtils;
import app.util.DownloadState;
import app.util.FileUtils;
import app.util.MediaUtils;
import app.util.PermissionUtil;
import app.util.SpanUtil;
import app.util.TaskResult;
import app.util.ToastUtil;
import app.volume.VolumeListener;
import app.volume.VolumeManager;

/**
 * Listens to AlbumFileManager for file changes from setupRecyclerView until onDestroy, and to
 * VolumeManager for removed volumes between onStart and onStop.
 */
public class AlbumActivity extends BaseVideoActivity implements AlbumFileManager.OnFileChangeListener, VolumeListener {

    // ===================================================================================
    // Fields
    // ===================================================================================
    private final Logger log = Logger.getLogger("AlbumActivity");

    private final int portraitSpan = 1;
    private final int landscapeSpan = 2;
    // UI components
    protected ImageView qrCodeImage;
    private TextView deviceName;
    private ColorfulStrokeCard helpIconButton;
    private ConstraintLayout guideLayout;
    private ConstraintLayout showAlbumLayout;
    private TextView step1Title, step2Title, step3Title;
    private ConstraintLayout videoCardLayout;

    private TextView titleText;
    protected ColorfulStrokeCard playCard;
    protected ColorfulStrokeCard downloadCard;
    protected ColorfulStrokeCard deleteCard;
    protected FocusVerticalGridView gridView;
    private ImageView emptyImage;
    private TextView emptyText;
    private ColorfulStrokeCard helpCard;
    private ColorfulStrokeCard selectMusicCard;
    private TextView selectMusicText;
    private LinearLayout musicView;
    // Data and state
    private AlbumAdapter adapter;
    private String themeKey;
    private String themeTitle;
    private boolean videoTheme;
    /**
     * True while the guide layout replaces the album layout; it changes D-pad scrolling, what Back
     * does and which back button takes focus when focus is lost.
     */
    private boolean guideVisible = false;
    /**
     * When set, the next refreshFiles skips the hasFileChanges comparison and always reloads; it
     * is set after a bulk delete in a custom album.
     */
    boolean mustRefreshFiles = false;
    /**
     * True from the bulk-delete confirmation until the worker thread finishes; dispatchKeyEvent
     * consumes every key while it is set.
     */
    boolean deleting = false;
    /**
     * Shared between the UI thread, which sets it when Back is pressed during a bulk delete, and
     * the delete worker thread, which checks it before each file; it is reset both before and
     * after each bulk delete.
     */
    private final AtomicBoolean cancelDelete = new AtomicBoolean(false);
    public RelativeLayout loadingLayout;
    /**
     * helpShown records whether the guide was opened through a help button rather than shown
     * automatically for an empty album, and hasItems records whether mediaItems held items at that
     * moment; refreshFiles auto-hides the guide only when one of them is false.
     */
    boolean helpShown = false;
    boolean hasItems = false;
    private ScrollView scrollView;
    private View lastFocusedView;
    /**
     * Runs on every notifyDataSetChanged from the adapter. For the two FROM_FILE themes an empty
     * album keeps the grid visible and hides the help card; for every other theme an empty album
     * hides the grid and offers the help card instead.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (adapter.getItemCount() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
                if ("MY_ALBUM_FROM_FILE_PHOTO".equalsIgnoreCase(themeKey) || "MY_ALBUM_FROM_FILE_VIDEO".equalsIgnoreCase(themeKey)) {
                    helpCard.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                } else {
                    helpCard.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                }
            } else {
                emptyText.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                helpCard.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
            super.onChanged();
        }
    };
    /**
     * Static flag set outside this class; checkRateMe consumes it once, turning it into one
     * increment of the stored album success count.
     */
    public static boolean albumSuccessReported;
    private boolean deleteRequested = false;
    private String selectedMusicName = "my";

    // ===================================================================================
    // Lifecycle Methods
    // ===================================================================================
    /**
     * Opens the photo album (theme MY_ALBUM_PHOTO), e.g. for an album photo chosen in the file list.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtra("theme_key", "MY_ALBUM_PHOTO");
        intent.putExtra("theme_title", context.getString(R.string.my_album_photo));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme extras are read before bindViews because bindViews and setupRecyclerView
        // already depend on themeKey and videoTheme.
        super.onCreate(savedInstanceState);

        // Initialize from intent
        Intent intent = getIntent();
        themeKey = intent.getStringExtra("theme_key");
        themeTitle = intent.getStringExtra("theme_title");
        videoTheme = intent.getBooleanExtra("is_video_theme", false);

        // Initialize UI and setup
        bindViews();
        setupRecyclerView();
        setupClickListeners();

        titleText.setText(themeTitle);

        // Initialize empty state text based on album type
        if ("MY_ALBUM_PHOTO".equalsIgnoreCase(themeKey) || "MY_ALBUM_FROM_FILE_PHOTO".equalsIgnoreCase(themeKey)) {
            emptyText.setText(R.string.album_no_photo);
        } else if ("MY_ALBUM_VIDEO".equalsIgnoreCase(themeKey) || "MY_ALBUM_FROM_FILE_VIDEO".equalsIgnoreCase(themeKey)) {
            emptyText.setText(R.string.album_no_video);
        } else if ("MY_ALBUM_ALL".equalsIgnoreCase(themeKey)) {
            emptyText.setText(R.string.album_empty);
        }

        // For the three MY_ALBUM themes the guide starts visible: setupRecyclerView only posts the
        // first refresh to the handler, so the adapter is still empty here, and refreshFiles hides
        // the guide once items arrive.
        if ("MY_ALBUM_PHOTO".equalsIgnoreCase(themeKey)
                || "MY_ALBUM_VIDEO".equalsIgnoreCase(themeKey)
                || "MY_ALBUM_ALL".equalsIgnoreCase(themeKey)) {
            if (adapter == null || adapter.getItemCount() <= 0) {
                showGuide(false);
            }
        }

        // Keeps D-pad focus from being lost: when focus moves to nothing it returns to the last
        // focused view, and if none was recorded yet the resulting exception falls back to the
        // back button of whichever layout is showing.
        getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            if (newFocus == null) {
                try {
                    lastFocusedView.requestFocus();
                } catch (Exception e) {
                    if (guideVisible) {
                        findViewById(R.id.album_back).requestFocus();
                    } else {
                        findViewById(R.id.album_activity_back).requestFocus();
                    }
                }
            } else {
                lastFocusedView = newFocus;
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // During a bulk delete every key event is consumed so the grid cannot be used; Back, on
        // both its down and up events, only asks the worker thread to stop before its next file.
        if (!deleting) {
            return super.dispatchKeyEvent(event);
        } else {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                cancelDelete.set(true);
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a guide the user opened through a help button and returns focus to the
        // help card; a guide shown automatically for an empty album, or the album itself, closes
        // the activity.
        if (guideVisible && helpShown) {
            hideGuide();
            helpCard.requestFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clean up listeners
        AlbumFileManager.getInstance().removeFileChangeListener(this);

        // Unregister observers
        try {
            adapter.unregisterAdapterDataObserver(dataObserver);
        } catch (Exception e) {
            log.info("onDestroy: " + e.getMessage());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the music name, which may have changed in MusicSelecterActivity, then checks
        // whether the rate-me dialog is due.
        selectMusicText.setText(MusicSelecterManager.getInstance().getSelectedMusicName());
        checkRateMe();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so removed-volume dialogs appear only while the
        // activity is started.
        VolumeManager.getInstance().addVolumeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VolumeManager.getInstance().removeVolumeListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The QR code is rebuilt each time the window regains focus, so it follows the current
        // connection info.
        if (hasFocus) {
            refreshQrCode();
        }
    }

    @Override
    protected int getContentLayoutId() {
        if (MirrorApplication.getInstance().isPortrait()) {
            return R.layout.activity_album;
        } else {
            return R.layout.activity_album_portrait;

        }
    }

    // ===================================================================================
    // UI Initialization
    // ===================================================================================

    protected void bindViews() {
        // Looks up every view the activity uses; it must run before setupRecyclerView and
        // setupClickListeners, which dereference these fields.
        qrCodeImage = findViewById(R.id.family_album_download_qrcode);
        deviceName = findViewById(R.id.album_device_name);
        helpIconButton = findViewById(R.id.album_help_icon_button);
        guideLayout = findViewById(R.id.album_guide);
        showAlbumLayout = findViewById(R.id.layout_show_album);
        titleText = findViewById(R.id.album_activity_title);
        playCard = findViewById(R.id.album_activity_play);
        downloadCard = findViewById(R.id.album_activity_download);
        deleteCard = findViewById(R.id.album_activity_delete);
        gridView = findViewById(R.id.album_activity_recyclerView);
        emptyImage = findViewById(R.id.album_empty_image);
        emptyText = findViewById(R.id.album_empty_text);
        helpCard = findViewById(R.id.album_activity_help);
        selectMusicCard = findViewById(R.id.btnSelectMusic);
        selectMusicText = findViewById(R.id.txtSelectMusic);
        musicView = findViewById(R.id.lyMusicView);
        videoCardLayout = findViewById(R.id.album_video_card);
        loadingLayout = findViewById(R.id.loadingLayout);
        scrollView = findViewById(R.id.album_scroll);
        // The music row stays gone for all-media albums and video themes, the two cases where the
        // play card opens AlbumShowWithVideoActivity or plays items one by one.
        musicView.setVisibility((!WallPaperManager.isAllAlbumKey(themeKey) && !videoTheme) ? View.VISIBLE : View.GONE);
        // Gives the play card first focus so D-pad navigation starts there.
        playCard.requestFocus();
    }

    private void setupClickListeners() {
        helpIconButton.setOnClickListener(this::onHelpIconClick);
        helpCard.setOnClickListener(this::onHelpCardClick);

        downloadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tip = getString(R.string.free_storage_less_tips);
                // With low storage the downloads start only after the user confirms the warning
                // dialog; otherwise they start at once.
                if (VolumeManager.getInstance().isLowSpace()) {
                    DialogUtil.showDialogCancelAndContinue(tip, AlbumActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // deleteRequested stops a second tap from starting the downloads
                            // again. It is cleared at the end of deleteFileWithAnimation, when a
                            // download fails and when a downloaded server file is deleted singly.
                            if (!deleteRequested) {
                                deleteRequested = true;
                                adapter.startDownloads();
                            }
                        }
                    }, null);
                } else {
                    if (!deleteRequested) {
                        deleteRequested = true;
                        adapter.startDownloads();
                    }
                }
            }
        });

        playCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three paths: all-media albums open AlbumShowWithVideoActivity after counting
                // photos and videos, other photo albums open AlbumShowActivity after counting
                // files, and video themes play the first item directly. Each path queues an
                // EVENT_ALBUM_PLAY analytics event only when it starts playback with at least one
                // item.
                if (!videoTheme) {
                    Intent displayIntent;
                    if (WallPaperManager.isAllAlbumKey(themeKey)) {
                        displayIntent = new Intent(AlbumActivity.this, AlbumShowWithVideoActivity.class);
                    } else {
                        displayIntent = new Intent(AlbumActivity.this, AlbumShowActivity.class);
                    }

                    displayIntent.putExtra("album_key", themeKey);

                    int photos = 0;
                    int videos = 0;
                    if (WallPaperManager.isAllAlbumKey(themeKey)) {
                        // countItems is read as a two-element array of photo and video counts; any
                        // other length skips the empty check and analytics and just opens the
                        // show. Example: [3, 2] gives 5 items, queues the event and starts the
                        // show; [0, 0] shows the album_empty toast.
                        int[] countArray = AlbumFileManager.getInstance().countItems(themeKey, true);
                        if (countArray.length != 2) {
                            startActivity(displayIntent);
                        } else {
                            photos = countArray[0];
                            videos = countArray[1];
                            if (photos + videos > 0) {
                                AnalyticsManager.getInstance().queueEvent(new EventPlayAlbum(photos, videos, MirrorApplication.getInstance().getMusicSelectKey(), themeKey).toJson(), NeroMessage.EVENT_ALBUM_PLAY);
                                startActivity(displayIntent);
                            } else {
                                ToastUtil.getInstance().showLongToast(R.string.album_empty, AlbumActivity.this);
                            }
                        }

                        return;
                    } else {
                        List<File> fileList = AlbumFileManager.getInstance().getFileListByType(themeKey);
                        // A null list counts as zero photos, which shows the album_no_photo toast
                        // instead of opening the show.
                        photos = fileList == null ? 0 : fileList.size();
                        if (photos == 0) {
                            ToastUtil.getInstance().showLongToast(R.string.album_no_photo, AlbumActivity.this);
                        } else {
                            AnalyticsManager.getInstance().queueEvent(new EventPlayAlbum(photos, videos, MirrorApplication.getInstance().getMusicSelectKey(), themeKey).toJson(), NeroMessage.EVENT_ALBUM_PLAY);
                            startActivity(displayIntent);
                        }
                        return;
                    }
                } else {
                    // Video themes skip the show activities and open the first item in
                    // MediaItemDisplayActivity with auto-play-next on.
                    List<AlbumItem> items = AlbumFileManager.getInstance().getMediaItems(themeKey);
                    if (items != null && items.size() > 0) {

                        int photos = 0;
                        int videos = items.size();
                        if (items.size() > 0) {
                            AnalyticsManager.getInstance().queueEvent(new EventPlayAlbum(photos, videos, MirrorApplication.getInstance().getMusicSelectKey(), themeKey).toJson(), NeroMessage.EVENT_ALBUM_PLAY);

                            playMedia(items.get(0), true);
                        }
                    } else {
                        ToastUtil.getInstance().showLongToast(R.string.album_no_video, AlbumActivity.this);
                    }
                }
            }
        });

        selectMusicCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openMusicSelector();
            }
        });
        deleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteAllFiles();
            }
        });
    }

    private void showGuide(boolean showHelp) {
        // Replaces the album layout with the guide. The intro video is scheduled only in portrait;
        // otherwise its card is hidden. The scroll view is made non-focusable so focus lands on
        // the guide's controls, while onKeyDown scrolls it instead.
        helpShown = showHelp;
        hasItems = mediaItems != null && mediaItems.size() > 0;
        guideLayout.setVisibility(View.VISIBLE);
        showAlbumLayout.setVisibility(View.GONE);
        guideVisible = true;

        if (MirrorApplication.getInstance().isPortrait()) {
            scheduleVideo();
        } else {
            videoCardLayout.setVisibility(View.GONE);
        }

        scrollView.setFocusable(false);
    }

    private void setupStepTexts() {
        step1Title = findViewById(R.id.album_step1_title);
        step2Title = findViewById(R.id.album_step2_title);
        step3Title = findViewById(R.id.album_step3_title);
        // Each caption joins a step label and its text with the app name put in place of the
        // [PRODUCT_NAME] placeholder; refreshNetworkStatus later rewrites step 2 with the IP and
        // port.
        step1Title.setText(getString(R.string.step_1) + " " + getString(R.string.mobile_mirroring_step1_content).replace("[PRODUCT_NAME]", getString(R.string.app_name)));
        step2Title.setText(getString(R.string.step_2) + " " + getString(R.string.mobile_mirroring_step2_content).replace("[PRODUCT_NAME]", getString(R.string.app_name)));
        step3Title.setText(getString(R.string.step_3) + " " + getString(R.string.family_album_step3_content).replace("[PRODUCT_NAME]", getString(R.string.app_name)));
    }

    private void setupRecyclerView() {

        // The help icon shows only when the launcher asked for it with is_need_show_help.
        if (!getIntent().getBooleanExtra("is_need_show_help", false)) {
            helpIconButton.setVisibility(View.GONE);
        }
        bindDeviceName(deviceName);
        if (MirrorApplication.getInstance().isPortrait()) {
            gridView.setNumColumns(4);
        } else {
            gridView.setNumColumns(2);
        }


        setupStepTexts();

        // The adapter must exist before requestRefresh, since refreshFiles hands it the items, and
        // the observer is registered before the final notifyDataSetChanged so onChanged sets the
        // empty-state views once at startup.
        adapter = new AlbumAdapter();
        gridView.setAdapter(adapter);
        // Moving up from the grid lands on the play card when the music row is hidden and on the
        // music button otherwise, following the same rule as the musicView visibility in
        // bindViews.
        if (WallPaperManager.isAllAlbumKey(themeKey) || videoTheme) {
            gridView.setNextFocusUpId(R.id.album_activity_play);
        } else {
            gridView.setNextFocusUpId(R.id.btnSelectMusic);
        }

        AlbumFileManager.getInstance().addFileChangeListener(this);


        // Before Android 13 the album needs READ_EXTERNAL_STORAGE; without it a permission dialog
        // opens whose finish callback closes the activity, and no refresh is requested here.
        if (!AlbumFileManager.isAndroid13OrLater() && !PermissionUtil.checkPermissionGranted(this, "android.permission.READ_EXTERNAL_STORAGE")) {
            PermissionUtil.showStoragePermissionDialog(this, getSupportFragmentManager(), this::onFinishClick);
        } else {
            requestRefresh();
        }

        adapter.registerAdapterDataObserver(dataObserver);
        adapter.notifyDataSetChanged();
    }

    // ===================================================================================
    // Helpers
    // ===================================================================================


    private void refreshQrCode() {
        // Update QR code with current network info
        ConnectionInfo connInfo = MirrorManager.getInstance().getConnectionInfo();
        // With missing or invalid connection info nothing is drawn and the previous QR code stays
        // in place.
        if (connInfo != null && connInfo.isValid()) {
            String ip = connInfo.getIp();
            // Check if IP is valid (not APIPA 169.254.*.*)
            if (!ip.startsWith("169.254")) {
                loadQrCode(connInfo.getQRCodeDownloadString());
            }
        }
    }

    private void hideGuide() {
        // Does nothing unless the guide is showing; otherwise it stops the intro video, restores
        // the album layout and moves focus to the play card.
        if (guideVisible) {
            stopVideo();
            guideVisible = false;
            guideLayout.setVisibility(View.GONE);
            showAlbumLayout.setVisibility(View.VISIBLE);
            playCard.requestFocus();
        }
    }

    @Override
    protected int getCoverImageRes() {
        return R.mipmap.album;
    }

    @Override
    protected Uri getVideoUri() {
        // The base class plays this bundled raw resource, addressed by an android.resource URI
        // built from the package name and the resource id.
        return Uri.parse("android.resource://" + MirrorApplication.getInstance().getPackageName() + "/" + R.raw.family_album_video);
    }

    @Override
    protected ConstraintLayout getVideoContainer() {
        // The base class plays the guide video inside this card; showGuide hides it in landscape.
        return videoCardLayout;
    }

    private void playMedia(AlbumItem item, boolean isAutoPlayNext) {
        // Items whose file is missing are ignored, and images that FileUtils reports as
        // unsupported show the play-failed dialog instead of opening the viewer, which receives
        // the path, album key, theme flag and auto-next choice.
        if (item == null || item.getFile() == null || !item.getFile().exists()) {
            return;
        }
        boolean isPhoto = FileUtils.getMimeType(item.getFile().getAbsolutePath()).startsWith("image");
        if (isPhoto) {
            boolean unsupportedImage = FileUtils.isUnsupportedImage(item.getFile());
            if (unsupportedImage) {
                AlbumActivity.showPlayFailedDialog(this);
                return;
            }
        }

        Intent playIntent = new Intent(AlbumActivity.this, MediaItemDisplayActivity.class);
        playIntent.putExtra("item_path", item.getFile().getAbsolutePath());
        playIntent.putExtra("album_key", themeKey);
        playIntent.putExtra("is_video_theme", videoTheme);
        playIntent.putExtra("isAutoPlayNext", isAutoPlayNext);
        startActivity(playIntent);
    }

    private void onHelpIconClick(View view) {
        showGuide(true);
    }

    private void onHelpCardClick(View view) {
        showGuide(true);
    }

    private void onFinishClick(View view) {
        // Callback of the storage permission dialog; it closes the activity.
        finish();
    }

    public static void showPlayFailedDialog(Context context) {
        DialogUtil.showInfoDialog(R.string.tip_failed_play_photo, context, null);
    }

    /**
     * Snapshot of the last item list accepted by hasFileChanges; refreshes compare against it, and
     * showGuide reads it to know whether the album has content.
     */
    List<AlbumItem> mediaItems = new ArrayList<>();

    // refresh
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper. It consumes the request flag, runs one refreshFiles, and if another
     * request arrived during it schedules an immediate follow-up; otherwise it marks the refresher
     * idle so the next requestRefresh runs without delay.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPending = false;
            if (!refreshRequested) {
                refreshIdle = true;
                return;
            }
            refreshRequested = false;
            refreshFiles();
            if (refreshRequested) {
                scheduleRefresh(false);
            } else {
                refreshIdle = true;
            }
        }
    };
    /**
     * refreshPending means scheduleRefresh has a run queued, refreshRequested means a refresh is
     * wanted, and refreshIdle means no run is in progress or queued by requestRefresh.
     */
    boolean refreshPending = false;
    boolean refreshRequested = false;
    boolean refreshIdle = true;

    /**
     * Merges bursts of file-change callbacks. Example: three calls in quick succession give one
     * immediate refreshFiles, and the single run queued 3000 ms later reloads again only if a
     * request came in after that first run.
     */
    private void requestRefresh() {
        refreshRequested = true;
        if (refreshIdle) {
            refreshIdle = false;

            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        } else {
            scheduleRefresh(true);
        }
    }

    private void scheduleRefresh(boolean delayed) {
        // At most one scheduled run exists at a time; refreshPending is cleared when that run
        // starts.
        if (refreshPending) {
            return;
        }

        refreshPending = true;
        if (delayed) {
            handler.postDelayed(refreshRunnable, 3000);
        } else {
            handler.post(refreshRunnable);
        }
    }

    private void checkRateMe() {
        // Only counts and prompts until the rating is done; the dialog shows once the stored
        // success count is high enough, and otherwise the current count is logged.
        boolean rateMeDone = MirrorApplication.getInstance().isRateMeDone();
        if (!rateMeDone) {
            if (albumSuccessReported) {
                MirrorApplication.getInstance().incrementAlbumSuccessCount();
                albumSuccessReported = false;
            }
            boolean enoughAlbumSuccesses = MirrorApplication.getInstance().hasEnoughAlbumSuccesses();
            if (enoughAlbumSuccesses) {
                RateMeDialog.shwoRateMeDialog(this, getSupportFragmentManager());
            } else {
                log.info("AlbumActivity AlbumSuccessCount = " + MirrorApplication.getInstance().getAlbumSuccessCount());
            }
        }
    }

    /**
     * Compares a fresh list with mediaItems and replaces the snapshot when they differ. Lists of
     * different size count as changed outright, equal sizes are compared index by index with
     * AlbumItem.isFileChanged, and a null list counts as a change only if the snapshot held items.
     * Any exception reports a change so the refresh goes ahead.
     */
    public boolean hasFileChanges(List<AlbumItem> items) {
        boolean canUpdate = false;
        try {
            if (items != null) {
                if (mediaItems.size() != items.size()) {
                    mediaItems.clear();
                    mediaItems.addAll(items);
                    canUpdate = true;
                } else {
                    if (mediaItems.size() == items.size()) {
                        int size = mediaItems.size();
                        for (int i = 0; i < size; i++) {
                            boolean changed = mediaItems.get(i).isFileChanged(items.get(i));
                            if (changed) {
                                canUpdate = true;

                                mediaItems.clear();
                                mediaItems.addAll(items);
                            }
                        }

                        log.error("checkCanUpdate; canUpdate = " + canUpdate);
                    }
                }
            } else {
                if (mediaItems != null && mediaItems.size() > 0) {
                    mediaItems = new ArrayList<>();
                    canUpdate = true;
                }
            }

        } catch (Exception e) {
            canUpdate = true;
            log.error("Exception on checkCanUpdate: " + e.getMessage());
        }

        return canUpdate;
    }

    public boolean isCustomAlbum() {

        // True for any key other than the six fixed MY_ALBUM keys, including a null key; after a
        // bulk delete such albums force the next refresh through.
        boolean isCustomAlbum = !"MY_ALBUM_PHOTO".equalsIgnoreCase(themeKey) && !"MY_ALBUM_VIDEO".equalsIgnoreCase(themeKey)
                && !"MY_ALBUM_ALL".equalsIgnoreCase(themeKey) && !"MY_ALBUM_FROM_FILE_VIDEO".equalsIgnoreCase(themeKey)
                && !"MY_ALBUM_FROM_FILE_MUSIC".equalsIgnoreCase(themeKey) && !"MY_ALBUM_FROM_FILE_PHOTO".equalsIgnoreCase(themeKey);
        return isCustomAlbum;
    }

    /**
     * Called from refreshRunnable on the main looper. It skips the update when no forced refresh
     * is pending and hasFileChanges sees no change; otherwise it picks the download or play card,
     * hides an automatic guide once items exist, refreshes the music label and hands the list to
     * the adapter. Exceptions are printed and swallowed so later refreshes still run.
     */
    private void refreshFiles() {
        try {
            log.info("refreshFilesAsync");
            if (themeKey == null || themeKey.isEmpty()) {
                return;
            }

            List<AlbumItem> items = AlbumFileManager.getInstance().getMediaItems(themeKey);
            if (items == null) {
                return;
            }

            boolean canUpdate = false;
            if (mustRefreshFiles) {
                canUpdate = true;
            } else {
                canUpdate = hasFileChanges(items);
            }

            log.info("checkCanUpdate; canUpdate = " + canUpdate + "; mMustRefreshFiles = " + mustRefreshFiles + "; files.size = " + items.size());
            if (!canUpdate) {
                log.info("Not need to refresh files");
                return;
            }
            // Cleared only once an update is certain, so a forced refresh survives an early return
            // for a null item list.
            mustRefreshFiles = false;

            updateDownloadState(items);


            if (items.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlbumLayout.setVisibility(View.VISIBLE);
                        if ("MY_ALBUM_PHOTO".equalsIgnoreCase(themeKey) || "MY_ALBUM_VIDEO".equalsIgnoreCase(themeKey) || "MY_ALBUM_ALL".equalsIgnoreCase(themeKey)) {
                            // A guide the user opened over a non-empty album stays open; an
                            // automatic one, or one opened while empty, closes now that items
                            // exist.
                            if (!helpShown || !hasItems) {
                                hideGuide();
                            }
                        }
                    }
                });
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectMusicText.setText(MusicSelecterManager.getInstance().getSelectedMusicName());
                }
            });

            adapter.replaceItems(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The download and play cards take turns in the same spot; INVISIBLE rather than GONE keeps
     * the layout from shifting, and the change is posted so any thread may call this.
     */
    public void updateDownloadButtons(final boolean showDownload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadCard.setVisibility(showDownload ? View.VISIBLE : View.INVISIBLE);
                playCard.setVisibility(showDownload ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }


    /**
     * Each holder registers as the download listener of the item bound to it, so progress for that
     * item redraws this row; callbacks are moved onto the UI thread before they touch views.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder implements DownloadListener {
        TextView nameText;
        TextView dateText;
        ImageView thumbnail;
        TextView timeText;
        View progressView;
        ImageView downloadIcon;
        TextView progressText;
        ImageView videoIcon;
        AlbumItem item;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.album_item_name);
            dateText = itemView.findViewById(R.id.album_item_date);
            thumbnail = itemView.findViewById(R.id.album_item_image);
            timeText = itemView.findViewById(R.id.textTime);
            progressView = itemView.findViewById(R.id.download_progress);
            downloadIcon = itemView.findViewById(R.id.download_icon);
            progressText = itemView.findViewById(R.id.txtDownloadProgress);
            videoIcon = itemView.findViewById(R.id.img_video_icon);
        }

        /**
         * Success shows the finished row and swaps the download card for the play card; failure
         * resets the row to zero and clears deleteRequested so the download card can start
         * downloads again.
         */
        private void showCompleted(boolean result) {

            if (result) {
                updateProgress(1.0f);
                updateDownloadButtons(false);
            } else {
                updateProgress(0.0f);
                deleteRequested = false;
            }
        }

        private void showProgress(float progress) {
            updateProgress(progress);
        }

        @Override
        public void onProgress(String downloadId, float progress) {
            runOnUiThread(() -> showProgress(progress));
        }

        @Override
        public void onFinished(String downloadId, boolean success) {
            runOnUiThread(() -> showCompleted(success));
        }

        public AlbumItem getItem() {
            return item;
        }

        public void bindItem(AlbumItem item) {
            this.item = item;
            if (item != null) {
                item.setDownloadListener(this);
            }
        }

        /**
         * Progress is a fraction from 0 to 1. At exactly 1 the overlay is removed and, for
         * resumable server items, the video badge and duration appear, with 00:00 when no video
         * info exists. Below 1 the overlay's width is the share still to load: 0.25 shows 25.00%
         * and covers 75% of the width, while 0 hides the percentage and covers it all.
         */
        public void updateProgress(float progress) {
            if (progress == 1.0f) {
                progressView.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                if (item != null && item.getServerItem() != null && item.getServerItem().isResumable()) {
                    videoIcon.setVisibility(View.VISIBLE);

                    item.initVideoData();
                    timeText.setVisibility(View.VISIBLE);
                    if(item.getVideoInfo() != null){
                        timeText.setText(item.getVideoInfo().getDurationText());
                    }else{
                        timeText.setText( " 00:00 ");
                    }

                }
                return;
            }
            progressView.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.VISIBLE);
            progressText.setVisibility(progress > 0.0f ? View.VISIBLE : View.GONE);
            progressText.setText(String.format(Locale.getDefault(), "%.2f", progress * 100) + "%");

            ConstraintLayout.LayoutParams progressParams = (ConstraintLayout.LayoutParams) progressView.getLayoutParams();
            progressParams.matchConstraintPercentWidth = 1 - progress;
            progressView.setLayoutParams(progressParams);

        }

    }

    // ===================================================================================
    // RecyclerView Adapter
    // ===================================================================================
    protected class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder> {
        /**
         * Every copy or change of this list happens inside synchronized blocks, because
         * deleteFilesOnDisk reads it on the delete worker thread.
         */
        private List<AlbumItem> items = new ArrayList<>();
        /**
         * Formats each local file's last-modified time for its date label.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

        /**
         * Runs on the delete worker thread. It works on a copy taken under the lock, skips null
         * items and files already gone, and returns before the next file once cancelDelete is set.
         * A failed delete is only logged; the list itself is left for the following refresh to
         * update.
         */
        public void deleteFilesOnDisk() {
            if (items == null || items.isEmpty()) {
                return;
            }
            List<AlbumItem> copyItems;
            synchronized (items) {
                copyItems = new ArrayList<AlbumItem>(items);
            }
            if (copyItems.isEmpty()) {
                return;
            }
            int index = 0;
            for (AlbumItem item : copyItems) {
                if (item == null) {
                    continue;
                }
                File file = item.getFile();
                if (file == null || !file.exists()) {
                    continue;
                }

                try {
                    index++;
                    // Pause briefly every 100 files
                    if (index % 100 == 0) {
                        Thread.sleep(50);
                        // This extra increment shifts later pauses, so they fall on the 100th,
                        // 199th and 298th existing file.
                        index++;
                    }
                    if (cancelDelete.get()) {
                        log.info("Cancel on file.delete() " + file.getAbsolutePath());
                        return;
                    }
                    boolean canDelete = file.delete();
                    if (!canDelete) {
                        log.info("Failed on file.delete() " + file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    log.error("Failed to delete [" + file.getAbsolutePath() + "]; ex = " + e.getMessage());
                }
            }

        }


        /**
         * Asks every item whose server entry is still NotExist to download; items already present
         * or in progress are left alone.
         */
        public void startDownloads() {
            if (items != null && items.size() > 0) {
                for (AlbumItem item : items) {
                    if (item.getServerItem().status == DownloadState.NotExist) {
                        item.downloadIfMissing();
                    }
                }
            }
        }

        /**
         * The first item decides the album kind: for a server album only items whose file state is
         * Exist are counted, otherwise every item is. Example: five server items with two on disk
         * give (2, true); four local files give (4, false).
         */
        public Pair<Integer, Boolean> countFilesForDelete() {
            int result = 0;
            boolean isFromServer = false;
            if (items != null && items.size() > 0) {
                if (items.get(0).isFromServer()) {
                    isFromServer = true;
                    for (AlbumItem item : items) {
                        if (item != null) {
                            if (item.isFromServer()) {
                                if (item.getFileState() == DownloadState.Exist) {
                                    result++;
                                }
                            }
                        }
                    }
                } else {
                    result = items.size();
                }
            }
            return new Pair<>(result, isFromServer);
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            // Server items show a remote thumbnail and an overlay taken from the download state
            // (NotExist 0, Exist 1, Downloading the current fraction); any other state returns
            // without touching the overlay. Local items hide the overlay and show name, date, a
            // video badge and duration.
            AlbumItem item = items.get(position);
            holder.bindItem(item);
            if (item.isFromServer()) {
                holder.videoIcon.setVisibility(View.GONE);
                holder.timeText.setVisibility(View.GONE);
                // isResumable marks a server item as a video here, choosing between the video and
                // image placeholder and error drawables.
                boolean isVideo = item.getServerItem().isResumable();
                Glide.with(AlbumActivity.this)
                        .load(item.getServerItem().getTag())
                        .placeholder(!isVideo ? R.drawable.image_loading_thumbnail : R.drawable.video_loading_thumbnail)
                        .error(isVideo ? R.drawable.video_no_thumbnail : R.drawable.image_no_thumbnail)
                        .into(holder.thumbnail);
                DownloadState state = item.getFileState();
                float progress = 0.0F;
                if (state == DownloadState.NotExist) {
                    progress = 0.0f;
                } else if (state == DownloadState.Exist) {
                    progress = 1.0f;
                } else if (state == DownloadState.Downloading) {
                    progress = item.getServerItem().getProgress();
                } else {
                    return;
                }
                holder.updateProgress(progress);
            } else {
                holder.progressView.setVisibility(View.GONE);
                holder.downloadIcon.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                if (item.getMediaType() == AlbumFileManager.MediaType.Video) {
                    holder.videoIcon.setVisibility(View.VISIBLE);
                    // Videos whose format MediaUtils rejects get a fixed no-thumbnail drawable
                    // instead of going through Glide.
                    if (!MediaUtils.isVideoSupported(item.getFile().getAbsolutePath())) {
                        holder.thumbnail.setImageResource(R.drawable.video_no_thumbnail);
                    } else {
                        Glide.with(AlbumActivity.this).load(item.getFile()).placeholder(R.drawable.video_loading_thumbnail).error(R.drawable.video_no_thumbnail).into(holder.thumbnail);
                    }
                } else {
                    holder.videoIcon.setVisibility(View.GONE);
                    Glide.with(AlbumActivity.this).load(item.getFile()).placeholder(R.drawable.image_loading_thumbnail).error(R.drawable.image_no_thumbnail).into(holder.thumbnail);
                }

                holder.nameText.setText(item.getFile().getName());
                holder.dateText.setText(dateFormat.format(new Date(item.getFile().lastModified())));

                holder.timeText.setVisibility(item.getMediaType() == AlbumFileManager.MediaType.Video ? View.VISIBLE : View.GONE);
                if(item.getVideoInfo() != null){
                    holder.timeText.setText(item.getVideoInfo().getDurationText());
                }else{
                    holder.timeText.setText( " 00:00 ");
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false);
            AlbumViewHolder holder = new AlbumViewHolder(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listeners read the holder's item at event time, so they act on whatever
                    // item the recycled row shows now.
                    AlbumItem item = holder.getItem();
                    // For server items, clicks on an item not yet on disk are counted per task
                    // key; the sixth such click in a row opens the feedback prompt and restarts
                    // the count, and a click on another task key starts a fresh count.
                    if (item.isFromServer()) {
                        String path  = item.getServerItem().taskKey;
                        if(path != null && !path.equalsIgnoreCase(lastClickedPath)){
                            lastClickedPath = path;
                            clickCount = 0;
                        }
                        if(item.getFileState() != DownloadState.Exist){
                            clickCount++;
                        }

                        if(clickCount > 5) {
                            FileUtils.showFeedbackPrompt(AlbumActivity.this);
                            clickCount = 0;
                        }

                        // A missing server item starts its download, after a low-space
                        // confirmation when needed, and one still downloading is retried with a
                        // toast for the result; only downloaded server items and local items reach
                        // playMedia.
                        switch (item.getFileState()) {
                            case NotExist: {
                                String tip = getString(R.string.free_storage_less_tips);
                                if (VolumeManager.getInstance().isLowSpace()) {
                                    DialogUtil.showDialogCancelAndContinue(tip, AlbumActivity.this, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            item.downloadIfMissing();
                                        }
                                    }, null);
                                } else {
                                    item.downloadIfMissing();
                                }

                            }
                            return;
                            case Downloading: {
                                TaskResult result = item.retryDownload();
                                MultipleFileDownloader.getInstance().showRetryDownloadToast(AlbumActivity.this, result);
                            }
                            return;
                            default:
                                break;
                        }
                    }
                    playMedia(item, false);
                }
            });
            if (view instanceof ColorfulStrokeCard) {
                ((ColorfulStrokeCard) view).setSupportLongClick(true);
            }
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlbumItem item = holder.getItem();
                    // Returning false leaves the long press unconsumed for server items not yet on
                    // disk, since there is no file to delete.
                    if (item.isFromServer() && (item.getFileState() == DownloadState.NotExist)) {
                        return false;
                    }

                    String tip = getString(R.string.delete_file).replace("[FILE_NAME]", item.getFile().getName());
                    DialogUtil.showDialogConfirmAndCancel(tip, AlbumActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                String mimeType = FileUtils.getMimeType(item.getFile().getAbsolutePath());
                                String displayName = item.getFile().getName();
                                EventFileItemInfo eventItem = new EventFileItemInfo(mimeType, displayName);
                                // The analytics event is queued before the delete is tried, so it
                                // is sent whether or not the delete succeeds.
                                AnalyticsManager.getInstance().queueEvent(eventItem.toJson(), NeroMessage.EVENT_FILE_ITEM_LONG_PRESSED_DELETE);

                                boolean canDelete = item.getFile().delete();
                                if (canDelete) {
                                    // A deleted local item leaves the grid, while a server item
                                    // stays listed, returns to the not-downloaded look, re-enables
                                    // the download card and has the download or play choice
                                    // recomputed.
                                    if (!item.isFromServer()) {
                                        synchronized (items) {
                                            items.remove(item);
                                        }
                                        playCard.requestFocus();
                                        notifyDataSetChanged();
                                    } else {
                                        item.getServerItem().reset();
                                        deleteRequested = false;
                                        holder.updateProgress(0.0f);
                                        if (holder.videoIcon != null)
                                            holder.videoIcon.setVisibility(View.GONE);
                                        if (holder.timeText != null)
                                            holder.timeText.setVisibility(View.GONE);

                                        List<AlbumItem> serverItems = AlbumFileManager.getInstance().getMediaItems(themeKey);
                                        updateDownloadState(serverItems);
                                    }
                                } else {
                                    ToastUtil.getInstance().showShortTextToast(getString(R.string.album_delete_faile_prompt), AlbumActivity.this);
                                }

                            } catch (Exception e) {
                                log.error("album   Exception on delete file, ex = " + e);
                            }
                        }
                    }, null);

                    return true;
                }
            });

            return holder;
        }

        /**
         * Swaps the list contents on the UI thread under the items lock, then notifies, which also
         * runs dataObserver; a null list leaves the adapter empty.
         */
        void replaceItems(List<AlbumItem> newItems) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (items) {
                        items.clear();
                        if (newItems != null) {
                            items.addAll(newItems);
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    // ===================================================================================
    // File Management
    // ===================================================================================
    public void deleteAllFiles() {
        // Counts what a bulk delete would remove and does nothing when that is zero; otherwise,
        // once the user confirms, input is locked, the loading overlay appears and the worker
        // thread starts.
        Pair<Integer, Boolean> deleteFileCount;
        if (adapter != null) {
            deleteFileCount = adapter.countFilesForDelete();
        } else {
            deleteFileCount = new Pair<>(0, Boolean.FALSE);
        }
        int count = deleteFileCount.first;

        if (count == 0) {
            log.info("deleteFiles: no file");

            return;
        }

        DialogUtil.showDialogConfirmAndCancel(getString(R.string.delete_all_files_tip), this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    deleting = true;
                    cancelDelete.set(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    deleteFileWithAnimation(count);
                } catch (Exception e) {
                    log.error("Exception on delete file, ex = " + e);
                }
            }
        }, null);
    }

    private void deleteFileWithAnimation(final int count) {
        // Off the UI thread, pending downloads for this album are cancelled before files are
        // removed. The UI-thread tail clears the delete flags, forces the next refresh for custom
        // albums, lets WallPaperManager update after the delete and requests a refresh so the grid
        // shows what is left.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WallPaperManager.getInstance().cancelDownload(themeKey);
                long startTime = System.currentTimeMillis();
                if (adapter != null) {
                    adapter.deleteFilesOnDisk();
                }
                long timeDiff = System.currentTimeMillis() - startTime;
                log.info("deleteFiles time = " + timeDiff + "; count = " + count);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deleting = false;
                        mustRefreshFiles = isCustomAlbum();
                        WallPaperManager.getInstance().refreshAfterDelete(themeKey);
                        requestRefresh();
                        loadingLayout.setVisibility(View.GONE);
                        cancelDelete.set(false);
                        deleteRequested = false;

                    }
                });
            }
        }).start();
    }

    private void updateDownloadState(List<AlbumItem> items) {
        boolean showDownload = false;

        // Only albums outside these five keys can show the download card; there it shows while no
        // item is downloaded, and an empty list shows it too. Example: three server items with one
        // downloaded hide the download card and show play.
        if (!"MY_ALBUM_ALL".equalsIgnoreCase(themeKey)
                && !"MY_ALBUM_PHOTO".equalsIgnoreCase(themeKey)
                && !"MY_ALBUM_VIDEO".equalsIgnoreCase(themeKey)
                && !"MY_ALBUM_FROM_FILE_PHOTO".equalsIgnoreCase(themeKey)
                && !"MY_ALBUM_FROM_FILE_VIDEO".equalsIgnoreCase(themeKey)) {
            // Offer the download button only while no item has been downloaded
            showDownload = true;
            for (AlbumItem item1 : items) {
                if (item1.getServerItem().isDownloaded()) {
                    showDownload = false;
                    break;
                }
            }
        }
        updateDownloadButtons(showDownload);
    }

    // ===================================================================================
    // Music Selection
    // ===================================================================================
    private void openMusicSelector() {
        Intent intent = new Intent(AlbumActivity.this, MusicSelecterActivity.class);
        // The chosen music is read back from MusicSelecterManager in onResume.
        intent.putExtra("name", selectedMusicName);
        startActivity(intent);
    }

    // ===================================================================================
    // QR Code
    // ===================================================================================
    private void loadQrCode(final String qrCodeString) {
        if (qrCodeImage == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set QR code size to 200dp
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, getResources().getDisplayMetrics());
                Bitmap qrCode = CommonUtils.createQrCodeBitmap(qrCodeString, size, size);
                qrCodeImage.setImageBitmap(qrCode);
            }
        });
    }

    @Override
    public void onFileChanged(String albumKey) {
        // Every call goes through the throttled refresh, which then reads only this activity's
        // theme.
        requestRefresh();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Both back buttons, one on the album layout and one on the guide, go through
        // onBackPressed so the guide-closing rule applies to clicks too.
        findViewById(R.id.album_activity_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.album_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the guide shows, up and down jump its scroll view to the top or bottom; the key
        // still reaches the base handling afterwards.
        if (guideVisible) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                } break;

                case KeyEvent.KEYCODE_DPAD_UP: {
                    scrollView.fullScroll(View.FOCUS_UP);
                } break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void refreshNetworkStatus() {
        super.refreshNetworkStatus();
        ConnectionInfo info = MirrorManager.getInstance().getConnectionInfo();
        // Rewrites the step 2 caption with the current IP and port, each wrapped in braces in the
        // text passed to SpanUtil.applyColorSpans with the highlight colour. It waits until
        // setupStepTexts has bound step2Title and ignores 169.254 addresses, the same rule
        // refreshQrCode uses.
        if (info != null && info.isValid() && step2Title != null) {
            String ip = info.getIp();
            // Check if IP is valid (not APIPA 169.254.*.*)
            if (!ip.startsWith("169.254")) {

                String content = getString(R.string.step_2) + " " + getString(R.string.mobile_mirroring_step2_content) + "\n" + getResources().getString(R.string.ip_and_port).replace("[_IP_]", "{" + info.getIp() + "}").replace("[_PORT_]", "{" + String.valueOf(info.getPort()) + "}");
                SpanUtil.applyColorSpans(step2Title, content, getColor(R.color.color_DABDFF));
            }
        }
    }

    @Override
    public void onVolumeRemoved(String deviceMountPoint, boolean mFileBrowserDeviceRemoved) {
        // Acts only when the callback's flag is true. Downloads whose paths start with the removed
        // mount point are dropped, and the info dialog names the mount point and adds the
        // stop-download line only if something was cancelled.
        if (!mFileBrowserDeviceRemoved) {
            return;
        }

        boolean canceled = WallPaperManager.getInstance().removeItemsByPrefix(deviceMountPoint);

        String cancelPrompt = canceled ? "\n" + getString(R.string.stop_download_file) : "";
        String result = getString(R.string.tip_usb_device_removed) + "\n" + getString(R.string.tip_usb_device_removed_path).replace("[DEVICE_PATH]", deviceMountPoint) + cancelPrompt;
        DialogUtil.showInfoDialog(result, this, null);
    }


    /**
     * Task key of the last clicked server item and how many clicks it got in a row while not on
     * disk; the item click listener uses them to decide when to show the feedback prompt.
     */
    String lastClickedPath = "";
    int clickCount = 0;


}
