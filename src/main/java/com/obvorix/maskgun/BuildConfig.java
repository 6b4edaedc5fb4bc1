package com.obvorix.maskgun;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvorix.maskgun";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.02";
  public static final int VERSION_CODE = 216389;
}
