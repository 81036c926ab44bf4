package com.velbevia.gudianshucheng.store;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
