package com.game.drisk.free;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
