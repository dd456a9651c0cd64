// Stand-in for the Tencent location SDK, the maker's, which is not used here (see README.md).
package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's fix, with the members that the proxy reads.
 */
public interface TencentLocation {

    int ERROR_OK = 0;

    String getProvider();

    double getLatitude();

    double getLongitude();

    double getAltitude();

    float getAccuracy();

    float getBearing();

    float getSpeed();

    long getTime();
}
