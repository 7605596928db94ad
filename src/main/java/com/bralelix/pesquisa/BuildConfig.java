package com.bralelix.pesquisa;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.bralelix.pesquisa";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 6300;
    public static final String VERSION_NAME = "6.3.0.0";
}
