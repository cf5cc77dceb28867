package ru.m16.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "ru.m16.app";
    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 1;
    public static final String CATALOG_BASE = "https://catalog.example";
    public static final String UPDATE_BASE = "https://updates.example";
}
