package de.velviren.adfckarten;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean TEST_MODE = false;
  public static final String APPLICATION_ID = "de.velviren.adfckarten";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorProduction";
  public static final int VERSION_CODE = 95;
  public static final String VERSION_NAME = "3.2.2";
}
