package com.cyrerix.SugarDrone;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
