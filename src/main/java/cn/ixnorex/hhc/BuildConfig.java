package cn.ixnorex.hhc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
