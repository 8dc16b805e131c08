/*
 * Decodes mirrored video frames into a Surface with MediaCodec, using two threads that share the
 * decoder and a running flag. The decode thread sizes and creates the decoder, queues a config
 * frame, then skips to the first key frame before feeding every later frame as input. Once the
 * config frame is queued, it starts the render thread, which drains output buffers and shows them
 * on the surface unless the renderer is marked released. stop() stops the decoder, joins both
 * threads and releases the decoder, in that order.
 */
package mirror.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;
import android.view.View;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.util.VideoFrameMonitor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class StubRenderer implements FrameRenderer {

    private static Logger mLogger = Logger.getLogger(StubRenderer.class);

    private Thread mThread;
    private Thread mThreadRender;
    private volatile MediaCodec mDecoder;
    private int mDecoderDataIndex;
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private boolean mIsFirstFrameShowed;
    private String codecName = "";
    private boolean keyFrameReady;
    private volatile boolean released;

    @Override
    public void start(View view, Surface surface, final ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity, final FrameSource frameProvider, String deviceId) {
        synchronized (this) {
            // Only the first call proceeds; stop() never clears mThread, so a later start on the
            // same instance just logs an error.
            if (mThread == null && mDecoder == null) {
                VideoFrameMonitor.getInstance().SetDecodeFrameIndex(0);
                mIsFirstFrameShowed = false;
                keyFrameReady = false;
                final View tempView = view;
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mLogger.debug("StubRenderer->Decode thread start");
                        try {
                            ScreenMirrorProto.CodecInfoEntity codecInfoEntity = mirrorInfoEntity.getCodecInfo();
                            float percent = mirrorInfoEntity.getMirrorSizePercent();
                            int captureWidth = mirrorInfoEntity.getCaptureWidth();
                            int captureHeight = mirrorInfoEntity.getCaptureHeight();
                            int screenWidth = mirrorInfoEntity.getScreenWidth();
                            int screenHeight = mirrorInfoEntity.getScreenHeight();
                            // A nonzero capture size wins; otherwise the screen size is scaled and
                            // truncated, e.g. screenWidth 1920 with percent 0.5 gives 960.
                            int codecWidth = captureWidth == 0 ? (int) (screenWidth * percent) : captureWidth;
                            int codecHeight = captureHeight == 0 ? (int) (screenHeight * percent) : captureHeight;

                            // For non-SurfaceView targets the view's own size replaces the
                            // computed one, swapped when the angle is an odd multiple of 90. For
                            // example, angle 90 gives 90 % 180 = 90, so width takes the view
                            // height.
                            if (!MirrorApplication.getInstance().isSurfaceView(tempView)) {
                                if (MirrorApplication.getInstance().getAngle() % 180 != 0) {
                                    codecWidth = tempView.getHeight();
                                    codecHeight = tempView.getWidth();
                                } else {
                                    codecWidth = tempView.getWidth();
                                    codecHeight = tempView.getHeight();
                                }
                            }

                            // Counts queued inputs: 0 means the next input must be the config
                            // frame, and 1 means it must be the first key frame.
                            mDecoderDataIndex = 0;

                            mDecoder = createDecoder(codecInfoEntity.getFormat(), codecWidth, codecHeight,
                                    codecInfoEntity.getBitRate(), codecInfoEntity.getFrameRate(), codecInfoEntity.getIFrameInterval(),
                                    surface);
                            codecName = mDecoder.getName();

                            mLogger.debug("###### StubRenderer->createDecoder: captureWidth = " + captureWidth +
                                    "; captureHeight = " + captureHeight + "; screenWidth = " + screenWidth +
                                    "; screenHeight = " + screenHeight + "; codecWidth = " + codecWidth +
                                    "; codecHeight = " + codecHeight + "; percent = " + percent);

                            mDecoder.start();

                            while (mIsRunning.get()) {
                                // The -1 timeout blocks until an input buffer frees up. Once
                                // stop() stops the decoder, the call throws IllegalStateException,
                                // and the catch below turns that into thread exit.
                                int inputBufferId = mDecoder.dequeueInputBuffer(-1);
                                if (inputBufferId >= 0) {
                                    if (mDecoderDataIndex == 0) {
                                        mLogger.debug("Wait for config frame");
                                        MirrorFrame frame = frameProvider.pollConfigFrame();
                                        if (frame != null) {
                                            queueInputData(inputBufferId, frame);
                                            mLogger.debug("Get config frame");
                                            // The render thread starts only after the config frame
                                            // is queued, so it never dequeues output from an
                                            // unconfigured stream.
                                            startDraw(frameProvider);
                                        } else {
                                            // Without a config frame the stream cannot be decoded,
                                            // so end-of-stream is queued and the decode loop ends.
                                            queueEndData(inputBufferId);
                                            mLogger.warn("Get null config frame");
                                            break;
                                        }
                                    } else {
                                        // takeFrame is dereferenced directly, so the source must
                                        // never return null here.
                                        MirrorFrame frame = frameProvider.takeFrame();
                                        // Skip frames until the first key frame after the config frame
                                        while (frame.mFrameDataType != MediaCodec.BUFFER_FLAG_END_OF_STREAM &&
                                                (mDecoderDataIndex == 1 && frame.mFrameDataType != MediaCodec.BUFFER_FLAG_KEY_FRAME)) {
                                            mLogger.debug("Wait first key frame");
                                            frame = frameProvider.takeFrame();
                                        }
                                        // An end-of-stream frame that ended the skip is queued as
                                        // is, with its flag passed through.
                                        queueInputData(inputBufferId, frame);
                                        if (mDecoderDataIndex == 1) {
                                            // Set once the input at index 1 is queued; an
                                            // end-of-stream frame at that position also sets it.
                                            keyFrameReady = true;
                                            mLogger.debug("Get first key frame");
                                        }
                                    }
                                    mDecoderDataIndex++;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            mLogger.warn(e.getMessage());
                        }

                        mLogger.debug("Decode thread exit");
                    }

                    // Before Lollipop the shared buffer array must be cleared by hand. From
                    // Lollipop on, getInputBuffer returns an already cleared buffer.
                    private void queueInputData(int inputBufferId, MirrorFrame frame) {
                        ByteBuffer inputBuffer = null;
                        int dataSize = 0;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            inputBuffer = mDecoder.getInputBuffers()[inputBufferId];
                            ((Buffer) inputBuffer).clear();
                        } else {
                            inputBuffer = mDecoder.getInputBuffer(inputBufferId);
                        }
                        // A frame with null data is still queued, with zero length, so its flags
                        // such as end-of-stream reach the decoder.
                        if (frame.mFrameData != null) {
                            // Frames larger than the buffer's remaining space make put throw
                            // BufferOverflowException; the input size limit set in createDecoder
                            // bounds that space.
                            inputBuffer.put(frame.mFrameData);
                            dataSize = frame.mFrameData.length;
                        }
                        // Records which source frame was last handed to the decoder.
                        VideoFrameMonitor.getInstance().SetDecodeFrameIndex(frame.mSourceFrameIndex);
                        // Presentation time is always -1, because output is rendered as soon as it
                        // is dequeued, not scheduled by timestamp.
                        mDecoder.queueInputBuffer(inputBufferId, 0, dataSize, -1, frame.mFrameDataType);
                    }

                    private void queueEndData(int inputBufferId) {
                        mDecoder.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                });

                // The flag is set before the thread starts, so the thread's first loop check sees
                // true.
                mIsRunning.set(true);
                mThread.start();
            } else {
                mLogger.error("Render has already started");
            }
        }
    }

    static int mOutputIndex = 0;
    void startDraw(final FrameSource frameProvider) {
        mOutputIndex = 0;

        // The render thread is created once per instance; startDraw runs only after the config
        // frame, which is queued once per decode thread.
        if (mThreadRender == null) {

            mThreadRender = new Thread(new Runnable() {
                @Override
                public void run() {
                    mLogger.debug("StubRenderer->render thread start");
                    try {
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        while (mIsRunning.get()) {

                            int outIndex = -1;

                            // This blocks with no timeout; negative results, such as format or
                            // buffer change notices, are ignored and the loop polls again.
                            outIndex = mDecoder.dequeueOutputBuffer(bufferInfo, -1);

                            if (outIndex >= 0) {
                                // Passing true renders the buffer to the configured surface; a
                                // released renderer drops it.
                                mDecoder.releaseOutputBuffer(outIndex, !released);
                                // Ensures onFirstFrameShown fires only once per start, on the
                                // first buffer released, even if that buffer was dropped because
                                // the renderer was released.
                                if (!mIsFirstFrameShowed) {
                                    mIsFirstFrameShowed = true;
                                    frameProvider.onFirstFrameShown();
                                    mLogger.debug("Fist frame showed");
                                }
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        mLogger.warn(e.getMessage());
                    }

                    mLogger.debug("Decode thread exit");
                }
            });

            mThreadRender.start();

        } else {
            mLogger.error("Render has already started");
        }


    }

    /**
     * Clears the running flag and stops the decoder, then joins both threads before releasing the
     * decoder. Only the decode thread is interrupted.
     */
    @Override
    public void stop() {
        synchronized (this) {
            mIsRunning.set(false);
            if (mDecoder != null) {
                try {
                    // Stopping the decoder first breaks both threads out of their indefinite
                    // dequeue calls; otherwise the joins below could wait forever.
                    mDecoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mThread != null) {
                mLogger.debug("stop thread begin");
                mThread.interrupt();
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mLogger.debug("stop thread end");
            }

            if (mThreadRender != null) {
                try {
                    // No interrupt is needed here, because the render thread exits once its
                    // dequeue call fails on the stopped decoder.
                    mThreadRender.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mDecoder != null) {
                try {
                    // Release comes only after both threads are joined, so neither can touch a
                    // released codec.
                    mDecoder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mDecoder  = null;
            }
        }
    }

    @Override
    public boolean isKeyFrameReady() {
        return keyFrameReady;
    }

    @Override
    public void setReleased(boolean released) {
        // Volatile, because the render thread reads it for every output buffer while other threads
        // set it.
        this.released = released;
    }

    @Override
    public String getCodecName() {
        return codecName;
    }

    private long prevOutputPTSUs = 0;
    /**
     * Returns the current time in microseconds, clamped so it never falls below prevOutputPTSUs.
     * For example, prev 5000 and now 4200 give (5000 − 4200) + 4200 = 5000.
     */
    private long getPTSUs() {
        long result = System.nanoTime() / 1000L;
        // presentationTimeUs should be monotonic
        if (result < prevOutputPTSUs)
            result = (prevOutputPTSUs - result) + result;
        return result;
    }

    /**
     * Builds a video format from the codec info and creates a decoder for that MIME type,
     * configured to output to the given surface. Creation or configure failures propagate to the
     * caller.
     */
    public static MediaCodec createDecoder(String codecType, int width, int height,
                                            int bitRate, int frameRate, int iframeInterval, Surface surface) throws Exception {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(codecType, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        // Caps each input buffer at 655360 bytes (640 × 1024), which bounds the largest frame
        // queueInputData can copy.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640 * 1024);
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

        // 设置画面旋转角度
        mediaFormat.setInteger(MediaFormat.KEY_ROTATION, MirrorApplication.getInstance().getAngle());

        // KEY_PRIORITY exists only from Android M, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */);
        }

        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // Set decoder
        MediaCodec mediaCodec = MediaCodec.createDecoderByType(codecType);
        mLogger.info("MediaCodecInfo Name: " + mediaCodec.getName());
        // No crypto and flag 0 configure a decoder, not an encoder, with the surface receiving the
        // decoded frames.
        mediaCodec.configure(mediaFormat, surface, null, 0);
        return mediaCodec;
    }
}
