package ru.synovia.urait;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.calsazo.reader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "myRelease";
  public static final int VERSION_CODE = 16001;
  public static final String VERSION_NAME = "1.6.0";
}
