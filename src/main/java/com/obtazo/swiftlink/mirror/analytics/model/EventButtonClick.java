/*
 * Carries a single event value set by the constructor or setEventValue, written by toJson under
 * the JSON key event_value.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventButtonClick implements Serializable {

    @SerializedName("event_value")
    private String eventValue;

    public EventButtonClick(String eventValue) {
        this.eventValue = eventValue;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
