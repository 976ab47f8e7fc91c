package de.norraro.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.norraro.app";
    public static final String BUILD_TYPE = "debug";
    public static final String NORRARO_API_BASE_URL = System.getProperty("norraro.api.base.url", "https://api.backend.example");
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.3.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
