/*
 * Builds an application-start record in which every field except paid and selfIp is set during
 * construction. These fields hold brand, manufacturer, model and incremental build from
 * android.os.Build, country and language from MirrorApplication's locale, a formatted timestamp, a
 * random session id, an angle and fixed strings. Afterwards only paid and selfIp can be read or
 * changed, and toJson serializes the whole snapshot.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import android.os.Build;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.util.Locale;

import com.google.gson.annotations.SerializedName;

import app.util.DateUtil;
import app.util.JsonUtils;

public class EventApplicationStart {
    //活动时间格式
    public static final String timeFormat = "yyyy/MM/dd hh:mma";

    /**
     * paid starts at 0 and changes only through setPaid, while selfIp stays null until setSelfIp
     * is called.
     */
    @SerializedName("paid")
    private int paid = 0;

    @SerializedName("self_ip")
    private String selfIp;

    /**
     * The version of the application
     */
    @SerializedName("app_version")
    private String appVersion = "2.20.10.11";

    /**
     * The brand of the device
     */
    @SerializedName("os_name")
    private String osName = Build.BRAND;

    @SerializedName("manufacturer")
    private String manufacture = Build.MANUFACTURER;

    @SerializedName("model")
    private String model = Build.MODEL;

    @SerializedName("os_version")
    private String osVersion = Build.VERSION.INCREMENTAL;

    @SerializedName("os_country")
    private String osCountry = MirrorApplication.getInstance().getLocale().getCountry();

    @SerializedName("os_language")
    private String osLanguage = MirrorApplication.getInstance().getLocale().getLanguage();

    /**
     * The pattern uses hh for the 12-hour clock and a for the AM/PM marker, formatted with
     * Locale.ENGLISH so the time part always reads like 03:05PM.
     */
    @SerializedName("activity_ts")
    private String activityTs = DateUtil.formatTimeLocale(System.currentTimeMillis(), timeFormat, Locale.ENGLISH);

    //random device id
    @SerializedName("session_id")
    private String sessionId = MirrorApplication.getInstance().getRandomDeviceId();

    @SerializedName("more")
    private String more = "";

    @SerializedName("channel")
    private String channel = "shafa";

    /**
     * The angle is converted with String.valueOf, so it serializes as a JSON string, not a number.
     */
    @SerializedName("angle")
    private String angle = String.valueOf(MirrorApplication.getInstance().getAngle());

    public int getPaid() {
        return paid;
    }

    public String getSelfIp() {
        return selfIp;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public void setSelfIp(String selfIp) {
        this.selfIp = selfIp;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
