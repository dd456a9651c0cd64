// Stand-in for the Tencent location SDK, the maker's, which is not used here (see README.md).
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tencent location SDK's manager. It hands on to Android's LocationManager: GPS
 * when the request allows it, else the network provider. Platform fixes are WGS-84, the type the
 * proxy sets, and pass unchanged.
 */
public final class TencentLocationManager {

    public static final int COORDINATE_TYPE_WGS84 = 0;

    private final LocationManager mLocationManager;
    private final Map<TencentLocationListener, LocationListener> mListeners =
            new HashMap<TencentLocationListener, LocationListener>();
    // Kept, not checked.
    private String mKey = null;

    private TencentLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TencentLocationManager getInstance(Context context) {
        return new TencentLocationManager(context);
    }

    public void setKey(String key) {
        mKey = key;
    }

    /**
     * The type is ignored here, so every fix keeps the platform's WGS-84 values, whereas the SDK's
     * setCoordinateType chooses the coordinate system of delivered fixes.
     */
    public void setCoordinateType(int coordinateType) {
    }

    /**
     * Delivers on the looper's thread; a provider the device lacks throws IllegalArgumentException.
     */
    public int requestLocationUpdates(TencentLocationRequest request,
            final TencentLocationListener listener, Looper looper) {
        removeUpdates(listener);
        LocationListener platformListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new Fix(location), TencentLocation.ERROR_OK, "OK");
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onStatusUpdate(provider, TencentLocationListener.STATUS_DISABLED, "disabled");
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onStatusUpdate(provider, TencentLocationListener.STATUS_ENABLED, "enabled");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        String provider = request.isAllowGPS() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // As a device's LocationManager does; Robolectric's takes any name.
        if (!mLocationManager.getAllProviders().contains(provider)) {
            throw new IllegalArgumentException("provider \"" + provider + "\" does not exist");
        }
        mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, platformListener, looper);
        mListeners.put(listener, platformListener);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) {
            mLocationManager.removeUpdates(platformListener);
        }
    }

    private static final class Fix implements TencentLocation {
        private final Location mLocation;

        Fix(Location location) {
            mLocation = location;
        }

        public String getProvider() {
            return mLocation.getProvider();
        }

        public double getLatitude() {
            return mLocation.getLatitude();
        }

        public double getLongitude() {
            return mLocation.getLongitude();
        }

        public double getAltitude() {
            return mLocation.getAltitude();
        }

        public float getAccuracy() {
            return mLocation.getAccuracy();
        }

        public float getBearing() {
            return mLocation.getBearing();
        }

        public float getSpeed() {
            return mLocation.getSpeed();
        }

        public long getTime() {
            return mLocation.getTime();
        }
    }
}
