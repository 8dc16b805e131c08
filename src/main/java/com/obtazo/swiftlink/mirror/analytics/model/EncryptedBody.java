/*
 * Wraps one string under the JSON key "Message" and serializes it with JsonUtils.toJson; being
 * Serializable, it can also go through Java serialization.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.Serializable;

import app.util.JsonUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Encrypted information body
 */
public class EncryptedBody implements Serializable {

    @SerializedName("Message")
    private String Message;

    public EncryptedBody(String message) {
        Message = message;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
