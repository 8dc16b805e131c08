/*
 * Singleton that plays 16-bit mono 44100 Hz PCM through one streaming AudioTrack. Decoders enqueue
 * chunks with putPCMPackage. play starts the track and, if nothing is playing yet, a PlayerThread
 * that drains the queue and writes each chunk. stop clears isPlaying so the writer loop ends, then
 * pauses and flushes the track. The mWriter check makes any thread that is not the current writer
 * exit.
 */
package com.obtazo.swiftlink.mirror.tv.render;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {
    private int bufferSize;
    private AudioTrack audioTrack;

    private static AudioPlayer sInstance = new AudioPlayer();

    /**
     * Unbounded; chunks collect here even with no writer running and are written once play starts
     * one.
     */
    private LinkedBlockingQueue<byte[]> mPCMBuffers = new LinkedBlockingQueue<>();
    private AtomicBoolean isPlaying = new AtomicBoolean(false);
    /**
     * Volatile so a running PlayerThread sees when it has been replaced; only the thread equal to
     * mWriter keeps looping.
     */
    private volatile Thread mWriter;

    private AudioPlayer(){
        init();
    }

    public static AudioPlayer getInstance(){
        return sInstance;
    }

    @SuppressLint("NewApi")
    public void init(){
        try {
            // The minimum buffer for this exact format is also the track's buffer size. If
            // construction throws, audioTrack stays null and later calls only log the resulting
            // exception.
            bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    44100,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioTrack.setVolume(AudioTrack.getMaxVolume());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a writer thread unless one is already running. stop() ends it.
     */
    public void play(){
        try {
            audioTrack.play();
            // compareAndSet starts one writer per false-to-true change; a second play call only
            // calls audioTrack.play again.
            if (isPlaying.compareAndSet(false, true)) {
                mWriter = new PlayerThread();
                mWriter.start();
            }
        }catch (Exception e){
            Log.i("--------",""+e.getMessage());
        }
    }

    public AudioTrack getAudioTrack(){
        return this.audioTrack;
    }

    public void write(byte[] pcmData){
        try {
            // In MODE_STREAM this call blocks until the data is queued to the track, which paces
            // the writer thread.
            audioTrack.write(pcmData, 0, pcmData.length);
        }catch (Exception e){
            Log.i("--------",""+e.getMessage());
        }
    }

    public void stop(){
        try {
            // The flag is cleared before pausing so the writer stops; chunks still queued stay in
            // mPCMBuffers for the next play.
            isPlaying.set(false);
            audioTrack.pause();
            audioTrack.flush();
        }catch (Exception e){
            Log.i("--------",""+e.getMessage());
        }
    }

    public void putPCMPackage(byte[] pcmPackage){
        mPCMBuffers.add(pcmPackage);
    }

    public class PlayerThread extends Thread{
        @Override
        public void run() {
            while (isPlaying.get() && mWriter == this){
                if(mPCMBuffers.size() > 0){
                    byte[] pcmPackage = mPCMBuffers.poll();
                    // poll may return null despite the size check, and empty chunks are skipped
                    // rather than written.
                    if(pcmPackage != null && pcmPackage.length > 0){
                        write(pcmPackage);
                    }
                }
            }
        }
    }
}
