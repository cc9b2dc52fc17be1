package com.pelronor.abrs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelronor.abrs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mdlife";
  public static final int VERSION_CODE = 10006;
  public static final String VERSION_NAME = "1.0.6";
  public static final Integer APP_TYPE = 0;
}
