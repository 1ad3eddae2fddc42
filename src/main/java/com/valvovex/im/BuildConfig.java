package com.valvovex.im;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.linklink.chat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "linklink";
  public static final int VERSION_CODE = 446;
  public static final String VERSION_NAME = "1.9.421";
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
}
