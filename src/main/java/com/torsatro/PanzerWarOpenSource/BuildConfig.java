package com.torsatro.PanzerWarOpenSource;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torsatro.PanzerWarOpenSource";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 21001017;
    public static final String VERSION_NAME = "2026.10.17.1-hykb";
}
