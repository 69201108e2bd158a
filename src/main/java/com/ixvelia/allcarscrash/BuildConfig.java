package com.ixvelia.allcarscrash;

/**
 * Automatic build config class containing build specific values.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixvelia.allcarscrash";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.32.5";
    public static final int VERSION_CODE = 19;
}
