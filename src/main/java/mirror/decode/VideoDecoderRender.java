/*
 * Decodes the incoming mirror stream with an asynchronous MediaCodec that renders straight onto
 * the given Surface, pulling its input from a FrameSource. start builds the codec on a dedicated
 * HandlerThread, making up to three attempts, and registers an observer on an error flag; when
 * onError posts true, that observer tears the codec down and builds it again. Input callbacks
 * queue the config frame first, then skip ahead to the first key frame, then queue every frame,
 * while output callbacks render each buffer and report the first one shown. stop releases the
 * codec and quits the thread, and the build and input paths compare their thread id with the
 * static LatestThreadID or with mHandlerThread so that work from a replaced thread is dropped.
 * When an Android client asks for a size the codec rejects, a smaller aligned size that the codec
 * accepts is searched for.
 */
package mirror.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.view.Surface;
import android.view.View;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.util.VideoFrameMonitor;

import codec.CodecFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Its fields are read and written from the caller's thread, from the main thread that runs the
 * error observer, from the decoder HandlerThread, and from the codec callbacks.
 */
public class VideoDecoderRender implements FrameRenderer {

    private Logger mLogger = Logger.getLogger(getClass());

    /**
     * Guards the single onFirstFrameShown report made in the output callback.
     */
    private boolean mIsFirstFrameShowed;
    private MediaCodec mDecoder;

    /**
     * Input stage counter: 0 means the config frame is due, 1 means the first key frame is due,
     * and 2 or more means every frame is queued. It is reset to 0 for each new decoder.
     */
    private int mDecoderDataIndex;

    /**
     * Thread and handler that run the codec build. initCodec builds only when this thread and
     * mDecoder are both null, and stop nulls both.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler = null;
    /**
     * Timestamp last passed to queueInputBuffer; getPTSUs never returns less than this value.
     */
    private long prevOutputPTSUs;

    /**
     * Cap applied to the upper ends of the codec's supported width and height ranges in
     * tryToFindWorkableSize.
     */
    private final static int CODEC_RANGE_MAX = 2880;
    /**
     * Error flag: onError posts true, and the observer registered in start rebuilds the codec and
     * then posts false.
     */
    private MutableLiveData<Boolean> isError = new MutableLiveData<>();
    /**
     * The sender's id; CodecFactory skips the decoders blacklisted for it.
     */
    private String deviceId;
    /**
     * Name of the current codec, empty until a decoder has been built; getCodecName returns it.
     */
    private String codecName = "";
    /**
     * Set when the first key frame reaches the current decoder, and cleared again in initCodec.
     */
    private boolean keyFrameReady;
    /**
     * Volatile so that a write from any thread is seen by the output callback, which drops decoded
     * buffers instead of rendering them while this is true.
     */
    private volatile boolean released;

