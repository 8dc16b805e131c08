package com.obtazo.swiftlink.mirror;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtazo.swiftlink.mirror.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dangbei";
  public static final int VERSION_CODE = 201801110;
  public static final String VERSION_NAME = "2.18.11.10";

  public static final boolean IS_DEBUG = false;
  public static final boolean IS_BUILD_FOR_XIAOMI = false;
  public static final boolean IS_BUILD_FOR_HUAWEI = false;
  public static final boolean IS_SHARE_TO_UMENG = true;
  public static final boolean IS_BUILD_FOR_GOOGLE_PLAY = false;

  public static final String REMOTE_HTTP_HOST = "https://mirror-app.example";
}
