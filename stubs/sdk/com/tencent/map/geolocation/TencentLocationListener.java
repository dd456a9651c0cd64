// Stand-in for the Tencent location SDK, the maker's, which is not used here (see README.md).
package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's listener.
 */
public interface TencentLocationListener {

    int STATUS_DISABLED = 0;
    int STATUS_ENABLED = 1;

    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
