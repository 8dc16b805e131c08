/*
 * Gson-serialized pairing reply with a device id, a device name and a pair result, where the
 * integer result is kept as its decimal string.
 */
package com.obtazo.swiftlink.mirror.entity;

import com.google.gson.annotations.SerializedName;

public class AgreeInfo {

    @SerializedName("Device-Id")
    public String deviceId;
    @SerializedName("Device-Name")
    public String deviceName;
    @SerializedName("pair_result")
    public String pair_result;

    public AgreeInfo(int result, String deviceId, String deviceName) {
        // For example, a result of 1 is stored as "1".
        pair_result = result + "";
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

}
