package com.bellevex.motivtimetracker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
