package com.garlatec.glennevis;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
