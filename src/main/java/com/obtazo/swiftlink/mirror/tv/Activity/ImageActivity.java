/*
 * Shows one image sent by a remote sender. The activity downloads the current playlist item into a
 * cache file, decodes it scaled down to the screen and displays it through the nested
 * ControlPanel, which owns all the views. Remote commands arrive through the MediaHomeRemote
 * callbacks. Each is filtered by sender tag and then updates the static displayState, moves
 * through the shared clientManager playlist, or schedules a finish. A weakly referenced Handler
 * runs message 2 (hide controls), 3 (refresh download speed, posted by the polling timer) and 4
 * (finish). Touch input drives pinch zoom, double-tap reset and, only at zoom 1, fling navigation.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.media.DeviceUtils;
import app.media.FileUtils;
import app.media.Logger2;
import app.media.LoggerProvider;
import app.media.PlaylistItem;
import app.playback.DefaultPollingTimer;
import app.playback.MediaHomeRemote;
import app.playback.PollingTimer;

import com.obtazo.swiftlink.mirror.receiver.MediaHomeReceiverService;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.DLNACoverView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import transfer.ImageLoader;
import app.storage.StorageUtils;

public class ImageActivity extends BaseActivity2 implements MediaHomeRemote.RemoteCommandListener, ImageLoader.ImageLoadListener {
    /**
     * Static, so it is shared by every instance. This class sets it to 3 on create and on stop, 4
     * on a new intent or play, 1 when an image appears while playback is active, 2 on pause and -1
     * when a download fails.
     */
    public static int displayState = 0;
    private static final Logger2 logger = LoggerProvider.getLogger();
    private ControlPanel controlPanel;
    private PollingTimer heartbeat;
    private ImageLoader imageLoader;
    private MediaHomeRemote mediaHub;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector doubleTapDetector;
    private GestureDetector flingDetector;
    private Timer hideTimer;

    /**
     * Starts as a fresh item rather than null. playItem and refreshFromIntent replace it, and
     * isCurrentSource reads its extra as the sender tag.
     */
    private PlaylistItem currentItem = new PlaylistItem();
    /**
     * Path of the last downloaded file. It is reset to null whenever a new download starts, so
     * onConfigurationChanged has nothing to re-decode while a load is pending.
     */
    private String loadedPath = null;
    private float zoomLevel = 1.0f;
    /**
     * Target file of the most recent download request. onImageLoaded drops results for any other
     * path, so a slower earlier download cannot replace a newer image.
     */
    private String cachedPath;
    private boolean playbackActive = false;

    /**
     * Returns the largest power-of-two sample size for which both halved source dimensions still
     * reach the target. Example: a 4000x3000 source with a 1920x1080 target gives halves of
     * 2000x1500. At scale 1 both fit, so scale becomes 2. At scale 2, 1000 < 1920 stops the loop,
     * so the result is 2. A source already within the target returns 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options opts, int targetWidth, int targetHeight) {
        int srcHeight = opts.outHeight;
        int srcWidth = opts.outWidth;
        int scale = 1;
        if (srcHeight > targetHeight || srcWidth > targetWidth) {
            int halfHeight = srcHeight / 2;
            int halfWidth = srcWidth / 2;
            while (halfHeight / scale >= targetHeight && halfWidth / scale >= targetWidth) {
                scale *= 2;
            }
        }
        return scale;
    }

    /**
     * Posts message 4 (finish) from a timer after 200 ms. It first drops any queued finish message
     * and any earlier timer, so at most one delayed finish is pending. onNewIntent cancels the
     * timer, so a new item arriving within those 200 ms keeps the activity open.
     */
    private void scheduleFinish() {
        cancelFinish();
        TimerTask finishTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(4);
            }
        };
        cancelHideTimer();
        // The TimerTask runs on the timer's own thread, which is why it posts to the handler
        // instead of calling finish directly. The daemon flag keeps that thread from holding the
        // process alive.
        hideTimer = new Timer(true);
        hideTimer.schedule(finishTask, 200);
    }

    /** Cancels scheduleFinish's timer, so a finish it has not posted yet never comes. */
    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * Restarts a 5-second countdown to hide the controls. Removing the pending message first means
     * each call extends the countdown instead of queuing a second hide.
     */
    private void scheduleHideControls() {
        cancelHideControls();
        handler.sendEmptyMessageDelayed(2, 5000);
    }

    /**
     * Used by the cancel button. It finishes on the next handler pass and discards any duplicate
     * finish already queued.
     */
    private void finishNow() {
        cancelFinish();
        handler.sendEmptyMessage(4);
    }

    /**
     * Even with a zero delay, the hide goes through the handler, so it runs after the current
     * touch event has returned.
     */
    private void hideControlsNow() {
        cancelHideControls();
        handler.sendEmptyMessageDelayed(2, 0);
    }

    private void createControlPanel() {
        controlPanel = new ControlPanel();
    }

    /**
     * True when there is no current item, the item carries no sender tag, or the tag equals
     * sourceTag. Every remote callback below ignores commands from any other sender.
     */
    private boolean isCurrentSource(String sourceTag) {
        return currentItem == null
                || TextUtils.isEmpty(currentItem.getExtra())
                || currentItem.getExtra().equals(sourceTag);
    }

    private static void onAudioFocusChange(int focus) {
    }

    /**
     * Used for next and previous on items displayed here. It empties the cache directory before
     * choosing the target file, so only one downloaded image is kept. An empty URL or a missing
     * cache file returns early, and the old bitmap stays on screen.
     */
    private void playItem(PlaylistItem item) {
        currentItem = item;
        loadedPath = null;
        String remoteUrl = item.getFullPath();
        if (remoteUrl == null || remoteUrl.isEmpty()) {
            return;
        }
        FileUtils.clearDirectory(StorageUtils.getCacheDir());
        String targetFile = StorageUtils.getCacheFile(remoteUrl);
        if (targetFile == null || targetFile.length() < 1) {
            return;
        }
        // Set before the download starts so the path check in onImageLoaded matches this request.
        cachedPath = targetFile;
        cancelFinish();
        controlPanel.setTitle(currentItem.getName());
        controlPanel.setLoading(true);
        imageLoader.download(currentItem.getFullPath(), targetFile, this);
    }

    /**
     * showLoadedImage moves the work onto the UI thread with runOnUiThread, so this callback may
     * safely arrive on the loader's thread.
     */
    @Override
    public void onImageLoaded(boolean success, String savePath) {
        if (!savePath.equals(cachedPath)) {
            return;
        }
        showLoadedImage(success, savePath);
    }

    /**
     * On failure it only hides the loading overlay and sets displayState to -1, leaving the
     * previous picture. On success it records loadedPath even if decoding then fails, and resets
     * zoom to 1 before showing the new bitmap.
     */
    private void showLoadedImage(boolean ok, String savePath) {
        Log.d("ImageActivity", "run: onTransDelLoadResult image : " + savePath);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlPanel.setLoading(false);
                if (!ok) {
                    displayState = -1;
                    return;
                }
                if (playbackActive) {
                    displayState = 1;
                }
                loadedPath = savePath;
                Bitmap bmp = decodeBitmap(savePath);
                if (bmp == null) {
                    return;
                }
                zoomLevel = 1.0f;
                controlPanel.applyZoom();
                controlPanel.showBitmap(bmp);
            }
        });
    }

    /**
     * Reloads from clientManager's current item. If that item's sender has no accepted tag, it
     * shows the cover view and stops; acceptCover adds the tag and calls this again. Any exception
     * is logged and swallowed, so a failure leaves the screen as it was.
     */
    private void refreshFromIntent(Intent incomingIntent) {

        try {
            if (!MirrorApplication.getInstance().hasTag(MirrorApplication.getInstance().clientManager.getCurrentItem().getExtra())) {
                controlPanel.showCoverView();
                log.debug("prepareMedia return ");
                return;
            }
            cancelFinish();
            if (MirrorApplication.getInstance().clientManager != null && MirrorApplication.getInstance().clientManager.getCurrentItem() != null) {
                currentItem = MirrorApplication.getInstance().clientManager.getCurrentItem();
            } else {
                return;
            }

            loadedPath = null;
            String remoteUrl = currentItem.getFullPath();
            if (remoteUrl == null || remoteUrl.isEmpty()) {
                return;
            }
            // Clearing the cache before getCacheFile keeps at most one downloaded file on disk.
            FileUtils.clearDirectory(StorageUtils.getCacheDir());
            String targetFile = StorageUtils.getCacheFile(remoteUrl);
            if (targetFile == null || targetFile.length() < 1) {
                return;
            }
            controlPanel.setTitle(currentItem.getName());
            controlPanel.setLoading(true);
            // Unlike playItem, this path marks playback active, so the loaded image sets
            // displayState to 1.
            playbackActive = true;
            cachedPath = targetFile;
            imageLoader.download(currentItem.getFullPath(), targetFile, this);
            controlPanel.updateNavButtons();
        } catch (Exception e) {
            log.error("refreshIntent error , e " + e.toString());
        }

    }

    /**
     * Created first in onCreate. Every schedule and cancel method below depends on it, so none may
     * run earlier.
     */
    private Handler handler;

    private void cancelFinish() {
        handler.removeMessages(4);
    }

    private void cancelHideControls() {
        handler.removeMessages(2);
    }

    /**
     * Once an image is shown during playback (state 1), a repeated play keeps that state instead
     * of dropping back to 4.
     */
    @Override
    public void onPlay(String fromWhere) {

        if (!isCurrentSource(fromWhere)) {
            return;
        }
        playbackActive = true;
        if (displayState == 1) {
            return;
        }
        displayState = 4;
    }

    @Override
    public void onPause2(String fromWhere) {

        if (!isCurrentSource(fromWhere)) {
            return;
        }
        playbackActive = false;
        displayState = 2;
    }

    @Override
    public void onSeek(int timeSec, String fromWhere) {

        if (!isCurrentSource(fromWhere)) {
            return;
        }
        // no-op
    }

    /**
     * Stopping does not close the screen at once: scheduleFinish closes it after 200 ms unless a
     * new intent cancels the timer first.
     */
    @Override
    public void onStop2(String fromWhere) {

        if (!isCurrentSource(fromWhere)) {
            return;
        }
        playbackActive = false;
        displayState = 3;
        scheduleFinish();
    }

    @Override
    public void onNext(String fromWhere) {

        if (!isCurrentSource(fromWhere)) {
            return;
        }
        playNext();
    }

    @Override
    public void onPrev(String fromWhere) {

        if (!isCurrentSource(fromWhere)) {
            return;
        }
        playPrevious();
    }

    @Override
    public void onParentActivation(String fromWhere) {

        if (!isCurrentSource(fromWhere)) {
            return;
        }
        // no-op
    }

    /**
     * Uses two passes. The bounds-only decode fills outWidth/outHeight without allocating pixels,
     * and the second decode applies the power-of-two sample size from calculateSampleSize against
     * the screen size. Returns null if the file is missing or decoding throws.
     */
    public Bitmap decodeBitmap(String path) {
        if (!new File(path).exists()) {
            return null;
        }
        try {
            Point screen = DeviceUtils.getScreenSize(this);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            return DeviceUtils.decodeFileScaled(path, calculateSampleSize(opts, screen.x, screen.y));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Acts only when clientManager reports a next item. It advances the shared playlist and
     * refreshes the buttons. An item whose isKindTwo is true is downloaded here; any other item is
     * handed to MediaHomeReceiverService through newPlayAction.
     */
    public void playNext() {
        if (MirrorApplication.getInstance().clientManager != null && MirrorApplication.getInstance().clientManager.getNextItem() != null) {
            MirrorApplication.getInstance().clientManager.moveNext();
            controlPanel.updateNavButtons();
            PlaylistItem queuedItem = MirrorApplication.getInstance().clientManager.getCurrentItem();
            if (queuedItem.isKindTwo()) {
                playItem(queuedItem);
            } else {
                Intent serviceIntent = new Intent(MediaHomeReceiverService.newPlayAction);
                // setPackage limits the intent to this app's own service.
                serviceIntent.setPackage(getPackageName());
                startService(serviceIntent);
            }
        }
    }

    /**
     * Mirror of playNext, moving backwards through the shared playlist.
     */
    public void playPrevious() {
        if (MirrorApplication.getInstance().clientManager != null && MirrorApplication.getInstance().clientManager.getPreviousItem() != null) {
            MirrorApplication.getInstance().clientManager.movePrevious();
            controlPanel.updateNavButtons();
            PlaylistItem queuedItem = MirrorApplication.getInstance().clientManager.getCurrentItem();
            if (queuedItem.isKindTwo()) {
                playItem(queuedItem);
            } else {
                Intent serviceIntent = new Intent(MediaHomeReceiverService.newPlayAction);
                serviceIntent.setPackage(getPackageName());
                startService(serviceIntent);
            }
        }
    }

    public void hideControls() {
        controlPanel.setControlsVisible(false);
    }

    /**
     * Runs on each heartbeat message 3, but only while the loading overlay is visible, so the
     * speed text updates only during a download.
     */
    public void refreshLoadSpeed() {
        if (controlPanel.isLoading()) {
            float speed = DeviceUtils.getDownloadSpeed();
            controlPanel.showSpeed(speed);
        }
    }

    /**
     * The screen size, and so the sample size, can change with orientation. The file is therefore
     * decoded again from loadedPath. Nothing happens while a download is still pending.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        controlPanel.adjustTitleWidth();
        if (loadedPath == null) {
            return;
        }
        Bitmap bmp = decodeBitmap(loadedPath);
        if (bmp == null) {
            return;
        }
        controlPanel.showBitmap(bmp);
    }

    /**
     * Order matters. The theme is set before super. The handler is created before initListeners,
     * which hands it to the heartbeat, and before refreshFromIntent, which calls cancelFinish. The
     * control panel must exist before refreshFromIntent uses it. displayState is set to 3 before
     * any download can change it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.TvTheme);
        super.onCreate(savedInstanceState);
        handler = new MessageHandler(this);
        createControlPanel();
        initListeners();
        displayState = 3;
        Intent intent = getIntent();
        refreshFromIntent(intent);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        doubleTapDetector = new GestureDetector(this, new DoubleTapListener());
        flingDetector = new GestureDetector(this, new FlingListener());
        MirrorApplication app = (MirrorApplication) getApplication();
        app.currentActivityName = ImageActivity.class.getName();
        requestAudioFocus();
    }

    /**
     * Pending hide and finish messages and the finish timer are dropped first, so nothing fires
     * into a destroyed activity. The loader, remote and heartbeat are then stopped, the cache is
     * emptied and the service is told via playerDestroyedAction. Audio focus is abandoned through
     * the same API level branch that requested it.
     */
    @Override
    protected void onDestroy() {
        MirrorApplication.getInstance().hasAudioFlag = false;
        handler.removeCallbacksAndMessages(null);
        cancelHideTimer();
        heartbeat.release();
        mediaHub.unregister();
        imageLoader.stop();
        loadedPath = null;
        FileUtils.clearDirectory(StorageUtils.getCacheDir());
        Intent destroyIntent = new Intent(MediaHomeReceiverService.playerDestroyedAction);
        destroyIntent.setPackage(getPackageName());
        startService(destroyIntent);
        super.onDestroy();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioManager != null && audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                if (audioManager != null && audioFocusListener != null) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            }
        } catch (Exception e) {
            log.error("Exception on onDestroy; ex = " + e);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.image_layout;
    }

    @Override
    protected boolean shouldKeepBackground() {
        return true;
    }

    /**
     * Cancelling the timer keeps a stop that arrived just before this intent from closing the
     * activity. refreshFromIntent also removes any queued finish message once it passes the sender
     * check.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        cancelHideTimer();
        displayState = 4;
        refreshFromIntent(newIntent);
    }

    @Override
    protected void onPause() {
        logger.debug("ImageActivity onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        logger.debug("ImageActivity onResume");
        super.onResume();
        MirrorApplication app = (MirrorApplication) getApplication();
        app.currentActivityName = ImageActivity.class.getName();
    }

    /**
     * The loader is started before any download is requested, this activity registers as the
     * remote command listener, and the heartbeat posts message 3 to the handler on each tick.
     */
    @Override
    protected void initListeners() {
        imageLoader = new ImageLoader();
        imageLoader.start();
        mediaHub = new MediaHomeRemote(this);
        mediaHub.register(this);
        heartbeat = new DefaultPollingTimer(this);
        heartbeat.setMessage(handler, 3);
        heartbeat.start();
    }

    /**
     * Every event reaches the scale and double-tap detectors. Flings count only while zoom is
     * effectively 1; the 0.001 tolerance covers float products that miss 1.0 exactly. This keeps a
     * swipe on a zoomed image from changing the item.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        scaleDetector.onTouchEvent(event);
        doubleTapDetector.onTouchEvent(event);

        if (Math.abs(zoomLevel - 1.0f) < 0.001) {
            flingDetector.onTouchEvent(event);
        }

        int pointerIndex = event.getActionIndex();
        int action = event.getAction();

		// When the first pointer lifts, hidden controls are shown (which starts their 5-second
		// hide), and visible controls are hidden at once. Every touch event is consumed.
		if (pointerIndex == 0 && action == MotionEvent.ACTION_UP) {
			if (!controlPanel.isControlsVisible()) {
				controlPanel.setControlsVisible(true);

				return true;
			}
			hideControlsNow();
		}
        return true;
    }

    /**
     * Holds the activity only weakly, so a delayed message such as the 5-second hide does not keep
     * a finished activity in memory. Messages that arrive after the activity is collected are
     * dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<ImageActivity> activityRef;

        public MessageHandler(ImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageActivity ref = activityRef != null ? activityRef.get() : null;
            if (ref == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                    ref.hideControls();
                    break;
                case 3:
                    ref.refreshLoadSpeed();
                    break;
                case 4:
                    ref.finish();
                    break;

            }
        }
    }

    /**
     * Owns every view of the layout, and is built in onCreate after super.onCreate. Its methods
     * read the outer activity's zoomLevel and call its navigation and finish methods.
     */
    class ControlPanel implements View.OnClickListener {
        public ImageView imageView;
        public boolean fitToScreen = false;
        public View loadingLayout;
        public ImageButton nextButton;
        public ImageButton prevButton;
        public TextView speedText;
        public Bitmap currentBitmap;
        private View titleBar;
        private View coverLayout;
        private DLNACoverView coverView;
        private TextView titleText;
        private TextView cancelButton;
        private ConstraintLayout rootLayout;
        /**
         * Measured width of the cancel button. It stays 0 until the first pre-draw pass, and
         * adjustTitleWidth does nothing while it is 0.
         */
        private int cancelWidth;
        private TranslateAnimation slideOutLeft;
        private TranslateAnimation slideOutRight;
        private TranslateAnimation slideOutUp;

        public ControlPanel() {
            bindViews();
        }

        /**
         * Records the current sender's tag so the check in refreshFromIntent passes, hides the
         * cover, and restarts the load.
         */
        private void acceptCover() {
            MirrorApplication.getInstance().addTag(MirrorApplication.getInstance().clientManager.getCurrentItem().getExtra());
            coverLayout.setVisibility(View.GONE);
            refreshFromIntent(null);
        }

        private void bindViews() {
            imageView = findViewById(R.id.imageview);
            loadingLayout = findViewById(R.id.loadingLayout);
            speedText = findViewById(R.id.loadSpeed);
            nextButton = findViewById(R.id.btn_next);
            prevButton = findViewById(R.id.btn_prev);
            nextButton.setOnClickListener(this);
            prevButton.setOnClickListener(this);
            slideOutLeft = new TranslateAnimation(0, -200, 0, 0);
            slideOutLeft.setDuration(1000);
            slideOutRight = new TranslateAnimation(0, 200, 0, 0);
            slideOutRight.setDuration(1000);
            slideOutUp = new TranslateAnimation(0, 0, 0, -200);
            slideOutUp.setDuration(1000);
            titleBar = findViewById(R.id.title_bar);
            titleText = findViewById(R.id.text_title);
            cancelButton = findViewById(R.id.text_cancel);
            cancelButton.setOnClickListener(this);
            rootLayout = findViewById(R.id.image_layout_root);
            // The listener stays registered, but it measures and adjusts only once, on the first
            // pass where the width is positive.
            cancelButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (cancelWidth <= 0) {
                        cancelWidth = cancelButton.getMeasuredWidth();
                        if (cancelWidth > 0) {
                            adjustTitleWidth();
                        }
                    }
                    return true;
                }
            });
        }

        private void onCoverAccept(View v) {
            acceptCover();
        }

        private void onCoverDecline(View v) {
            openMobileMirror();
        }

        private void openMobileMirror() {
            startActivity(MobileMirrorActivity.createIntent(ImageActivity.this, 1));
            finish();
        }

        /**
         * Posted to the button so it runs after layout. The formula reduces to screenWidth minus
         * 2×(cancelWidth + 20dp) minus 2×margin. Example: screen 1920, cancel 120, 20dp = 40 px,
         * margin 16 gives cancelWithMargin 1760 and a maximum title width of 3520 − 1920 − 32 =
         * 1568.
         */
        private void adjustTitleWidth() {
            cancelButton.post(new Runnable() {
                @Override
                public void run() {
                    if (cancelWidth > 0) {
                        int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                        int cancelWithMargin = screenWidth - cancelWidth - DeviceUtils.dpToPx(getApplicationContext(), 20);
                        int shadowPadding = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.play_title_margin_right);
                        int titleMaxWidth = cancelWithMargin * 2 - screenWidth - shadowPadding * 2;
                        titleText.setMaxWidth(titleMaxWidth);
                    }
                }
            });
        }

        /**
         * Each button is enabled only when clientManager has an item in that direction, matching
         * the checks in playNext and playPrevious.
         */
        public void updateNavButtons() {
            if (MirrorApplication.getInstance().clientManager!=null)
            prevButton.setEnabled(MirrorApplication.getInstance().clientManager.getPreviousItem() != null);
            if (MirrorApplication.getInstance().clientManager!=null)
            nextButton.setEnabled(MirrorApplication.getInstance().clientManager.getNextItem()!= null);
        }

        /**
         * True only when all three views are visible, so a partly hidden set counts as hidden and
         * the next tap shows everything.
         */
        public boolean isControlsVisible() {
            return prevButton.getVisibility() == View.VISIBLE
                    && nextButton.getVisibility() == View.VISIBLE
                    && titleBar.getVisibility() == View.VISIBLE;
        }

        public boolean isLoading() {
            return loadingLayout.getVisibility() == View.VISIBLE;
        }

        /**
         * Detaches the bitmap from the view before recycling it, so the view never draws a
         * recycled bitmap.
         */
        public void recycleBitmap() {
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                imageView.setImageBitmap(null);
                currentBitmap.recycle();
                currentBitmap = null;
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_next) {
                playNext();
            } else if (id == R.id.btn_prev) {
                playPrevious();
            } else if (id == R.id.text_cancel) {
                finishNow();
            }
        }

        public void applyZoom() {
            imageView.setScaleX(zoomLevel);
            imageView.setScaleY(zoomLevel);
        }

        /**
         * Recycles the previous bitmap first, so only one decoded image is held at a time.
         */
        public void showBitmap(Bitmap bmp) {
            recycleBitmap();
            if (fitToScreen) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            currentBitmap = bmp;
            imageView.setImageBitmap(bmp);
        }

        /**
         * The fraction is truncated, not rounded: 123.9 shows as "123KB/" followed by the
         * localized word for second.
         */
        public void showSpeed(float kbps) {
            String speedStr = (int) kbps + "KB/" + getResources().getString(R.string.second);
            speedText.setText(speedStr);
        }

        public void setTitle(String title) {
            titleText.setText(title);
        }

        /**
         * Showing the controls restarts the hide countdown. Hiding slides out only the views still
         * shown, so a repeated hide does not replay the animations.
         */
        public void setControlsVisible(boolean visible) {
            if (visible) {
                titleBar.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                scheduleHideControls();
            } else {
                if (titleBar.isShown()) {
                    titleBar.startAnimation(slideOutUp);
                    titleBar.setVisibility(View.GONE);
                }
                if (prevButton.isShown()) {
                    prevButton.startAnimation(slideOutLeft);
                    prevButton.setVisibility(View.GONE);
                }
                if (nextButton.isShown()) {
                    nextButton.startAnimation(slideOutRight);
                    nextButton.setVisibility(View.GONE);
                }
            }
        }

        public void setLoading(boolean loadingStatus) {
            loadingLayout.setVisibility(loadingStatus ? View.VISIBLE : View.GONE);
        }

        public void showCoverView() {
            // Already showing: nothing to do. Otherwise the cover view is built for the requesting
            // sender.
            if (coverLayout != null && coverLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            // Uses the sender of clientManager's current item, which is the sender being checked.
            String senderIp = MirrorApplication.getInstance().clientManager.getCurrentItem().getExtra();
            // Removes any earlier hidden cover before building a new one, so the root layout holds
            // at most one.
            if (coverLayout != null) {
                rootLayout.removeView(coverLayout);
            }
            // Accept and decline are routed to acceptCover and openMobileMirror. Focus goes to the
            // continue control so key navigation starts there.
            coverView = new DLNACoverView(ImageActivity.this, rootLayout, v -> onCoverAccept(v), v -> onCoverDecline(v), senderIp, 0);
            coverLayout = coverView.getChooseLayout();
            coverLayout.setVisibility(View.VISIBLE);
            coverView.getContinue().requestFocus();
        }
    }

    /**
     * Each step multiplies the running zoom: two steps of 1.1 from 1.0 give 1.21. applyZoom scales
     * the view itself, not the bitmap.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomLevel *= detector.getScaleFactor();
            controlPanel.applyZoom();
            return true;
        }
    }

    /**
     * Resets zoom to exactly 1.0, which re-enables fling navigation in onTouchEvent.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomLevel = 1.0f;
            controlPanel.applyZoom();
            return true;
        }
    }

    /**
     * Direction comes from the horizontal distance between the down and up events, not from
     * velocity. A leftward move over 100 px goes to the next item, a rightward one to the
     * previous, and shorter moves do nothing.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        private float flingThreshold = 100.0f;

        @Override
        public boolean onFling(MotionEvent from, MotionEvent to, float velX, float velY) {
            if (from.getX() - to.getX() > flingThreshold) {
                playNext();
            } else if (to.getX() - from.getX() > flingThreshold) {
                playPrevious();
            }
            return true;
        }
    }

    /**
     * Set in requestAudioFocus and read in onDestroy to give up focus.
     */
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest; // Android 8.0+
    private Logger log = Logger.getLogger("ImageActivity");
    /**
     * The same listener object is passed to both the request and abandonAudioFocus, which matches
     * on that listener below Android 8.0.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = (focusChange) -> {
        onAudioFocusChange(focusChange);
    };

    /**
     * Requests full media focus so that other apps are told to give up audio while the image is
     * shown. Android 8.0+ uses an AudioFocusRequest; older versions use the stream-based call.
     * Errors are only logged.
     */
    private void requestAudioFocus() {
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0+
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();
                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                // Below Android 8.0
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            log.error("Exception on stopOtherAppAudios; ex = " + e);
        }
    }
}
