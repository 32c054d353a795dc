package fi.weldevel.aaltospace;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.weldevel.aaltospace";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 286;
  public static final String VERSION_NAME = "2.2.3";
  // Fields from default config.
  public static final String NETAXEPT_MERCHANT_ID = "YOUR_NETAXEPT_MERCHANT_ID";
  public static final int PART_DAY_RESERVATION_MIN_LENGTH_MINUTES = 180;
  public static final String PAYMENT_INFO_PAGE = "https://space-backend.example/pages/paymentinfo";
  public static final int REFUND_WINDOW_HOURS = 24;
  public static final int RESERVATION_DEFAULT_LENGTH_MINUTES = 60;
}
