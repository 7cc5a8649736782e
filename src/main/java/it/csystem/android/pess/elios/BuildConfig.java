package it.csystem.android.pess.elios;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.csystem.android.pess.sophie";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sophieHasVideoverifica";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "2.0.5";
  // Field from product flavor: sophie
  public static final String FLAVOR_centralType = "sophie";
  // Field from product flavor: hasVideoverifica
  public static final String FLAVOR_videoverifica = "hasVideoverifica";
}
