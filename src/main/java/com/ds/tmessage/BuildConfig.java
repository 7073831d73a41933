package com.ds.tmessage;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
