/*
 * Plays a muted video in a container the subclass supplies, and only while this activity is the
 * current one. scheduleVideo posts a message to a main-looper handler, and handling that message
 * builds and prepares the player. stopVideo cancels any pending message and tears the player down.
 * The videoScheduled flag pairs the two calls, so repeated schedules post once and a stop only
 * tears down after a schedule. onCreate must run first because both calls use the handler.
 */
package base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.tv.Activity.BaseActivity2;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.ui.RawVideoPlayerView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util.TransferEvent;

public abstract class BaseVideoActivity
  extends BaseActivity2
{

  private RawVideoPlayerView videoView;
  private Handler handler;
  /**
   * Message code used both to post and to cancel the deferred video start.
   */
  private final int playMessageId = 2;
  private Logger logger = Logger.getLogger(this.getClass().getSimpleName());
  /**
   * True from scheduleVideo until stopVideo; getAndSet makes the check and the update one atomic
   * step.
   */
  protected AtomicBoolean videoScheduled = new AtomicBoolean(false);

  /**
   * Prepared callback: it starts whatever player videoView holds now, or does nothing if stopVideo
   * has already cleared it.
   */
  private void startPlayback (RawVideoPlayerView p) {
    if (videoView != null) {
      videoView.start();
    }
  }

  private void showVideo() {
    try {
      ConstraintLayout videoContainer = getVideoContainer();
      Uri uri = getVideoUri();
      // Without a container or a video there is nothing to show.
      if (videoContainer == null || uri == null) { 
        return;
      }
      int childCount = videoContainer.getChildCount();
      // A non-empty container means a view is already there, so a second player is never added.
      if (childCount != 0) {
        return;
      }
      videoView = new RawVideoPlayerView(this);
      int imgId = getCoverImageRes();
      // Inserted at index 0 and sized to fill the container.
      videoContainer.addView(videoView, 0, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      if (imgId != 0) {
        videoView.setCoverImg(imgId);
      }
      videoView.setVideoURI(uri);
      videoView.setMute(true);
      videoView.setOnPreparedListener(p -> BaseVideoActivity.this.startPlayback(p));
      // Playback begins later, in the prepared callback, not here.
      videoView.prepare();
    } catch (Exception e) {
      logger.info("start video error " + e.getMessage());
    }
  }

  // Supplied by subclasses: the container that hosts the video view, the cover image resource and the video to play.
  protected abstract ConstraintLayout getVideoContainer();
  protected abstract int getCoverImageRes();
  protected abstract Uri getVideoUri();

  public void stopVideo() {
    try {
      // Dropping the pending message first keeps an already scheduled showVideo from building a
      // player after this teardown.
      handler.removeMessages(playMessageId);
      // Clearing the flag lets a later scheduleVideo post again; if nothing was scheduled, nothing
      // is torn down.
      if (videoScheduled.getAndSet(false)) {
        ViewGroup container = getVideoContainer();
        if (videoView != null && container != null) {
          videoView.stop();
          videoView.release();
          container.removeAllViews();
          videoView = null;
        }
      }

    } catch (Exception e) {
      logger.info("removeVideoView: "  + e.getMessage());
    }
  }

  protected void scheduleVideo() {
    // Only a call made while nothing is scheduled posts; removing first leaves at most one pending
    // message.
    if (!videoScheduled.getAndSet(true)) {
      handler.removeMessages(playMessageId);
      handler.sendEmptyMessage(playMessageId);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Bound to the main looper, so showVideo works with views on the UI thread.
    handler = new Handler(getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == playMessageId &&
            MirrorApplication.getInstance().isCurrentActivityName(BaseVideoActivity.this.getLocalClassName())) {
          showVideo();
        }
      }
    };
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    stopVideo();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGetRequestEvent(TransferEvent event) {
    // Events are ignored unless this activity is the current one.
    if (!MirrorApplication.getInstance().isCurrentActivity(this)) {
      return;
    }

    // A Start transfer stops the video and closes this screen.
    if (event == TransferEvent.Start) {
      stopVideo();
      finish();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    stopVideo();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }


  @Override
  protected void onStop() {
    super.onStop();

    // Leaving the foreground releases the player, so it shows again only after another
    // scheduleVideo.
    stopVideo();
  }
}
