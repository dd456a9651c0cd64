// Stand-in for the Tencent location SDK, the maker's, which is not used here (see README.md).
package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's request: how often, and whether GPS may be used.
 */
public final class TencentLocationRequest {

    private long interval = 10000;
    private boolean allowGPS = true;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public TencentLocationRequest setAllowGPS(boolean allowGPS) {
        this.allowGPS = allowGPS;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public boolean isAllowGPS() {
        return allowGPS;
    }
}
