package com.dorbevia.liuyao;

/**
 * Automatic build configuration for the current app variant.
 */

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dorbevia.liuyao";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
  public static final String PRIVATE_BETA_TOKEN = "";
}
