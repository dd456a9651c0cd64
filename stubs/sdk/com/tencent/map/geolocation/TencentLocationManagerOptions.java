// Stand-in for the Tencent location SDK, the maker's, which is not used here (see README.md).
package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's options. This stand-in loads no native library itself;
 * the flag is kept.
 */
public final class TencentLocationManagerOptions {

    private static boolean sLoadLibraryEnabled = true;

    public static void setLoadLibraryEnabled(boolean enabled) {
        sLoadLibraryEnabled = enabled;
    }
}
