/*
 * Describes one media codec for a device report: name, bitrate and size ranges held as strings,
 * alignment values, supported types, default format, and whether it is software-only or
 * hardware-accelerated. Instances are filled through setters and sit in the codecs list of
 * EventDeviceInfo, so serializing that object writes each of them. toJson serializes a single
 * codec through JsonUtils.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventCodecInfo implements Serializable {

    @SerializedName("name")
    private String name;

    /**
     * Ranges and sizes are stored as text, and whatever format the caller builds is written as-is,
     * since nothing here parses or checks it.
     */
    @SerializedName("bitrate_range")
    private String bitrateRange;

    @SerializedName("supported_widths")
    private String supportedWidths;

    @SerializedName("supported_heights")
    private String supportedHeights;

    /**
     * Both alignment values stay 0 unless their setters are called.
     */
    @SerializedName("width_alignment")
    private int widthAlignment;

    @SerializedName("height_alignment")
    private int heightAlignment;

    @SerializedName("supported_types")
    private String supportedTypes;

    @SerializedName("default_format")
    private String defaultFormat;

    /**
     * Whether it is software-only decoding
     */
    @SerializedName("is_software_only")
    private boolean is_software_only;

    /**
     * Whether it is hardware-accelerated decoding
     */
    @SerializedName("is_hardware_accelerated")
    private boolean is_hardware_accelerated;

    public String getBitrateRange() {
        return bitrateRange;
    }

    public String getDefaultFormat() {
        return defaultFormat;
    }

    public int getHeightAlignment() {
        return heightAlignment;
    }

    public String getName() {
        return name;
    }

    public String getSupportedHeights() {
        return supportedHeights;
    }

    public String getSupportedWidths() {
        return supportedWidths;
    }

    public int getWidthAlignment() {
        return widthAlignment;
    }

    public void setBitrateRange(String bitrateRange) {
        this.bitrateRange = bitrateRange;
    }

    public void setDefaultFormat(String defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    public void setHeightAlignment(int heightAlignment) {
        this.heightAlignment = heightAlignment;
    }

    /**
     * The two boolean flags have setters but no getters, so in this class they are only read when
     * the object is serialized under is_hardware_accelerated and is_software_only.
     */
    public void setIsHardware_accelerated(boolean is_hardware_accelerated) {
        this.is_hardware_accelerated = is_hardware_accelerated;
    }

    public void setIsSoftwareOnly(boolean is_software_only) {
        this.is_software_only = is_software_only;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSupportedHeights(String supportedHeights) {
        this.supportedHeights = supportedHeights;
    }

    public void setSupportedWidths(String supportedWidths) {
        this.supportedWidths = supportedWidths;
    }

    public void setWidthAlignment(int widthAlignment) {
        this.widthAlignment = widthAlignment;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
