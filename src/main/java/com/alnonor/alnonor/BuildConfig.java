package com.alnonor.alnonor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alnonor.premierecatering";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PremiereCatering";
  public static final int VERSION_CODE = 2198009;
  public static final String VERSION_NAME = "2.7.0";
}
