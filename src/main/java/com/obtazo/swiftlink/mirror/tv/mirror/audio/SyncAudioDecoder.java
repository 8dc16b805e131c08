/*
 * Decodes AAC audio frames with a MediaCodec that is configured and started in the constructor,
 * and hands the decoded PCM to the shared AudioPlayer. Producers queue MirrorFrame objects with
 * put. start launches a DecoderThread that polls the queue while mIsDecoding is true and runs each
 * frame through decodeAndPlay. decodeAndPlay queues at most one input buffer, then drains every
 * output buffer that becomes ready within the timeout. stop clears the flag, interrupts the thread
 * and waits up to two seconds for it to end.
 */
package com.obtazo.swiftlink.mirror.tv.mirror.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.render.AudioPlayer;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import audio.AudioSink;

public class SyncAudioDecoder implements AudioSink{

    private static final String TAG = SyncAudioDecoder.class.getSimpleName();

    private MediaCodec mDecoder;
    /**
     * Created with no capacity, so the bound is Integer.MAX_VALUE and put does not block in
     * practice; frames pile up here while no decoder thread is running.
     */
    private LinkedBlockingQueue<MirrorFrame> mAudioBuffers = new LinkedBlockingQueue<>();
    private DecoderThread mDecoderThread;
    /**
     * Shared between start/stop and the decoder thread, whose loop re-reads it on every pass.
     */
    private AtomicBoolean mIsDecoding = new AtomicBoolean(false);

    public SyncAudioDecoder(){
        prepare();
    }

    /**
     * A frame is lost only if the calling thread is interrupted while enqueuing; the exception is
     * printed and not rethrown.
     */
    public void put(MirrorFrame mirrorFrame){
        try {
            mAudioBuffers.put(mirrorFrame);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void start(){
        // The flag is set before the thread starts, otherwise its loop would see false and exit at
        // once.
        mIsDecoding.set(true);
        mDecoderThread = new DecoderThread();
        mDecoderThread.start();
        // Starts AudioPlayer's own writer thread, which drains the PCM that decodeAndPlay
        // enqueues.
        AudioPlayer.getInstance().play();
    }

    public MediaCodec getDecoder(){
        return this.mDecoder;
    }

    /**
     * 准备音频解码器
     */
    private boolean prepare(){
        try {
            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

            // Mono, 44100 Hz, 96000 bit/s, AAC LC; the two bytes below are supplied as
            // codec-specific data together with this format.
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            byte[] data = new byte[]{0x12, 0x08};
            ByteBuffer csd0 = ByteBuffer.wrap(data);
            format.setByteBuffer("csd-0", csd0);

            // Null surface and crypto with flags 0 sets the codec up as a plain decoder. An
            // exception from creation or configuration returns false before start is reached.
            mDecoder.configure(format, null, null, 0);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (mDecoder == null) {
            return false;
        }

        mDecoder.start();
        return true;
    }

    public void decodeAndPlay(byte[] buf, int offset, int length)
    {
        ByteBuffer[] inBuffers;
        ByteBuffer[] outBuffers;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Waits up to 10000 µs (10 ms) for a free input buffer; if none frees up, this frame is
        // skipped but ready output is still drained below.
        int inputIndex = mDecoder.dequeueInputBuffer(10000);
        if (inputIndex >=0){
            inBuffers = mDecoder.getInputBuffers();
            ByteBuffer inBuffer = inBuffers[inputIndex];
            inBuffer.clear();
            inBuffer.put(buf, offset, length);
            inBuffer.position(offset);
            inBuffer.limit(length);

            // The timestamp is wall-clock time at queue time, not taken from the stream: a
            // nanoTime of 5,000,000,000 ns gives 5,000,000 µs.
            long presentationTimeUs = getPTS();
            mDecoder.queueInputBuffer(inputIndex, 0, length, presentationTimeUs, 0);
        }

        int outputIndex = mDecoder.dequeueOutputBuffer(info, 10000);
        // The loop ends on any negative index, which covers both the timeout and the codec's
        // informational return codes.
        while (outputIndex >= 0){
            outBuffers = mDecoder.getOutputBuffers();
            ByteBuffer outBuffer = outBuffers[outputIndex];
            int outLen = info.size;
            // Copies info.size bytes into a new array, so the codec buffer can be handed back
            // right after.
            byte[] outData = new byte[outLen];
            outBuffer.get(outData);

            outBuffer.clear();
            //play
            AudioPlayer.getInstance().putPCMPackage(outData);

            // render is false because output goes to AudioPlayer, not to a surface.
            mDecoder.releaseOutputBuffer(outputIndex, false);
            outputIndex = mDecoder.dequeueOutputBuffer(info, 10000);
        }

    }

    private long getPTS(){
        long ptsUs = System.nanoTime()/1000;
        return ptsUs;
    }

    public void stop(){
        mIsDecoding.set(false);
        try {
            mDecoderThread.interrupt();
            mDecoderThread.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public class DecoderThread extends Thread{

        @Override
        public void run() {

            while(mIsDecoding.get()){
                if(mAudioBuffers.size() > 0){
                    MirrorFrame mirrorFrame = mAudioBuffers.poll();
                    // poll can still return null, so an empty result is skipped instead of being
                    // decoded.
                    if(mirrorFrame == null){
                      continue;
                    }
                    decodeAndPlay(mirrorFrame.mFrameData, 0, mirrorFrame.mFrameData.length);
                }
            }
        }
    }
}
