package io.github.jalvator.dtc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.github.jalvator.dtc";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 163;
    public static final String VERSION_NAME = "3.4.63";
}
