/*
 * Carries the data for one settings row: a display title, an optional description and an int type
 * code that tells which setting the row stands for. Instances are built with one of two
 * constructors and can be changed through setters afterwards. The object does no checking, so any
 * int is accepted as a type.
 */
package com.obtazo.swiftlink.mirror.tv.ui.SettingItem;

/**
 * 设置更新item，传输数据实体类
 *
 */
public class SettingInfo {
    private String title;
    private String des;//描述

    /**
     * Type codes for the regular settings rows. Callers compare getSettingType() against these, so
     * each value must stay distinct from every other code here.
     */
    public static final int SETTING_TYPE_UPDATE = 0;
    public static final int SETTING_TYPE_NETWORK = 1;
    public static final int SETTING_TYPE_SERVICE_TERMS = 2;
    public static final int SETTING_TYPE_PRIVACY_POLICY = 3;
    public static final int SETTING_TYPE_FEEDBACK = 5;
    public static final int SETTING_TYPE_RATE_ME = 6;
    public static final int SETTING_TYPE_ADJUST_ANGLE = 7;
    public static final int SETTING_TYPE_ADAPTIVE_MODE = 8;
    public static final int SETTING_TYPE_FILL_MODE = 9;
    public static final int SETTING_TYPE_VIDEO_DECODER = 10;
    public static final int SETTING_TYPE_PAIR = 11;
    public static final int SETTING_TYPE_SUPPORT = 12;
    public static final int SETTING_TYPE_MULTIPLE_DISPLAY = 13;
    public static final int SETTING_TYPE_ABOUT_US = 14;
    public static final int SETTING_TYPE_COMPRESS_IMAGE = 15;
    public static final int SETTING_TYPE_FLIP_SCREEN = 16;
    public static final int SETTING_TYPE_CHANGE_VOLUME = 17;
    public static final int SETTING_TYPE_DEVELOPER_MODE = 18;
    public static final int SETTING_TYPE_CLEAR_CACHE = 19;


    /**
     * Codes for the cloud-related rows start at 1000, which keeps them apart from the regular
     * codes below 20.
     */
    public static final int CLOUD_SETTING_TYPE_CHECK_AND_UPDATE = 1000;
    public static final int CLOUD_SETTING_TYPE_AUTO_UPDATE = 1001;
    public static final int CLOUD_SETTING_TYPE_CHECK_INTERVAL = 1002;
    public static final int CLOUD_SETTING_TYPE_CHANGE_FOLDER = 1003;
    public static final int CLOUD_SETTING_TYPE_UNLINK = 1004;



    private int SettingType;


    /**
     * Builds a row without a description. des is left null, so callers must handle a null from
     * getDes().
     */
    public SettingInfo(String title, int settingType) {
        this.title = title;
        SettingType = settingType;
        des = null;
    }

    public SettingInfo(String title, String des, int settingType) {
        this.title = title;
        SettingType = settingType;
        this.des = des;
    }

    public String getDes() {
        return des;
    }

    public int getSettingType() {
        return SettingType;
    }

    public String getTitle() {
        return title;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public void setSettingType(int settingType) {
        SettingType = settingType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Debug text only. A null title or description is printed as the word null inside the quotes.
     */
    @Override
    public String toString() {
        return "SettingInfo{" +
                "title='" + title + '\'' +
                ", des='" + des + '\'' +
                ", SettingType=" + SettingType +
                '}';
    }
}
