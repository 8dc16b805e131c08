/*
 * Records a downloaded item's MIME type, file name and size. The constructor converts the byte
 * count into megabytes rounded to one decimal before it is stored as file_size.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventCloudItemDownloadInfo implements Serializable {

    @SerializedName("mime_type")
    private String mimeType;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("file_size")
    private double fileSize;

    public EventCloudItemDownloadInfo(final String mimeType, final String fileName, long fileSize) {

        this.mimeType = mimeType;
        this.fileName = fileName;

        // Dividing by 1024 twice gives binary megabytes, so 1048576 bytes becomes 1.0.
        double m = fileSize * 1.0 / 1024.0 / 1024.0;
        // Any positive size under 0.11 becomes 0.1, so small files are not reported as 0.0. For
        // example, 20480 bytes is about 0.0195 and is stored as 0.1, while zero stays 0.0.
        if (m > 0 && m < 0.11) {
            m = 0.1;
        }

        //只保留一位小数
        BigDecimal b = new BigDecimal(m);
        this.fileSize = b.setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    public String getFileName() {
        return fileName;
    }

    public double getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * This setter stores the value as given, without the conversion or rounding the constructor
     * applies.
     */
    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
