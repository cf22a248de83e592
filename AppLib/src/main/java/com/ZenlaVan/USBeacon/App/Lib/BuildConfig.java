package com.ZenlaVan.USBeacon.App.Lib;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
