/*
 * Takes a snapshot of connection details when constructed: the client IP from SocketCore, the
 * target IP and hotspot SSID from NetworkUtil, and a fixed target_app_version string. The target
 * IP is the connection IP, or the hotspot IP when the connection IP is null. Setters can overwrite
 * the captured values before toJson serializes them.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

import app.socket.SocketCore;
import app.util.JsonUtils;
import app.util.NetworkUtil;

public class EventConnectFail implements Serializable {

    //It is automatically filled when it is instantiated.
    @SerializedName("self_ip")
    private String selfIp = SocketCore.getClientIp();

    //The target IP to connect to
    @SerializedName("target_ip")
    private String targetIp = (NetworkUtil.getInstance().getConnectionIp() == null ? NetworkUtil.getInstance().getHotspotIp() : NetworkUtil.getInstance().getConnectionIp());

    /**
     * The SSID is read once at construction, so later network changes appear only if setSsid is
     * called.
     */
    @SerializedName("ssid")
    private String ssid = NetworkUtil.getInstance().getHotspotSsid();

    @SerializedName("target_app_version")
    private String targetVersion = "2.20.10.11";

    public String getSelfIp() {
        return selfIp;
    }

    public String getSsid() {
        return ssid;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public void setSelfIp(String selfIp) {
        this.selfIp = selfIp;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setTargetIp(String targetIp) {
        this.targetIp = targetIp;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
