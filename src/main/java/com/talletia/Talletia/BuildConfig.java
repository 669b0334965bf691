package com.talletia.Talletia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talletia.Talletia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qihoo360";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "2.6.0";
  public static final boolean LOG_DEBUG = false;
}
