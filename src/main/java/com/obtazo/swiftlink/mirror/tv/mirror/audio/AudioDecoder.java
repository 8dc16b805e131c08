/*
 * Plays mirrored audio: put() queues incoming frames, and a consumer drains them into a MediaCodec
 * decoder in asynchronous callback mode or, when mIsFromPC is set, straight into an AudioTrack
 * from a playback loop. With a MediaSync, the constructor configures mono AAC and sends decoded
 * buffers to that MediaSync. Without one, it configures stereo ADTS AAC and writes the PCM to an
 * AudioTrack chosen by the client type MirrorManager reports. All codec callbacks share one
 * HandlerThread, so the input callback's blocking wait on the queue also delays output handling.
 * stop() clears the queue and releases the set tracks, the codec and the threads.
 */
package com.obtazo.swiftlink.mirror.tv.mirror.audio;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaSync;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import audio.AudioSink;

/**
 * Implements the AudioSink contract, which covers put(), start(), stop() and getDecoder(); start,
 * stop and getDecoder all lock on this instance.
 */
public class AudioDecoder implements AudioSink {
    private static final Logger log4j = Logger.getLogger(AudioDecoder.class);
    private MediaCodec mDecoder;
    /**
     * The one hand-off between producer and consumer: put() adds to it, and either
     * onInputBufferAvailable or the playback loop takes from it. It has no capacity bound, so
     * put() never waits for space.
     */
    private LinkedBlockingQueue<MirrorFrame> mAudioBuffers = new LinkedBlockingQueue<>();
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private HandlerThread mPlaybackHandlerThread = null;
    private Handler mPlaybackHandler = null;
    private MediaSync mSync = null;
    private String mAudioFormat = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * stop() stops and releases this track and the three below it except mAudioTrack, so a track
     * passed to a setter is owned by this decoder from then on.
     */
    private AudioTrack miOSAudioTrack;// ios端的audiotrack
    /**
     * Stored from the constructor only; no method shown here reads or releases it.
     */
    private AudioTrack mAudioTrack;
    private AudioTrack mImageAudioTrack;
    private AudioTrack mMacAudioTrack;
    private AudioTrack mWindowsAudioTrack;

    /**
     * Frames captured while mIsAddTestingData is true, kept until saveToCache() writes them out.
     */
    ArrayList<byte[]> mListBytes = new ArrayList<>();
    /**
     * Selects what start() runs: the raw playback loop when true, the codec otherwise.
     */
    boolean mIsFromPC = false;

    private AudioFormatInfo mAudioFormatInfo;

    Context mContext;
    boolean mIsAddTestingData = false;



    /**
     * Whether the codec could be configured is not reported here: on failure prepare or
     * prepareAsync leaves mDecoder null, and start() then does nothing.
     */
    public AudioDecoder(MediaSync sync, AudioFormatInfo audioFormatInfo, AudioTrack audioTrack,Context context) {
        mAudioTrack = audioTrack;
        mAudioFormatInfo = audioFormatInfo;
        String audioFormat = audioFormatInfo.getAudioFormat();
        log4j.info(" MediaSync:" + sync + " audioFormat:" + audioFormat);
        mContext = context;
        mAudioFormat = audioFormat;
        // 如果有MediaSync，开启音视频同步解码
        if (sync != null) {
            mSync = sync;
            prepare(true);
        }else{
            prepareAsync(false);
        }
    }

    public String getCurrentTime() {
        Date date = new Date();
        // Uses hyphens instead of colons in the time, so the text can be used in a file name.
        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        String result = bartDateFormat.format(date);
        return result;
    }

