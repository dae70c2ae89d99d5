package ru.daltator.app;

/**
 * Build constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.daltator.app";
    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "direct";
    public static final String VERSION_NAME = "1.0.11";
    public static final int    VERSION_CODE = 11;

    public static final String SERVER_BASE = "https://api.example";

    public static final String UPDATE_URL = "https://updates.example/api/latest";

    public static final boolean HAS_UPDATER = true;
}
