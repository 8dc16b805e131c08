/*
 * Plain data holder for a mirror session's audio parameters. It is filled either at once through
 * the full constructor, or field by field through setters after the empty constructor.
 */
package com.obtazo.swiftlink.mirror.entity;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.ClientType;

/**
 * Audio format of a mirror session: sender type, MIME type, sample rate, channel count, bit rate.
 */
public class AudioFormatInfo {
    private ClientType clientType;
    private String audioFormat;
    private int sampleRate;
    /**
     * Channel count, stored exactly as given.
     */
    private int channel;
    private int bitRate;

    /**
     * Leaves the numeric fields at 0 and the references null until the setters run.
     */
    public AudioFormatInfo() {
    }

    /**
     * Stores every argument unchanged, with no check on the sample rate, channel count or bit rate
     * values.
     */
    public AudioFormatInfo(ClientType clientType, String audioFormat, int sampleRate, int channel, int bitRate) {
        this.clientType = clientType;
        this.audioFormat = audioFormat;
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.bitRate = bitRate;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }
}
