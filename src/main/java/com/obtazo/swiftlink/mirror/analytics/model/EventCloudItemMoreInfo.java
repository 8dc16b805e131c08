/*
 * Describes a media item by MIME type, file name, size in megabytes, and pixel width and height.
 * The constructor turns the raw byte count into megabytes kept to two decimals, and toJson
 * serializes the result through JsonUtils.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventCloudItemMoreInfo implements Serializable {

    /**
     * File type MimeType
     */
    @SerializedName("mime_type")
    private String mimeType;

    /**
     * File name currently
     */
    @SerializedName("file_name")
    private String fileName;

    /**
     * Current file size
     */
    @SerializedName("file_size")
    private double fileSize;

    /**
     * Width
     */
    @SerializedName("width")
    private int width;

    /**
     * Height
     */
    @SerializedName("height")
    private int height;

    public EventCloudItemMoreInfo(final String mimeType, final String fileName, long fileSize, final int width, final int height) {

        this.mimeType = mimeType;
        this.fileName = fileName;

        double m = fileSize * 1.0 / 1024.0 / 1024.0;
        // Positive sizes below 0.011 become 0.01, so 5120 bytes (about 0.0049) is reported as 0.01
        // rather than 0.00. Zero bytes stays 0.00.
        if (m > 0 && m < 0.011) {
            m = 0.01;
        }

        //只保留两位小数
        BigDecimal b = new BigDecimal(m);
        // Rounding is HALF_UP at two decimals: 1572864 bytes is exactly 1.5 and stays 1.50, while
        // 1100000 bytes is about 1.049 and becomes 1.05.
        this.fileSize = b.setScale(2, RoundingMode.HALF_UP).doubleValue();
        this.width = width;
        this.height = height;
    }

    public String getFileName() {
        return fileName;
    }

    public double getFileSize() {
        return fileSize;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * This setter skips the byte-to-megabyte conversion, so callers must pass a size already in
     * megabytes.
     */
    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
