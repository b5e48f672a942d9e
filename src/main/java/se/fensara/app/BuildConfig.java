package se.fensara.app;

public final class BuildConfig {
  public static final String FLAVOR = "direct";
  public static final String APPLICATION_ID = "se.fensara.next";
  public static final boolean STORE_BILLING = false;
  public static final boolean SMS_COMPOSER = false;
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9.29";
  public static final int VERSION_CODE = 44;
}
