/*
 * Sets up audio playback for a mirroring session in one of three modes and passes audio frames
 * from MirrorService to an AudioDecoder. With isSync and a surface, it builds a MediaSync paced by
 * the system clock, attaches a new AudioTrack and exposes the sync's input surface. With isSync
 * and no surface, or without isSync, the decoder gets a static AudioTrack that is shared across
 * instances. The constructor registers for frames and starts a HandlerThread, where
 * buffer-consumed callbacks release decoder buffers. stop tears the session down; release frees
 * the iOS, image and Mac static tracks.
 */
package com.obtazo.swiftlink.mirror.tv.render;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaSync;
import android.media.PlaybackParams;
import android.media.SyncParams;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.mirror.audio.AudioDecoder;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class AVSyncManager implements MirrorService.OnAudioMirrorInfoListener {

    private Logger log4j = Logger.getLogger(AVSyncManager.class);
    private AudioDecoder mAudioDecoder;
    /**
     * These static tracks are reused by later instances while the fields stay set; stop only nulls
     * them, and release is what frees them.
     */
    private static AudioTrack miOSAudioTrack;

    private static AudioTrack mImageAudioTrack;

    private static AudioTrack mMacAudioTrack;

    private static AudioTrack mWindowsAudioTrack;
    private MirrorService mMirrorService;
    private HandlerThread handlerThread = null;
    private Handler mHandler;
    private Surface mSurface;
    private Surface mInputSurface;


    /**
     * Set only in sync mode with a surface; null otherwise, which stop checks for.
     */
    private MediaSync mSync;
    private AudioTrack mSyncAudioTrack;
    /**
     * Sentinel passed as the timestamp argument whenever a decoder buffer is released on the
     * consumed-buffer callback.
     */
    private final long NO_TIMESTAMP = -1;

    /**
     * audioFormatInfo must be non-null, since the first log line dereferences it. The handler runs
     * on its own thread so buffer releases happen off the MediaSync callback.
     */
    public AVSyncManager(boolean isSync, Surface surface, AudioFormatInfo audioFormatInfo, AudioTrack audioTrack, Context context) {
        log4j.info("AVSyncManager isSync:"+isSync+" audioMimeType:"+audioFormatInfo.getAudioFormat());
        mSurface = surface;
        mMirrorService = MirrorManager.getInstance().getMirrorService();
        mMirrorService.registerAudioMirrorInfoListener(this);
        handlerThread = new HandlerThread("AVSyncManager");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        if (isSync) {
            if(surface != null){
                mSync = new MediaSync();
                mAudioDecoder = new AudioDecoder(mSync, audioFormatInfo, audioTrack, context);
                init();
            }else {
                // mSync is still null in this branch, so the decoder is built without a MediaSync.
                mAudioDecoder = new AudioDecoder(mSync, audioFormatInfo, audioTrack, context);
                setImageAudioTrack();
            }
        } else {
            mAudioDecoder = new AudioDecoder(null, audioFormatInfo, audioTrack, context);
            setAsyncAudioTrack();
        }
    }

    private void init() {
        // The input surface depends on the output surface set just before it. If either call
        // throws, it is logged and setup continues with mInputSurface left null.
        try {
            mSync.setSurface(mSurface);
            mInputSurface = mSync.createInputSurface();
        } catch (Exception e) {
            e.printStackTrace();
            log4j.debug("setSurface error:" + e.getMessage());
        }

        setAudioTrack();

        SyncParams syncParams = new SyncParams();
        // Paces playback against the system clock rather than the audio track's position.
        syncParams.setSyncSource(SyncParams.SYNC_SOURCE_SYSTEM_CLOCK);

        try {
            mSync.setSyncParams(syncParams);
        } catch (Exception e) {
            log4j.debug("setSyncParams error:" + e.getMessage());
        }
    }

    private void setAudioTrack() {
        log4j.info("setAudioTrack");
        // A new track is created for each sync session and kept in mSyncAudioTrack so stop can
        // release it.
        AudioTrack mAudioTrack = MirrorManager.getInstance().CreateNewAndroidAudioTrack();
        mSyncAudioTrack = mAudioTrack;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAudioTrack.setVolume(AudioTrack.getMaxVolume());
        }
        try {
            log4j.info("setAudioTrack "+mAudioTrack);
            mSync.setAudioTrack(mAudioTrack);
        } catch (Exception e) {
            log4j.debug("setAudioTrack error:" + e.getMessage());
        }

        // When MediaSync has consumed an audio buffer, the release is posted to the handler
        // thread. There, the synchronized releaseOutputBuffer returns that buffer id to the
        // decoder.
        mSync.setCallback(new MediaSync.Callback() {
            @Override
            public void onAudioBufferConsumed(MediaSync sync,ByteBuffer audioBuffer, int bufferId) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseOutputBuffer(bufferId);
                    }
                });
            }
        }, null);

        // Setting a non-zero speed is what starts MediaSync playing. On devices whose brand
        // contains the checked string, speed is left unset.
        if(!Build.BRAND.contains("Amazon")){
            mSync.setPlaybackParams(new PlaybackParams().setSpeed(1.f));
        }
    }

    /**
     * Used in async mode. The track is 44100 Hz stereo 16-bit PCM at minimum buffer size, created
     * once and reused while the static field holds it.
     */
    private void setAsyncAudioTrack() {
        log4j.info("setAsyncAudioTrack");
        if (miOSAudioTrack == null) {
            int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            miOSAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            miOSAudioTrack.setVolume(AudioTrack.getMaxVolume());
        }

        // The decoder gets the track before play starts, so PCM written by the decoder has
        // somewhere to go.
        mAudioDecoder.setiOSAudioTrack(miOSAudioTrack);

        if (miOSAudioTrack != null) {
            miOSAudioTrack.play();
            log4j.debug("mAudioTrack.play();");
        }
    }

    private void setMacAudioTrack() {
        log4j.info("setMacAudioTrack");
        if (mMacAudioTrack == null) {
            mMacAudioTrack = MirrorManager.getInstance().CreateMacAudioTrack();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMacAudioTrack.setVolume(AudioTrack.getMaxVolume());
        }

        mAudioDecoder.setmMacAudioTrack(mMacAudioTrack);

        if (mMacAudioTrack != null) {
            mMacAudioTrack.play();
            log4j.debug("mAudioTrack.play();");
        }
    }

    private void setWindowsAudioTrack() {
        log4j.info("setWindowsAudioTrack");
        try {
            if (mWindowsAudioTrack == null) {
                mWindowsAudioTrack = MirrorManager.getInstance().CreateWindowsAudioTrack();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWindowsAudioTrack.setVolume(AudioTrack.getMaxVolume());
            }

            mAudioDecoder.setWindowsAudioTrack(mWindowsAudioTrack);

            if (mWindowsAudioTrack != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mWindowsAudioTrack.getPlaybackParams().setSpeed(1.f);
                }
                mWindowsAudioTrack.play();
                log4j.debug("mAudioTrack.play();");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Used in sync mode without a surface; same pattern as the async path, but the track comes
     * from MirrorManager.
     */
    private void setImageAudioTrack() {
        log4j.info("setImageAudioTrack");
        if (mImageAudioTrack == null) {
            mImageAudioTrack = MirrorManager.getInstance().CreateNewAndroidAudioTrack();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mImageAudioTrack.setVolume(AudioTrack.getMaxVolume());
        }

        mAudioDecoder.setmImageAudioTrack(mImageAudioTrack);

        if (mImageAudioTrack != null) {
            mImageAudioTrack.play();
            log4j.debug("mAudioTrack.play();");
        }
    }


    /**
     * 释放缓冲区以推送到音频轨道。
     */
    private synchronized void releaseOutputBuffer(int bufferId) {
        // Synchronized with stop, so a queued release cannot run while stop is nulling
        // mAudioDecoder halfway.
        if (mAudioDecoder != null) {
            mAudioDecoder.releaseOutputBuffer(bufferId, NO_TIMESTAMP);
        }
    }

    /**
     * Does nothing once stop has cleared the decoder.
     */
    public synchronized void start() {
        log4j.info("mAudioDecoder start");
        if (mAudioDecoder != null) {
            mAudioDecoder.start();
        }
    }

    public synchronized void stop() {
        try {
            log4j.debug("------a, stop mAudioDecoder start ");
            // Unregistering first stops new frames from arriving while the parts below are torn
            // down.
            mMirrorService.unregisterAudioMirrorInfoListener(this);

            log4j.debug("------a, stop mSync start ");
            if (mSync != null) {
                // The sync is flushed and released before its audio track, so it no longer
                // references the track when that is freed.
                mSync.flush();
                mSync.release();
                mSync = null;
            }
            if (mSyncAudioTrack != null) {
                mSyncAudioTrack.release();
                mSyncAudioTrack = null;
            }
            if (handlerThread != null) {
                // quit drops callbacks still pending on the handler, so no buffer release runs
                // after the decoder is stopped below.
                handlerThread.quit();
                handlerThread = null;
            }

            log4j.debug("------a, stop mAudioDecoder start ");
            if (mAudioDecoder != null) {
                mAudioDecoder.stop();
                mAudioDecoder = null;
            }
            log4j.debug("------a, set miOSAudioTrack null ");
            if (miOSAudioTrack != null) {
                miOSAudioTrack = null;
            }

            log4j.debug("------a, set mImageAudioTrack null ");
            if (mImageAudioTrack != null) {
                mImageAudioTrack = null;
            }
            log4j.debug("------a, set mMacAudioTrack null ");
            if (mMacAudioTrack != null) {
                mMacAudioTrack = null;
            }

            log4j.debug("------a, set mMacAudioTrack null ");
            if (mWindowsAudioTrack != null) {
                mWindowsAudioTrack = null;
            }

            log4j.debug("------a, stop mSurface start ");
            // The surface passed in by the caller is released here, so the caller must not reuse
            // it after stop.
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        } catch (Exception e) {
            log4j.error("stop, release error" + e);
            e.printStackTrace();
        }

    }

    /**
     * Not synchronized. A failed release is logged and leaves that field set; the Windows track is
     * not touched here.
     */
    public void release() {
        if (miOSAudioTrack != null) {
            try {
                miOSAudioTrack.release();
                miOSAudioTrack = null;
            } catch (Exception e) {
                log4j.debug("mAudioTrack, release error");
            }
        }
        if (mImageAudioTrack != null) {
            try {
                mImageAudioTrack.release();
                mImageAudioTrack = null;
            } catch (Exception e) {
                log4j.debug("mImageAudioTrack, release error");
            }
        }
        if (mMacAudioTrack != null) {
            try {
                mMacAudioTrack.release();
                mMacAudioTrack = null;
            } catch (Exception e) {
                log4j.debug("mMacAudioTrack, release error");
            }
        }
    }


    /**
     * Null unless sync mode had a surface and createInputSurface succeeded.
     */
    public synchronized Surface getInputSurface() {
        return mInputSurface;
    }

    @Override
    public synchronized void onAudioFrameReceived(MirrorFrame mMirrorFrame) {
        // Frames that arrive after stop are dropped, because mAudioDecoder is null by then.
        if (mAudioDecoder != null) {
            mAudioDecoder.put(mMirrorFrame);
        }
    }
}
