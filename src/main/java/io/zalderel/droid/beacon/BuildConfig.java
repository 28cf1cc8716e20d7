package io.zalderel.droid.beacon;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.zalderel.droid.beacon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionZalderel";
  public static final int VERSION_CODE = 204;
  public static final String VERSION_NAME = "2.9.1";

  public static final String API_BASE_URL = System.getProperty("beacon.api.url", "https://api.example-company.example/beacon/1/");
  public static final String FLAVOR_environment = "production";
  public static final String FLAVOR_brand = "zalderel";
  public static final String RESET_PASSWORD_BASE_URL = System.getProperty("beacon.dashboard.url", "https://dashboard.example-company.example/");

  public static final boolean CONFIG_ENABLE_FILTERS = true;
  public static final long CONFIG_REPORT_RATE = 900L;
  public static final long CONFIG_SAMPLE_RATE = 900L;
  public static final boolean CONFIG_GHOSTING = false;
  public static final boolean CONFIG_IMMEDIATE_PANIC = false;
  public static final boolean CONFIG_MANDATORY_REPORT = false;
  public static final String EMAIL = "support@example-company.example";
  public static final boolean IS_BRANDED = false;
  public static final String LOGS = "logs.txt";
  public static final String STORAGE_PREFIX = "";
  public static final String TERMS_OF_USE_URL = "https://www.example-company.example/privacy-statement/#TermsOfUse";
}
