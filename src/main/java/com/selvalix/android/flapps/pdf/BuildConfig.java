package com.selvalix.android.flapps.pdf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selvalix.android.flapps.pdf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fullGP";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.7";
  // Fields from product flavor: fullGP
  public static final boolean IS_GOOGLE_PLAY = true;
  public static final boolean IS_AMAZON = false;
}
