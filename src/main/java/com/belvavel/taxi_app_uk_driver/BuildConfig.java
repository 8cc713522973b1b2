package com.belvavel.taxi_app_uk_driver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvavel.taxi_app_uk_driver";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "11.0.63";
  public static final int VERSION_CODE = 110063;
}
