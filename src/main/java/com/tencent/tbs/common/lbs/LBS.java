package com.tencent.tbs.common.lbs;

/**
 * The folder that holds the location SDK's native library; the core sets it.
 */
public final class LBS {

    private static String sLibSearchPath = null;

    public static void setLibSearchPath(String path) {
        sLibSearchPath = path;
    }

    public static String getLibSearchPath() {
        return sLibSearchPath;
    }
}
