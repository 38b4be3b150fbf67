package com.zentanor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zentanor.app";
    public static final String BUILD_TYPE = "release";
    public static final String RELEASE_CHANNEL = "release";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "2.0.0";
    public static final String BUILD_DATE = "15.11.2026 13:20";
}
