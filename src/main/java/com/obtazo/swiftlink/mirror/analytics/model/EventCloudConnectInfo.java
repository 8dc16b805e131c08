/*
 * Describes a connection between two endpoints for a cloud account: the account type and email,
 * plus a name and a device id for each side. The constructor takes all six values, each has a
 * getter and a setter, and toJson serializes the object through JsonUtils under the snake_case
 * keys.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventCloudConnectInfo implements Serializable {

    @SerializedName("account_type")
    private String accountType;

    @SerializedName("email")
    private String email;

    @SerializedName("from")
    private String from;

    @SerializedName("from_device_id")
    private String fromDeviceId;

    @SerializedName("to")
    private String to;

    @SerializedName("to_device_id")
    private String toDeviceId;

    /**
     * All six parameters are Strings passed by position, so swapping from and to, or a name and
     * its device id, still compiles. Keep the order accountType, email, from, fromDeviceId, to,
     * toDeviceId.
     */
    public EventCloudConnectInfo(String accountType, String email, String from, String fromDeviceId, String to, String toDeviceId) {

        this.accountType = accountType;
        this.email = email;
        this.from = from;
        this.fromDeviceId = fromDeviceId;
        this.to = to;
        this.toDeviceId = toDeviceId;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getFrom() {
        return from;
    }

    public String getFromDeviceId() {
        return fromDeviceId;
    }

    public String getTo() {
        return to;
    }

    public String getToDeviceId() {
        return toDeviceId;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromDeviceId(String fromDeviceId) {
        this.fromDeviceId = fromDeviceId;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setToDeviceId(String toDeviceId) {
        this.toDeviceId = toDeviceId;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
