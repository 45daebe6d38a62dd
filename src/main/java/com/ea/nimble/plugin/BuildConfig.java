package com.ea.nimble.plugin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
