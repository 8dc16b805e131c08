/*
 * Holds a server reply made of code, message, details and checkResult, parsed by fromJson and
 * written back by toJson through JsonUtils. The no-argument constructor leaves every field null
 * until something fills it.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import app.util.JsonUtils;

import com.google.gson.annotations.SerializedName;

public class EncryptedResponse {

    /**
     * The field is an Integer rather than an int, so a reply without a code leaves it null instead
     * of 0, and callers comparing it must guard against null.
     */
    @SerializedName("code")
    private Integer code;

    @SerializedName("message")
    private String message;

    @SerializedName("details")
    private String details;

    @SerializedName("checkResult")
    private String checkResult;

    public EncryptedResponse() {
    }

    /**
     * The fourth argument, though named expiredTime, is stored in checkResult and serialized under
     * the key checkResult.
     */
    public EncryptedResponse(Integer code, String message, String details, String expiredTime) {
        this.code = code;
        this.message = message;
        this.details = details;
        this.checkResult = expiredTime;
    }

    public static EncryptedResponse fromJson(String json) {
        return JsonUtils.fromJson(json, EncryptedResponse.class);
    }

    public String getCheckResult() {
        return checkResult;
    }

    public Integer getCode() {
        return code;
    }

    public String getDetails() {
        return details;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Despite its name, this setter writes checkResult, the same field getCheckResult returns.
     */
    public void setExpiredTime(String checkResult) {
        this.checkResult = checkResult;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    @Override
    public String toString() {
        return "EncryptedResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", details='" + details + '\'' +
                ", checkResult=" + checkResult +
                '}';
    }
}
