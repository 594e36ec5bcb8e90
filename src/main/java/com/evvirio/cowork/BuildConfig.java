package com.evvirio.cowork;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
