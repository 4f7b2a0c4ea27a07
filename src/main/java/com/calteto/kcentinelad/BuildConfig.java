package com.calteto.kcentinelad;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calteto.kcentinelad";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "2.9";
}
