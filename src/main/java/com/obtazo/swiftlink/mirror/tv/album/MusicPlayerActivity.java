/*
 * Plays a local audio file with ExoPlayer and shows its title, cover art, elapsed and total time,
 * and a 0–100 seek bar. onCreate picks the path from the intent, or from the first album music
 * item when the theme key asks for it, then builds the player and wires its listeners. When a
 * track ends, the activity either moves through the playlist via playNext or rewinds via
 * resetPlayback. Cover art is decoded on a worker thread and posted back to the UI thread.
 * onDestroy stops the 500 ms progress loop and releases the player.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import app.analytics.AnalyticsManager;
import app.util.FileUtils;

import com.obtazo.swiftlink.mirror.analytics.model.EventFileItemMoreInfo;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.Activity.BaseActivity2;
import com.obtazo.swiftlink.mirror.tv.Activity.FileActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import org.apache.log4j.Logger;

import androidx.media3.datasource.DefaultDataSource;

import androidx.media3.extractor.DefaultExtractorsFactory;

public class MusicPlayerActivity extends BaseActivity2 {

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playPauseButton;
    private SeekBar progressBar;
    private ImageView coverView;

    private ExoPlayer player;
    private Logger logger = Logger.getLogger("MusicPlayerActivity");

    private Handler handler = new Handler();
    private String currentPath;
    private String themeKey;

    EventFileItemMoreInfo moreInfo = null;
    /**
     * Cleared by whichever comes first, the first STATE_READY or the first player error, so one
     * click event is queued per activity; it is never set back to true, so tracks reached through
     * playNext queue none.
     */
    boolean reportPending = true;


    List<AlbumItem> playlist;

    /**
     * Index of the playing item in playlist; it starts at 0 to match onCreate, which plays the
     * first playlist item.
     */
    int playlistIndex = 0;
    /**
     * Minutes are not capped at 60, so 3,725,000 ms gives 62 minutes and 5 seconds, shown as
     * "62:05".
     */
    private String formatTime(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    private void showCover(Bitmap bitmap) {
            coverView.setImageBitmap(bitmap);

    }

    private void showDefaultCover() {
        coverView.setImageResource(R.drawable.music_thumbnail);
    }
    private void onPlayPauseClick(View view) {
        if (player.isPlaying()) {
            player.pause();
            playPauseButton.setImageResource(R.drawable.icon_music_play_selector);
        } else {
            player.play();
            playPauseButton.setImageResource(R.drawable.icon_music_pause_selector);
        }
    }
    private void loadCurrentCover() {
        loadCover(currentPath);
    }

    private void reloadCurrentCover() {
        loadCover(currentPath);
    }

    /**
     * Called from worker threads started in onCreate and playNext, so the decode stays off the UI
     * thread. Only the view update is posted back with runOnUiThread. A null bitmap shows the
     * default thumbnail; an exception is only printed and leaves the current image in place.
     */
    private void loadCover(String path) {

        try {
            Bitmap bitmap = FileUtils.getAudioCover(path);
            if(bitmap != null)
                runOnUiThread(() -> showCover(bitmap));
            else
                runOnUiThread(() -> showDefaultCover());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Advances with wraparound: with 3 items and index 2, (2 + 1) % 3 = 0 restarts at the first
     * track. The index moves even when the new item has no file, and in that case the method
     * returns without touching the player.
     */
    private void playNext() {
        if(playlist == null || playlist.isEmpty()) {
            return;
        }

        playlistIndex = (playlistIndex+1)%playlist.size();
        File file = playlist.get(playlistIndex).getFile();

        if(file == null)
            return;

        currentPath = file.getAbsolutePath();
        titleView.setText(file.getName());

        MediaItem mediaItem = MediaItem.fromUri(currentPath);

        // For .aac, constant-bitrate seeking is enabled so the player can estimate seek positions
        // in streams that carry no seek index; other files use the player's default source for the
        // media item.
        if (currentPath.toLowerCase().endsWith(".aac")) {
            DefaultExtractorsFactory dataSourceFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(this), dataSourceFactory)
                    .createMediaSource(mediaItem);
            player.setMediaSource(mediaSource);
        } else {
            player.setMediaItem(mediaItem);
        }
        player.prepare();
        player.play();
        // Replaces the event data for the new track, but since reportPending is already false it
        // is not queued by the ready listener.
        moreInfo = new EventFileItemMoreInfo(
                FileUtils.getFileType(currentPath),
                file.getName(),
                file.length(),
                0,
                0,
                EventFileItemMoreInfo.SUCCESS
        );
        new Thread(()-> reloadCurrentCover()).start();

    }

    /**
     * Leaves the finished track loaded, paused at its start with the play icon, so the next click
     * in onPlayPauseClick plays it again from the beginning.
     */
    private void resetPlayback() {
        player.pause();
        player.seekTo(0);
        playPauseButton.setImageResource(R.drawable.icon_music_play_selector);
    }

    /**
     * Reschedules itself every 500 ms until onDestroy removes it from the activity's handler. While
     * player is null it only skips the update.
     */
    private void startProgressUpdates() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    long pos = player.getCurrentPosition();
                    long dur = player.getDuration();
                    // getDuration is not positive until the duration is known, so this guard
                    // avoids dividing by zero. pos * 100 is computed in long: pos 30,000 and dur
                    // 120,000 give 25.
                    if (dur > 0) {
                        progressBar.setProgress((int) ((pos * 100) / dur));
                        currentTimeView.setText(formatTime(pos));
                        totalTimeView.setText(formatTime(dur));
                    }
                }
                handler.postDelayed(this, 500);
            }
        }, 0);
    }

    private void updateTotalTime() {
        if (player != null && player.getDuration() > 0) {
            totalTimeView.setText(formatTime(player.getDuration()));
        }
    }

    @Override
    protected int getContentLayoutId() {
               int contentRes = R.layout.activity_music_player;
        MirrorApplication.getInstance().isPortrait();
        return contentRes;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playPauseButton = findViewById(R.id.btnPlayPause);
        progressBar = findViewById(R.id.seekBar);
        currentTimeView = findViewById(R.id.tvCurrentTime);
        totalTimeView = findViewById(R.id.tvTotalTime);
        coverView = findViewById(R.id.imgMusic);
        titleView = findViewById(R.id.tvTitle);
        Intent intent = getIntent();
        // Used as is unless the playlist branch below replaces it.
        currentPath = intent.getStringExtra("item_path");

        themeKey = intent.getStringExtra("theme_key");

        // In playlist mode the list comes from AlbumFileManager and playback starts at item 0.
        // Outside it playlist stays null, so STATE_ENDED rewinds instead of advancing.
        if(themeKey!=null && !themeKey.isEmpty() && "MY_ALBUM_FROM_FILE_MUSIC".equalsIgnoreCase(themeKey)) {
            playlist = AlbumFileManager.getInstance().getMusicItems();
            playlistIndex = 0;
            if(playlist!=null && playlist.size()>0 && playlist.get(0).file!=null) {
                currentPath = playlist.get(0).file.getAbsolutePath();
            }
        }

        File file = new File(currentPath);
        titleView.setText(file.getName());


        // Event data for the first file is built before playback starts, so the ready and error
        // listeners below always find moreInfo set.
        player = new ExoPlayer.Builder(this).build();
        //ini more info
        moreInfo = new EventFileItemMoreInfo(
                FileUtils.getFileType(file.getAbsolutePath()),
                file.getName(),
                file.length(),
                0,
                0,
                EventFileItemMoreInfo.SUCCESS
        );
        if (currentPath != null && currentPath.toLowerCase().endsWith(".aac")) {
            MediaItem mediaItem = MediaItem.fromUri(currentPath);

            DefaultExtractorsFactory dataSourceFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(this), dataSourceFactory)
                    .createMediaSource(mediaItem);

            player.setMediaSource(mediaSource);
        } else {

            MediaItem mediaItem = MediaItem.fromUri(currentPath);
            player.setMediaItem(mediaItem);
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {

                if(playbackState == Player.STATE_READY)
                {


                    if(reportPending) {
                        reportPending = false;
                        moreInfo.setResult(EventFileItemMoreInfo.SUCCESS);
                        AnalyticsManager.getInstance().queueEvent(moreInfo.toJson(), NeroMessage.EVENT_FILE_ITEM_CLICK);
                        // Only a successful start raises this static flag on FileActivity.
                        FileActivity.pendingAlbumReset = true;
                    }

                }

                // A non-empty playlist moves to the next track; a single file is rewound and
                // paused.
                if(playbackState == Player.STATE_ENDED) {

                    if(playlist!=null && playlist.size()>0)
                        playNext();
                    else
                        resetPlayback();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {

                // Shares reportPending with the ready branch, so one outcome is reported: FAIL if
                // the error comes before the first ready state, otherwise nothing.
                if(reportPending) {
                    reportPending = false;
                    moreInfo.setResult(EventFileItemMoreInfo.FAIL);
                    AnalyticsManager.getInstance().queueEvent(moreInfo.toJson(), NeroMessage.EVENT_FILE_ITEM_CLICK);
                }
            }
        });

        // Playback starts right away, which is why the button is given the pause icon below.
        player.prepare();
        player.play();

        // The total time is refreshed on every media item change, as well as once right after
        // preparing.
        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {

                updateTotalTime();
            }
        });

        updateTotalTime();

        playPauseButton.setOnClickListener(view -> {
            onPlayPauseClick(view);
        });
        // The button takes focus at once so a remote's select key toggles playback without any
        // navigation.
        playPauseButton.setFocusable(true);
        playPauseButton.setFocusableInTouchMode(true);
        playPauseButton.requestFocus();
        playPauseButton.requestFocusFromTouch();
        playPauseButton.setImageResource(R.drawable.icon_music_pause_selector);

        // The 0–100 range matches the percent computed in the progress loop and used by the seek
        // listener.
        progressBar.setMax(100);
        startProgressUpdates();

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress loop's setProgress calls arrive with fromUser false, so they don't
                // feed back into seekTo. A user drag to 40 on a 200,000 ms track seeks to 80,000
                // ms.
                if (fromUser) {
                    long seekPosition = player.getDuration() * progress / 100;
                    player.seekTo(seekPosition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        new Thread(()-> loadCurrentCover()).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the self-reposting progress runnable before the player is released; the runnable
        // also skips its work while player is null.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }
    /**
     * Records whether playback was running at pause, so onResume restarts only what was playing
     * and a track the user paused stays paused.
     */
    private boolean resumeOnResume = false;
    @Override
    protected void onPause() {

        super.onPause();
        try {
            if (player != null && player.isPlaying()) {
                resumeOnResume = true;
                player.pause();
            } else {
                resumeOnResume = false;
            }
        }
        catch (Exception e) {
            logger.error("Exception on onPause, ex = " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(resumeOnResume) {
            try {
                if (player != null && !player.isPlaying()) {
                    player.play();
                }
            }
            catch (Exception e) {
                logger.error("Exception on onResume, ex = " + e);
            }
        }
    }
}