    /**
     * Must run on the main thread, because LiveData.setValue and observeForever both require it.
     * It builds the codec and then adds an observer that rebuilds it each time the flag turns
     * true; each call to start adds another observer.
     */
    @Override
    public void start(final View view, final Surface surface, final ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity, final FrameSource frameProvider, String deviceId) {
        synchronized (this) {
            this.deviceId = deviceId;
            VideoFrameMonitor.getInstance().SetDecodeFrameIndex(0);
            initCodec(view, surface, mirrorInfoEntity, frameProvider);
            // Set before observing because observeForever delivers the current value at once, and
            // false keeps that first delivery from triggering a rebuild.
            isError.setValue(false);
            // Runs on the main thread. For each true value it resets and stops the failed codec,
            // then builds a new one with the same view, surface, settings and frame source.
            isError.observeForever(new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean aBoolean) {
                    if (aBoolean) {
                        mLogger.error("onChanged: restart Codec!!!!");
                        if (mDecoder == null && mHandlerThread == null) {
                            // stop() ran after the error was posted: this renderer is stopped and
                            // is not rebuilt.
                            isError.removeObserver(this);
                            return;
                        }
                        if (mDecoder != null) {
                            // reset returns the failed codec to its uninitialized state before
                            // stop releases it.
                            mDecoder.reset();
                        }
                        // stop releases the codec and quits the old thread, which nulls both
                        // fields so initCodec passes its check and builds a fresh thread and
                        // decoder.
                        stop();
                        mDecoderDataIndex = 0;
                        initCodec(view, surface, mirrorInfoEntity, frameProvider);
                        // Clears the flag once the rebuild has been posted to the new thread.
                        isError.postValue(false);
                    }
                }
            });

        }
    }

    /**
     * Id of the newest decoder thread. It is static, so all instances share it; input callbacks
     * tied to an older thread compare against it and stop feeding input.
     */
    private static int LatestThreadID = 0;
    /**
     * Only logs an error when a thread or decoder already exists. Otherwise it creates a fresh
     * HandlerThread and posts the decoder build to it, so the call returns before the codec
     * exists.
     */
    private void initCodec(final View view, final Surface surface, final ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity, final FrameSource frameProvider) {
        if (mHandlerThread == null && mDecoder == null) {
            mHandlerThread = new HandlerThread("Frame decoder");
            mHandlerThread.start();
            // Reset here so that onFirstFrameShown fires once for each decoder.
            mIsFirstFrameShowed = false;
            keyFrameReady = false;
            mHandler = new Handler(mHandlerThread.getLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Captured once, so that the guard under the lock and each input callback can
                    // tell whether this thread is still the current one.
                    final int threadID = mHandlerThread.getThreadId();
                    LatestThreadID = threadID;
                    // Up to three build attempts. A successful start or a replaced thread ends the
                    // loop, and each failed attempt sleeps 100 ms before the next one.
                    int tryTime = 3;
                    for (int i = 0; i < tryTime; ++i) {
                        mLogger.info("threadID:" + threadID + " Run a new Frame decoder thread: time->" + i);
                        try {
                            ScreenMirrorProto.CodecInfoEntity codecInfoEntity = mirrorInfoEntity.getCodecInfo();
                            float percent = mirrorInfoEntity.getMirrorSizePercent();
                            int captureWidth = mirrorInfoEntity.getCaptureWidth();
                            int captureHeight = mirrorInfoEntity.getCaptureHeight();
                            int screenWidth = mirrorInfoEntity.getScreenWidth();
                            int screenHeight = mirrorInfoEntity.getScreenHeight();
                            // A nonzero capture size wins; otherwise the screen size is scaled.
                            // For example, screenWidth 1080 with percent 0.5 gives 540, and the
                            // cast drops any fraction.
                            int width = captureWidth == 0 ? (int) (screenWidth * percent) : captureWidth;
                            int height = captureHeight == 0 ? (int) (screenHeight * percent) : captureHeight;
                            if (!MirrorApplication.getInstance().isSurfaceView(view)) {
                                // Without a SurfaceView the codec takes the view size, swapped when rotated
                                if (MirrorApplication.getInstance().getAngle() % 180 != 0) {
                                    width = view.getHeight();
                                    height = view.getWidth();
                                } else {
                                    width = view.getWidth();
                                    height = view.getHeight();
                                }
                            }
                            mLogger.info("threadID:" + threadID + " time: " + i + "-->###### MediaCodecRender->createDecoder: captureWidth = " + captureWidth + "; captureHeight = " + captureHeight + "; screenWidth = " + screenWidth + "; screenHeight = " + screenHeight + "; codecWidth = " + width + "; codecHeight = " + height + "; percent = " + percent);
                            int bitRate = codecInfoEntity.getBitRate();
                            // Reset on every attempt, so the first input buffer of this decoder
                            // asks for the config frame.
                            mDecoderDataIndex = 0;
                            // createDecoder releases the codec it obtained if configuring that
                            // codec fails.
                            MediaCodec decoder = createDecoder(codecInfoEntity.getFormat(), width, height, bitRate, codecInfoEntity.getFrameRate(), codecInfoEntity.getIFrameInterval(), mirrorInfoEntity.getIsPortrait(), surface);
                            // Holding the lock keeps stop from running between the check and the
                            // swap. If stop has nulled mHandlerThread, or a newer thread has
                            // replaced it, the decoder just built is released and this attempt
                            // ends.
                            synchronized (VideoDecoderRender.this) {
                                if (mHandlerThread == null || mHandlerThread.getThreadId() != threadID) {
                                    decoder.release();
                                    break;
                                }
                                // Any decoder still held, such as one left by a failed start in an
                                // earlier attempt, is released before the new one takes its place.
                                if (mDecoder != null) {
                                    mDecoder.release();
                                }
                                mDecoder = decoder;
                            }
                            // The name is lowercased before the "mtk" test below, so that match
                            // ignores case.
                            codecName = mDecoder.getName();
                            // MediaTek decoders are not fed SEI units.
                            frameProvider.setMtk(codecName.toLowerCase().contains("mtk"));
                            // The input and output handlers, and queueInputData, return early once
                            // stop has nulled mDecoder.
                            mDecoder.setCallback(new MediaCodec.Callback() {
                                @Override
                                public void onInputBufferAvailable(MediaCodec codec, int index) {
                                    if (mDecoder == null) {
                                        return;
                                    }
                                    // An input callback on a thread that is no longer the latest
                                    // leaves its buffer unqueued.
                                    if (LatestThreadID != threadID) {
                                        mLogger.warn("try to get frame in last thread:" + threadID);
                                        return;
                                    }
                                    try {
                                        // Stage 0: the config frame goes first. If none is
                                        // available, end of stream is queued instead, and the
                                        // stage still advances to 1.
                                        if (mDecoderDataIndex == 0) {
                                            mLogger.debug("threadID:" + threadID + " Wait for config frame");
                                            MirrorFrame configFrame = frameProvider.pollConfigFrame();
                                            if (configFrame != null) {
                                                ByteBuffer inputBuffer = codec.getInputBuffer(index);
                                                queueInputData(codec, index, inputBuffer, configFrame);
                                                mLogger.debug("threadID:" + threadID + " Get config frame");
                                            } else {
                                                queueEndData(codec, index);
                                                mLogger.warn("BUFFER_FLAG_END_OF_STREAM");
                                            }

                                        } else {
                                            ByteBuffer inputBuffer = codec.getInputBuffer(index);
                                            // The thread check is repeated after takeFrame because
                                            // the thread may have been replaced in the meantime.
                                            // The frame is then handed back through onFrameData.
                                            MirrorFrame mirrorFrame = frameProvider.takeFrame();
                                            if (LatestThreadID != threadID) {
                                                mLogger.warn("try to get frame in last thread:" + threadID + "reinsert again");
                                                frameProvider.onFrameData(mirrorFrame);
                                                return;
                                            }

                                            // mFrameDataType is passed unchanged as the
                                            // queueInputBuffer flags, which is why it is compared
                                            // with MediaCodec buffer flag constants.
                                            if (mirrorFrame.mFrameDataType == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                                mLogger.warn("BUFFER_FLAG_END_OF_STREAM");
                                            }
                                            // At index 1 frames are skipped until a key frame or
                                            // end of stream. From index 2 on, every frame is queued.
                                            while (mDecoderDataIndex == 1 && mirrorFrame.mFrameDataType != MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                                    && mirrorFrame.mFrameDataType != MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                                                mLogger.debug("threadID:" + threadID + " Wait first key frame");
                                                mirrorFrame = frameProvider.takeFrame();
                                            }
                                            queueInputData(codec, index, inputBuffer, mirrorFrame);
                                            // Reaching this point at stage 1 means a key frame, or
                                            // an end of stream, was just queued.
                                            if (mDecoderDataIndex == 1) {
                                                keyFrameReady = true;
                                                mLogger.debug("threadID:" + threadID + " Get first key frame");
                                            }

                                        }
                                        // Advances with each queued buffer.
                                        mDecoderDataIndex++;
                                    } catch (Exception e) {
                                        // A failure skips the increment, so the next input buffer
                                        // retries the same stage.
                                        mLogger.error("onInputBufferAvailable Exception:" + e.toString());
                                    }
                                }

                                @Override
                                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                                    if (mDecoder == null) {
                                        return;
                                    }
                                    try {
                                        // -1 is an int, so this picks the overload that takes a
                                        // render timestamp; that overload renders the buffer to
                                        // the surface. A released renderer drops the buffer.
                                        if (released) {
                                            codec.releaseOutputBuffer(index, false);
                                            return;
                                        }
                                        codec.releaseOutputBuffer(index, -1);
                                        if (!mIsFirstFrameShowed) {
                                            mIsFirstFrameShowed = true;
                                            frameProvider.onFirstFrameShown();
                                            mLogger.debug("threadID:" + threadID + " Fist frame showed");
                                        }
                                    } catch (Exception e) {
                                        mLogger.error("onOutputBufferAvailable:" + e.toString());
                                    }
                                }

                                @Override
                                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                                    mLogger.error("onError:" + e.toString());
                                    // postValue hands the error to the main thread, where the
                                    // observer from start rebuilds the codec. The codec itself is
                                    // not touched here.
                                    isError.postValue(true);
                                }

                                @Override
                                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                                    if (format != null) {
                                        mLogger.info("onOutputFormatChanged format" + format.toString());
                                        // The frame source is told about the change; the format
                                        // itself is only logged.
                                        frameProvider.onFormatChanged();
                                    } else {
                                        mLogger.info("onOutputFormatChanged format is null ");
                                    }
                                }

                                // Copies the frame bytes into the codec buffer and queues them
                                // with the frame type as the flags; a null payload queues an empty
                                // buffer. On any failure it queues an empty buffer so the index
                                // goes back to the codec, then rethrows as an
                                // IllegalStateException, which the input callback catches.
                                private void queueInputData(MediaCodec codec, int index, ByteBuffer inputBuffer, MirrorFrame mirrorFrame) {
                                    if (mDecoder == null) {
                                        return;
                                    }
                                    try {
                                        int size = 0;
                                        if (mirrorFrame.mFrameData != null) {
                                            // put throws BufferOverflowException when the frame is
                                            // larger than the buffer's remaining space, and that
                                            // exception lands in the catch below.
                                            inputBuffer.put(mirrorFrame.mFrameData);
                                            size = mirrorFrame.mFrameData.length;
                                        }
                                        // The presentation time comes from the local clock at
                                        // queue time, not from the sender.
                                        long ptsUs = getPTSUs();
                                        VideoFrameMonitor.getInstance().SetDecodeFrameIndex(mirrorFrame.mSourceFrameIndex);
                                        codec.queueInputBuffer(index, 0, size, ptsUs, mirrorFrame.mFrameDataType);
                                        prevOutputPTSUs = ptsUs;
                                    } catch (Exception e) {
                                        mLogger.error("queueInputData Exception:" + e.toString());
                                        try {
                                            codec.queueInputBuffer(index, 0, 0, getPTSUs(), 0);
                                        } catch (Exception ignored) {
                                        }
                                        throw new IllegalStateException(e);
                                    }
                                }

                                // Queues an empty end-of-stream buffer; this is used when stage 0
                                // finds no config frame.
                                private void queueEndData(MediaCodec codec, int index) {
                                    long ptsUs = getPTSUs();
                                    codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    prevOutputPTSUs = ptsUs;
                                }
                            });
                            mLogger.info("threadID:" + threadID + " start");
                            // If start throws, the codec stays in mDecoder, and the next attempt
                            // releases it when it installs its own decoder.
                            mDecoder.start();
                            mLogger.info("threadID:" + threadID + " start Success");
                            break;
                        } catch (MediaCodec.CodecException cE) {
                            cE.printStackTrace();
                            // CodecException.getErrorCode exists only from API 23, hence the
                            // version check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mLogger.error("time: " + i + "-->Run CodecException ErrorCode:" + cE.getErrorCode() + "CodecException:" + cE.toString());
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            mLogger.error("time: " + i + "-->Run Exception:" + e.toString());
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                            }
                        }
                    }
                    mLogger.info("END a new Frame decoder thread:");
                }
            });
        } else {
            mLogger.error("Render has already started");
        }
    }
    /**
     * Reads the monotonic clock in microseconds; for example, 5,000,000,000 ns gives 5,000,000 us.
     * When the result is below prevOutputPTSUs, the expression reduces to prevOutputPTSUs: prev
     * 900 and result 800 give 100 + 800 = 900. Timestamps therefore never decrease, but they can
     * repeat.
     */
    private long getPTSUs() {
        long result = System.nanoTime() / 1000L;
        // presentationTimeUs should be monotonic
        if (result < prevOutputPTSUs)
            result = (prevOutputPTSUs - result) + result;
        return result;
    }

    /**
     * Runs under the instance lock. It stops and releases the decoder, with release running even
     * if stop throws, then quits the thread. Nulling both fields lets initCodec build again and
     * makes a build already in progress release its own decoder.
     */
    @Override
    public void stop() {
        mLogger.info("Stop");
        synchronized (this) {
            if (mDecoder != null) {
                try {
                    mDecoder.stop();
                } catch (Exception ex) {
                    mLogger.error("fail to stop Decoder, exception:" + ex);
                } finally {
                    mDecoder.release();
                    mDecoder = null;
                }
            }

            if (mHandlerThread != null) {
                // Quitting the looper discards messages that have not run yet, so a posted build
                // that has not started never runs.
                mHandlerThread.quit();
                mHandler.getLooper().quit();
                mHandlerThread = null;
                mHandler = null;
            }
        }
        mLogger.info("Stop...");
    }

    /**
     * True once this decoder has queued its first key frame, or an end of stream at that stage.
     */
    @Override
    public boolean isKeyFrameReady() {
        return keyFrameReady;
    }

    @Override
    public void setReleased(boolean released) {
        this.released = released;
    }

    @Override
    public String getCodecName() {
        return codecName;
    }

    /**
     * Gets a codec for the MIME type from CodecFactory, swaps in a smaller size for Android
     * clients when the codec rejects the requested one, and configures the codec to render onto
     * the surface. On any failure the codec is released before the exception propagates.
     */
    public MediaCodec createDecoder(String format, int width, int height, int bitRate, int frameRate, int frameInterval, boolean isPortrait, Surface surface) throws Exception {

        mLogger.info("createDecoder format:" + format + " width:" + width + " height:" + height + " frameRate:" + frameRate + " isPortrait:" + isPortrait + " bitRate:" + bitRate);
        MediaCodec mediaCodec = CodecFactory.createDecoder(format, deviceId);
        try {
            MediaCodecInfo codecInfo = mediaCodec.getCodecInfo();
            mLogger.info("MediaCodecInfo Name:" + codecInfo.getName());
            // The codec's own capabilities for this MIME type decide whether the requested size is
            // accepted.
            MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(format);
            MediaCodecInfo.VideoCapabilities ca = cap.getVideoCapabilities();
            boolean isSupport = ca.isSizeSupported(width, height);
            mLogger.info("isSupport:" + isSupport);
            // Only Android clients get a substitute size; other clients configure with the
            // requested size even when isSizeSupported returned false.
            if (MirrorManager.getInstance().getMirrorService().getClientInfo().getType().equals(ScreenMirrorProto.ClientType.Android)) {
                if (!isSupport) {
                    SizeInfo sizeInfo = tryToFindWorkableSize(ca, width, height, isPortrait);
                    width = sizeInfo.Width;
                    height = sizeInfo.Height;
                }
            }
            mLogger.info("createVideoFormat:" + format + "   width:" + width + " height:" + height);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(format, width, height);
            // The surface color format matches the Surface passed to configure below.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
            // Rotation follows the application's current angle, so the codec rotates its output on
            // the surface.
            mediaFormat.setInteger(MediaFormat.KEY_ROTATION, MirrorApplication.getInstance().getAngle());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Priority 0 asks for realtime decoding; this key exists only from API 23.
                mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
            }

            mLogger.info(" before configure...");

            // A null crypto and flags of 0 configure a plain decoder that outputs to the surface.
            mediaCodec.configure(mediaFormat, surface, null, 0);
            mLogger.info("configure...");
        } catch (Exception e) {
            mediaCodec.release();
            throw e;
        }
        return mediaCodec;
    }
    /**
     * Width and height picked by tryToFindWorkableSize.
     */
    class SizeInfo {
        public int Height;
        public int Width;
    }

    /**
     * Builds descending lists of aligned widths and heights below the requested ones and returns
     * the first pair the codec supports. In portrait, widths drive the outer loop, which favours
     * the largest width; in landscape, the largest height is favoured. With no supported pair the
     * requested size comes back, and on an exception the result is 1920 by 1080.
     */
    SizeInfo tryToFindWorkableSize(MediaCodecInfo.VideoCapabilities cap, int width, int height, boolean isPortrait) {
        mLogger.info("tryToFindWorkableSize:");
        SizeInfo sizeInfo = new SizeInfo();
        int newWidth = width;
        int newHeight = height;
        try {
            List<Integer> widthList = new ArrayList<>();
            List<Integer> heightList = new ArrayList<>();
            Range<Integer> widthRange = cap.getSupportedWidths();
            if (widthRange.getUpper() > CODEC_RANGE_MAX) {
                widthRange = new Range<>(widthRange.getLower(), CODEC_RANGE_MAX);
            }
            Range<Integer> heightRange = cap.getSupportedHeights();
            if (heightRange.getUpper() > CODEC_RANGE_MAX) {
                heightRange = new Range<>(heightRange.getLower(), CODEC_RANGE_MAX);
            }
            int widthAlignment = cap.getWidthAlignment();
            int heightAlignment = cap.getHeightAlignment();
            mLogger.info("widthAlignment:" + widthAlignment + " heightAlignment:" + heightAlignment);
            // Collect aligned candidate sizes below the requested ones, down to the codec minimum
            int tempWidth = Math.min(newWidth, cap.getSupportedWidths().getUpper() + 1);
            while (true) {
                // Decrementing before the test means the requested width itself is never a
                // candidate. Width 1080 with alignment 16 starts at 1079 and first adds 1072, then
                // 1056, and so on until a value at or below the range's lower bound is added. A
                // width above the supported maximum starts from that maximum.
                tempWidth--;
                int i = tempWidth % widthAlignment;
                if (i == 0) {
                    widthList.add(tempWidth);
                    if (tempWidth <= widthRange.getLower()) {
                        mLogger.info("newWidth lowerest width:" + tempWidth + "*" + newHeight + "reset to original value");
                        break;
                    }
                }
            }

            int tempHeight = Math.min(newHeight, cap.getSupportedHeights().getUpper() + 1);
            while (true) {
                // The same walk runs for heights; for example, height 720 with alignment 16 adds
                // 704, 688, and so on.
                tempHeight--;
                if ((tempHeight % heightAlignment) == 0) {
                    heightList.add(tempHeight);
                    if (tempHeight <= heightRange.getLower()) {
                        mLogger.info("newHeight lowerest:" + width + "*" + tempHeight + "reset to original one");
                        break;
                    }
                }
            }
            mLogger.info("recheck:");
            // Each inner loop stops at its first supported pair, and find then stops the outer
            // loop.
            if (isPortrait) {
                boolean find = false;
                for (int i = 0; i < widthList.size(); i++) {
                    int width1 = widthList.get(i);
                    for (int j = 0; j < heightList.size(); j++) {
                        int height1 = heightList.get(j);
                        if (cap.isSizeSupported(width1, height1)) {
                            newHeight = height1;
                            newWidth = width1;
                            find = true;
                            mLogger.info("get one  height:" + newHeight + "   width:" + newWidth);
                            break;
                        } else {
                            mLogger.info("NOT  height:" + height1 + "   width:" + width1);
                        }
                    }
                    if (find) {
                        break;
                    }
                }
            } else {
                boolean find = false;
                for (int i = 0; i < heightList.size(); i++) {
                    int height1 = heightList.get(i);
                    for (int j = 0; j < widthList.size(); j++) {
                        int width1 = widthList.get(j);
                        if (cap.isSizeSupported(width1, height1)) {
                            newHeight = height1;
                            newWidth = width1;
                            find = true;
                            mLogger.info("get one  height:" + newHeight + "   width:" + newWidth);
                            break;
                        } else {
                            mLogger.info("NOT  height:" + height1 + "   width:" + width1);
                        }
                    }
                    if (find) {
                        break;
                    }
                }
            }

            sizeInfo.Height = newHeight;
            sizeInfo.Width = newWidth;
        } catch (Exception ex) {
            mLogger.error("tryToFindWorkableSize error:" + ex.toString());
            // Any exception in the search yields this fixed size instead of the requested one.
            sizeInfo.Height = 1080;
            sizeInfo.Width = 1920;
        }
        mLogger.info("tryToFindWorkableSize:" + newWidth + "*" + newHeight);
        return sizeInfo;
    }

}
