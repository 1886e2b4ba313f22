package com.obtarel.a12020574;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
