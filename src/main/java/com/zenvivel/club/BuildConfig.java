package com.zenvivel.club;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenvivel.club";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;
    public static final String CATALOG_URL = "https://catalog.example/json/apps.json";
    public static final String SUBSCRIPTION_API_BASE = "https://api.example/club";
    public static final String SUBSCRIPTION_PUBLIC_KEY = "";
    public static final boolean SUBSCRIPTION_SERVER_ENABLED = false;
    public static final long GRACE_PERIOD_DAYS = 15;
}
