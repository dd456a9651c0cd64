package com.tencent.tbs.common.lbs;

/**
 * What the browser core calls to get locations for web pages.
 */
public interface ITxLocationManagerProxy {

    void startRequestLocation(ILbsListener lbsListener, boolean gpsEnabled);

    void stopRequestLocation();

    void setDebug(boolean enable);

    /**
     * Fills locGCJ02 from locWGS84, index 0 the latitude, 1 the longitude; false on any failure.
     */
    boolean wgs84ToGcj02(double[] locWGS84, double[] locGCJ02);
}
