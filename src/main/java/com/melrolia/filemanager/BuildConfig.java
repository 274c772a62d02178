package com.melrolia.filemanager;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.nbc.filemanager";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "Nokia";
  public static final int VERSION_CODE = 8100070;
  public static final String VERSION_NAME = "8.1000.70";
}
