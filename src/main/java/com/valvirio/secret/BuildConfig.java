package com.valvirio.secret;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valvirio.secret";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "pro";
    public static final String LICENSE_KEY = "YOUR_LICENSE_PUBLIC_KEY";
    public static final int VERSION_CODE = 202003062;
    public static final String VERSION_NAME = "3.3.0";
    public static final long XAPK_MAIN_FILE_SIZE = 37066806;
    public static final int XAPK_MAIN_FILE_VERSION = 201906071;
}
