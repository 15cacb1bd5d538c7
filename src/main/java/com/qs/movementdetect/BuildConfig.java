package com.qs.movementdetect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qs.movementdetect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "publish";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "1.5.3";
  public static final String API_BASE_HOST = "http://app.example/apis";
}
