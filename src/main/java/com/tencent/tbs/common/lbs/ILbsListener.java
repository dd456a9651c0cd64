package com.tencent.tbs.common.lbs;

import android.location.Location;

/**
 * The core's listener; it is called on the lbs thread.
 */
public interface ILbsListener {

    void onLocationSuccess(Location location);

    void onLocationFailed(int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
