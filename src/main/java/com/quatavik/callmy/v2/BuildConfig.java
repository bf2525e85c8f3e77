package com.quatavik.callmy.v2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quatavik.callmy.v2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionCallmy";
  public static final int VERSION_CODE = 167;
  public static final String VERSION_NAME = "4.2.2";
  public static final String FILE_PROVIDER_AUTHORITY = "com.quatavik.callmy.v2.fileprovider";
  public static final String FLAVOR_mode = "production";
  public static final String FLAVOR_platform = "callmy";
  public static final String NOTIFICATION_ICON_NAME = "";
  public static final String PRODUCTION_BASEURL = "https://api.example";

  public static final String DEVELOPMENT_BASEURL = "https://dev.example";
  public static final String EVALUATION_BASEURL = "https://staging.example";
}
