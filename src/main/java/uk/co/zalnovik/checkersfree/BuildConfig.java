package uk.co.zalnovik.checkersfree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.zalnovik.checkers";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paidDatabase_normalProd";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "2.6";
  public static final String FLAVOR_version = "paid";
  public static final String FLAVOR_database = "database_normal";
  public static final String FLAVOR_buildtype = "prod";
}