    /**
     * Concatenates every captured frame, in arrival order, into one raw file in the app cache
     * directory. An IOException is only printed.
     */
    public void saveToCache() {
        try {
            if (mContext != null) {
                String imageName = "audio_" + getCurrentTime() + ".raw";
                String currentTime = getCurrentTime();

                File cacheDir = mContext.getCacheDir();

                // 创建一个文件，用于保存音频字节流
                File pcmFile = new File(cacheDir, imageName);

                FileOutputStream outputStream = new FileOutputStream(pcmFile);
                for (byte[] bytes:
                mListBytes) {
                    outputStream.write(bytes);
                }

                outputStream.close();

                log4j.debug("Save audio byte stream to：" + pcmFile.getAbsolutePath());
            }else{
                log4j.debug("Save audio byte stream? mContext is null" );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run before playAudioBackground(), which posts to mPlaybackHandler and would otherwise
     * find it null.
     */
    private void preparePlaybackInfo() {
        log4j.info(
                "prepare Playback info " +
                        " ");
        mPlaybackHandlerThread = new HandlerThread("Playback");
        mPlaybackHandlerThread.start();
        mPlaybackHandler = new Handler(mPlaybackHandlerThread.getLooper());
    }

    /**
     * Posts one endless task that occupies the Playback thread, passing queued frames to an
     * AudioTrack without decoding them.
     */
    public void playAudioBackground() {
        mPlaybackHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no exit condition, this task keeps the thread busy, and every exception is
                // swallowed so one bad frame does not end playback.
                while (true) {
                    try {
                        // Polls every 10 ms while the queue is empty instead of blocking in
                        // take().
                        if (mAudioBuffers == null || mAudioBuffers.size() <= 0) {
                            Thread.sleep(10);
                            continue;
                        }
                        // The track is picked again for each frame: the iOS track by default,
                        // replaced by the MirrorManager track for Android, MAC or PC clients.
                        AudioTrack audioTrack = miOSAudioTrack;
                        if (MirrorManager.getInstance().getMirroringClientType() == ScreenMirrorProto.ClientType.Android) {
                            audioTrack = MirrorManager.getInstance().getAndroidAudioTrack();
                        } else if (MirrorManager.getInstance().getMirroringClientType() == ScreenMirrorProto.ClientType.MAC) {
                            audioTrack = MirrorManager.getInstance().getMacAudioTrack();
                        }else if (MirrorManager.getInstance().getMirroringClientType() == ScreenMirrorProto.ClientType.PC) {
                            audioTrack = MirrorManager.getInstance().getWindowsAudioTrack();
                        }

                        MirrorFrame frame = mAudioBuffers.take();

                        if (frame != null && frame.mFrameData  != null && frame.mFrameData .length > 0) {
                            if(mIsAddTestingData){
                                mListBytes.add(frame.mFrameData);
                                // Capture runs once per enable: on the 201st frame the list is
                                // saved, the flag is cleared and the list is emptied.
                                if(mListBytes.size() > 200){
                                    mIsAddTestingData = false;
                                    saveToCache();
                                    mListBytes.clear();
                                }
                            }
                            audioTrack.write(frame.mFrameData, 0, frame.mFrameData.length);


                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * Builds the MediaSync variant: mono, 44100 Hz, 96 kbps AAC-LC with no ADTS flag, decoded on
     * the AudioDecode thread. Returns false, with the codec released, if creation or configuration
     * throws.
     */
    private boolean prepare(Boolean Sync) {
        log4j.info("prepare MediaSync:" + Sync);
        mHandlerThread = new HandlerThread("AudioDecode");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        try {
            mDecoder = MediaCodec.createDecoderByType(mAudioFormat);
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mAudioFormat);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);  // 比特率
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);// AAC-LC
            format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));

            mDecoder.configure(format, null, null, 0);
            AudioDecodeCallback decodeCallback = new AudioDecodeCallback(Sync);
            // Passing mHandler makes every codec callback run on the AudioDecode thread.
            mDecoder.setCallback(decodeCallback, mHandler);
        } catch (Exception e) {
            e.printStackTrace();
            log4j.error("prepare exception" + e.toString());

            releaseUnconfiguredDecoder();
            return false;
        }

        if (mDecoder == null) {
            log4j.error("prepare decode is null");
            return false;
        }
        return true;
    }

    /**
     * Builds the variant used without MediaSync. It differs from prepare() in two settings, two
     * channels and the ADTS flag, and its callback is built with isSync false.
     */
    private boolean prepareAsync(Boolean Sync) {
        log4j.info("prepareAsync MediaSync:" + Sync);
        mHandlerThread = new HandlerThread("AudioDecode");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        try {
            mDecoder = MediaCodec.createDecoderByType(mAudioFormat);
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mAudioFormat);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            // Tells the decoder that each input frame starts with an ADTS header.
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1); // 设置 ADTS 模式
            format.setInteger(MediaFormat.KEY_BIT_RATE,  96000);  // 比特率
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);// AAC-LC

            format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));


            mDecoder.configure(format, null, null, 0);
            AudioDecodeCallback decodeCallback = new AudioDecodeCallback(Sync);
            mDecoder.setCallback(decodeCallback, mHandler);
        } catch (Exception e) {
            e.printStackTrace();
            log4j.error("prepareAsync exception" + e.toString());

            releaseUnconfiguredDecoder();
            return false;
        }

        if (mDecoder == null) {
            log4j.error("prepareAsync decode is null");
            return false;
        }
        return true;
    }

    /**
     * Releases a codec that prepare or prepareAsync could not configure, so start() finds none.
     */
    private void releaseUnconfiguredDecoder() {
        if (mDecoder != null) {
            mDecoder.release();
            // Clearing the field also makes getDecoder() return null.
            mDecoder = null;
        }
    }

    /**
     * Starts from 48000 Hz, mono, 96 kbps raw audio, and when audioFormatInfo is given, replaces
     * all four values with its MIME type, channels, sample rate and bit rate. The format is built
     * but not passed to configure() in this method.
     */
    private boolean prepareWithParams(AudioFormatInfo audioFormatInfo) {
        log4j.info(
                "prepareMacSync " +
                        " ");
        mHandlerThread = new HandlerThread("AudioDecode");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        try {
            int sampleRate = 48000;
            int channelCount = 1;
            int bitRate = 96000;
            String mimeType = MediaFormat.MIMETYPE_AUDIO_RAW;
            if (audioFormatInfo != null) {
                mimeType = audioFormatInfo.getAudioFormat();
                channelCount = audioFormatInfo.getChannel();
                sampleRate = audioFormatInfo.getSampleRate();
                bitRate = audioFormatInfo.getBitRate();
            }
            mDecoder = MediaCodec.createDecoderByType(mimeType);
            MediaFormat format = new MediaFormat();

            format.setString(MediaFormat.KEY_MIME, mimeType);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

            try {
                // On a device whose model string contains that name, no callback is set. The inner
                // try keeps a setCallback failure from failing the method.
                if (!Build.MODEL.contains("Konka Android TV 551")) {
                    //如果不是KONKA设备那就执行setCallback方法。
                    AudioDecodeCallback decodeCallback = new AudioDecodeCallback(false);
                    mDecoder.setCallback(decodeCallback, mHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
            log4j.error("prepareMacSync exception" + e.toString());

            return false;
        }

        if (mDecoder == null) {
            log4j.error("prepareAsync decode is null");
            return false;
        }
        return true;
    }

    @Override
    public void put(MirrorFrame mirrorFrame) {
        try {
            mAudioBuffers.put(mirrorFrame);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @Override
    public synchronized void start() {
        if (mIsFromPC) {
            log4j.info("playback start ");
            playAudioBackground();
        } else {
            log4j.info("mDecoder start ");

            if (mDecoder != null) {
                mDecoder.start();
            }
        }

    }

    /**
     * isSync chooses where decoded output goes: to MediaSync when true, to an AudioTrack when
     * false.
     */
    private class AudioDecodeCallback extends MediaCodec.Callback {
        private boolean isSync;

        /**
         * Same as passing false: output goes to an AudioTrack.
         */
        AudioDecodeCallback() {
            isSync = false;
        }

        AudioDecodeCallback(boolean isSync) {
            this.isSync = isSync;
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            try {
                MirrorFrame data = mAudioBuffers.take();
                if (data != null && data.mFrameData != null) {
                    queueInputData(codec, index, data);
                } else {
                    log4j.debug("---------- packet null error");
                    // the buffer goes back to the codec empty, or the codec runs out of input buffers
                    codec.queueInputBuffer(index, 0, 0, getPresentationTime(), 0);

                }
            } catch (Exception e) {
                log4j.error("onInputBufferAvailable: " + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            try {
                // 使用完再释放掉
                ByteBuffer outputBuffer = codec.getOutputBuffer(index);

                if (isSync) {
                    // 使用完再释放掉
                    if (mSync != null) {
                        // Hands over the codec buffer index as the MediaSync buffer id. This path
                        // does not release the buffer.
                        mSync.queueAudio(outputBuffer, index, info.presentationTimeUs);
                    }
                } else {
                    AudioTrack audioTrack = miOSAudioTrack;
                    if (MirrorManager.getInstance().getMirroringClientType() == ScreenMirrorProto.ClientType.Android) {
                        audioTrack = MirrorManager.getInstance().getAndroidAudioTrack();
                    } else if (MirrorManager.getInstance().getMirroringClientType() == ScreenMirrorProto.ClientType.MAC) {
                        audioTrack = MirrorManager.getInstance().getMacAudioTrack();
                    }else if (MirrorManager.getInstance().getMirroringClientType() == ScreenMirrorProto.ClientType.PC) {
                        audioTrack = MirrorManager.getInstance().getWindowsAudioTrack();
                    }
                    // without a track the buffer is dropped, but goes back to the codec all the same
                    if (mDecoder != null && audioTrack != null) {
                        // Write mode 0 is blocking, so the AudioDecode thread waits until the
                        // track has accepted all info.size bytes.
                        audioTrack.write(outputBuffer, info.size, 0);
                    }
                    // Goes through the synchronized wrapper, which does nothing once stop() has
                    // nulled mDecoder.
                    releaseOutputBuffer(index, -1);
                }
            } catch (Exception e) {
                log4j.error("onOutputBufferAvailable Exception e:" + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            if (e != null) {
                log4j.error("onError Exception e:" + e.toString());

            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            if (format != null) {
                log4j.error("onOutputFormatChanged e:" + format.toString());

            }
        }
        /**
         * Copies the whole frame from the buffer's start and queues it with the current monotonic
         * time as its timestamp.
         */
        private void queueInputData(MediaCodec codec, int index, MirrorFrame mirrorFrame) {
            try {
                ByteBuffer inputBuffer = codec.getInputBuffer(index);
                int dataLen = mirrorFrame.mFrameData.length;
                if (mirrorFrame.mFrameData != null) {
                    inputBuffer.put(mirrorFrame.mFrameData);
                }
                long presentationTimeUs = getPresentationTime();
                // Timestamps follow decode-time arrival, not the source: two frames taken 23 ms
                // apart get times 23,000 µs apart.
                codec.queueInputBuffer(index, 0, dataLen, presentationTimeUs, 0);
            } catch (Exception e) {
                log4j.error("queueInputData Exception e:" + e.toString());
                e.printStackTrace();
                // a frame larger than the buffer is dropped, and the buffer goes back empty
                codec.queueInputBuffer(index, 0, 0, getPresentationTime(), 0);
            }
        }

        /**
         * Queues an empty buffer flagged as end of stream, which tells the codec no more input
         * follows.
         */
        private void queueEndData(MediaCodec codec, int index) {
            long presentationTimeUs = getPresentationTime();
            codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }


    /**
     * The iOS track is the default output in both the decoder path and the playback loop.
     */
    public AudioTrack getiOSAudioTrack() {
        return miOSAudioTrack;
    }

    public void setiOSAudioTrack(AudioTrack iOSAudioTrack) {
        this.miOSAudioTrack = iOSAudioTrack;
    }

    public AudioTrack getmImageAudioTrack() {
        return mImageAudioTrack;
    }

    public void setmImageAudioTrack(AudioTrack mImageAudioTrack) {
        this.mImageAudioTrack = mImageAudioTrack;
    }

    public void setmMacAudioTrack(AudioTrack mMacAudioTrack) {
        this.mMacAudioTrack = mMacAudioTrack;
    }

    public void setWindowsAudioTrack(AudioTrack windowsAudioTrack) {
        this.mWindowsAudioTrack = windowsAudioTrack;
    }

    @Override
    public synchronized void stop() {
        log4j.debug("------a, stop AudioDecoder start ");
        // Only the reference is dropped; this method does not stop or release the MediaSync
        // itself.
        if (mSync != null) {
            // 和视频解码进行音视频同步的播放中
            mSync = null;
        }

        log4j.debug("------a, stop mAudioBuffer start ");
        if (mAudioBuffers != null) {
            mAudioBuffers.clear();
        }

        if (miOSAudioTrack != null) {
            log4j.debug("------a, stop iOSAudioTrack start ");
            miOSAudioTrack.stop();
            miOSAudioTrack.release();
            miOSAudioTrack = null;
        }

        if (mImageAudioTrack != null) {
            log4j.debug("------a, stop iOSAudioTrack start ");
            mImageAudioTrack.stop();
            mImageAudioTrack.release();
            mImageAudioTrack = null;
        }
        if (mMacAudioTrack != null) {

            log4j.debug("------a, stop iOSAudioTrack start ");
            mMacAudioTrack.stop();
            mMacAudioTrack.release();
            mMacAudioTrack = null;
        }

        if (mWindowsAudioTrack != null) {
            log4j.debug("------a, stop iOSAudioTrack start ");
            mWindowsAudioTrack.stop();
            mWindowsAudioTrack.release();
            mWindowsAudioTrack = null;
        }

        log4j.debug("------a, stop mDecoder start ");
        if (mDecoder != null) {
            try {
                // The codec is stopped before it is released; an exception is printed so that the
                // threads are still shut down below.
                mDecoder.stop();
                mDecoder.release();
                mDecoder = null;
            } catch (Exception E) {
                E.printStackTrace();
            }
        }

        log4j.debug("------a, stop mHandlerThread start ");
        if (mHandlerThread != null) {
            mHandlerThread.interrupt();
            mHandlerThread = null;
            // Quitting the looper ends the AudioDecode thread once the current message finishes.
            mHandler.getLooper().quit();
            // 这里不要将 mHandler 置空，否则会出现 mHandler.getLooper() 空指针问题
        }
        log4j.debug("------a, stop mPlaybackHandlerThread start ");
        if (mPlaybackHandlerThread != null) {
            mPlaybackHandlerThread.interrupt();
            mPlaybackHandlerThread = null;
            mPlaybackHandler.getLooper().quit();
        }

    }

    @Override
    public synchronized MediaCodec getDecoder() {
        return mDecoder;
    }
    /**
     * The null check and the release happen under the same lock as stop(), so a buffer is never
     * returned to a codec that has already been released.
     */
    public synchronized void releaseOutputBuffer(int index, long renderTimeNs) {
        if (mDecoder != null) {
            mDecoder.releaseOutputBuffer(index, renderTimeNs);
        }
    }


    /**
     * Converts the monotonic System.nanoTime() to the microseconds MediaCodec expects, so
     * 5,000,000,000 ns becomes 5,000,000 µs; it is not wall-clock time.
     */
    private long getPresentationTime() {
        return System.nanoTime() / 1000;
    }

}
