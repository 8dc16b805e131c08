/*
 * Gathers a device's build identifiers (default decoder, fingerprint, display, version, model,
 * board) and a list of EventCodecInfo entries into one report that toJson serializes through
 * JsonUtils. Every field starts null and is filled by its setter, so fields never set are handled
 * by JsonUtils's null handling.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventDeviceInfo implements Serializable {

    @SerializedName("default_decoder")
    private String defaultDecoder;

    @SerializedName("fingerprint")
    private String fingerprint;

    @SerializedName("display")
    private String display;

    @SerializedName("version")
    private String version;

    @SerializedName("model")
    private String model;

    @SerializedName("board")
    private String board;

    /**
     * Each element is serialized with EventCodecInfo's own keys and nested as an array under
     * codecs.
     */
    @SerializedName("codecs")
    private List<EventCodecInfo> codecs;

    public String getBoard() {
        return board;
    }

    public List<EventCodecInfo> getCodecs() {
        return codecs;
    }

    public String getDefaultDecoder() {
        return defaultDecoder;
    }

    public String getDisplay() {
        return display;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    /**
     * The caller's list reference is stored as-is, so changes made to that list after this call
     * also appear in the serialized codecs.
     */
    public void setCodecs(List<EventCodecInfo> codecs) {
        this.codecs = codecs;
    }

    public void setDefaultDecoder(String defaultDecoder) {
        this.defaultDecoder = defaultDecoder;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
