package ee.evrovik.enefit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ee.evrovik.eestienergia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eeLive";
  public static final int VERSION_CODE = 651;
  public static final String VERSION_NAME = "6.5.1";
  // Field from product flavor: country
  public static final String FLAVOR_country = "ee";
  // Field from product flavor: environment
  public static final String FLAVOR_environment = "live";
}
