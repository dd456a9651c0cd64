/*
 * Wraps the Tencent location SDK behind a proxy that runs all SDK work on one dedicated looper
 * thread. The constructor starts that thread and blocks until the thread has created both the
 * handler and the SDK manager. Every public entry point and SDK callback first checks which thread
 * it is on. Off the lbs thread, it packs its arguments into a message and posts it. LbsHandler
 * then calls the same internal method again on the lbs thread, where the work is done. Results
 * reach the single current ILbsListener as Android Location objects, or as an error code and
 * reason.
 */
package com.tencent.tbs.common.lbs;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationManagerOptions;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentLocationUtils;

import java.io.File;

public class TxLocationManagerProxy implements ITxLocationManagerProxy, TencentLocationListener {
    private final static String TAG = "TxLocationManagerProxy";
    private static boolean DEBUG = false;

    /**
     * The four message codes are 1 to 4, so each one selects a distinct case in LbsHandler.
     */
    private static final int MSG_START_REQUEST = 1;
    private static final int MSG_STOP_REQUEST = MSG_START_REQUEST + 1;
    private static final int MSG_ON_LOCATION_CHANGED = MSG_START_REQUEST + 2;
    private static final int MSG_ON_STATUS_UPDATE = MSG_START_REQUEST + 3;

    /**
     * This code is passed to onLocationFailed when starting a request throws, so the caller hears
     * about the failure instead of waiting silently.
     */
    private static final int ERROR_START_REQUEST = 999;
    private static final String ERROR_MSG_START_REQUEST = "request internal error";

    private TencentLocationManager mTencentLocationManager;
    private Handler mLbsHandler;

    /**
     * This listener is only set or cleared on the lbs thread. A null value makes later callbacks
     * that are already queued get dropped.
     */
    private ILbsListener mILbsListener;
    private boolean mLoadLibSuccess = false;
    private Context mContext;

    public TxLocationManagerProxy(Context context) {
        mContext = context;
        synchronized (TxLocationManagerProxy.class) {
            if (mLbsHandler == null) {
                // The handler and location manager are created on a dedicated looper thread;
                // the constructor blocks until that thread signals it is ready.
                Thread lbsThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        // The constructor holds this class lock until wait() releases it, so the
                        // thread cannot reach notify() before the constructor is waiting. This
                        // means the wake-up cannot be lost.
                        synchronized (TxLocationManagerProxy.class) {
                            // The no-argument Handler binds to the current thread's looper, which
                            // is why Looper.prepare() must run before this line.
                            mLbsHandler = new LbsHandler();
                            try {
                                mTencentLocationManager = TencentLocationManager.getInstance(mContext);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            TxLocationManagerProxy.class.notify();
                        }
                        Looper.loop();
                    }
                });
                lbsThread.setName("lbs Thread");
                lbsThread.start();
                try {
                    TxLocationManagerProxy.class.wait();
                }
                catch (InterruptedException e) {
                    Log.e(TAG, "Caught exception while waiting for lbs thread created."+e.toString());
                }
            }
        }
        mTencentLocationManager.setKey("YOUR_LBS_KEY");
        // Locations are requested in WGS84; wgs84ToGcj02 below is the conversion helper offered to
        // callers.
        mTencentLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_WGS84);
        // The native library is loaded manually from the LBS search path instead of by the SDK.
        TencentLocationManagerOptions.setLoadLibraryEnabled(false);
        loadLibIfNeeded();
    }

    /**
     * If loading fails, the error is only logged. mLoadLibSuccess stays false, so the next start
     * request tries again. After one success, later calls return at once.
     */
    private void loadLibIfNeeded() {
        if (mLoadLibSuccess) {
            return;
        }
        try {
            String libPath = LBS.getLibSearchPath() + File.separator + "libtencentpos.so";
            System.load(libPath);
            mLoadLibSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "tencentloc UnsatisfiedLinkError:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Carries both start arguments through Message.obj, because a message has only one object slot
     * for them.
     */
    private static class RequestData {
        ILbsListener lbsListener;
        boolean gpsEnabled;
    }

    /**
     * On the lbs thread, this replaces any previous listener and asks for updates every 1000 ms.
     * Callbacks are tied to the lbs looper. Any throwable here is reported through
     * onLocationChangedInternal with ERROR_START_REQUEST. That call is already on the lbs thread,
     * so the listener set just above is notified at once.
     */
    private void startRequestLocationInternal(ILbsListener lbsListener, boolean gpsEnabled) {
        if (checkNeedsPost()) {
            RequestData requestData = new RequestData();
            requestData.lbsListener = lbsListener;
            requestData.gpsEnabled = gpsEnabled;
            mLbsHandler.sendMessage(
                    mLbsHandler.obtainMessage(MSG_START_REQUEST, requestData));
            if (DEBUG) {
                Log.d(TAG, "startRequestLocationInternal:post message" + " listener = " + lbsListener + ", gpsEnabled = " + gpsEnabled);
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "startRequestLocationInternal:" + "listener = " + lbsListener + ", gpsEnabled = " + gpsEnabled);
            }
            try {
                mILbsListener = lbsListener;
                loadLibIfNeeded();
                TencentLocationRequest locationRequest = TencentLocationRequest.create();
                locationRequest.setInterval(1000);
                // The result of setAllowGPS is assigned back, so the request passed to the SDK is
                // the one it returns.
                locationRequest = locationRequest.setAllowGPS(gpsEnabled);
                mTencentLocationManager.requestLocationUpdates(locationRequest, this, mLbsHandler.getLooper());
            } catch (Throwable throwable) {
                Log.e(TAG, "startRequestLocationInternal:" + throwable.toString());
                throwable.printStackTrace();
                onLocationChangedInternal(null, ERROR_START_REQUEST, ERROR_MSG_START_REQUEST);
            }
        }
    }

    @Override
    public void startRequestLocation(ILbsListener lbsListener, boolean gpsEnabled) {
        startRequestLocationInternal(lbsListener, gpsEnabled);
    }

    @Override
    public void stopRequestLocation() {
        stopRequestLocationInternal();
    }

    /**
     * Clearing the listener after removeUpdates runs even if removal throws. Any location or
     * status message still queued then reaches the null checks and is dropped.
     */
    private void stopRequestLocationInternal() {
        if (checkNeedsPost()) {
            mLbsHandler.sendEmptyMessage(MSG_STOP_REQUEST);
            if (DEBUG) {
                Log.d(TAG, "stopRequestLocationInternal"+" post message");
            }
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "stopRequestLocationInternal");
        }
        try {
            mTencentLocationManager.removeUpdates(this);
        }
        catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "stopRequestLocationInternal:"+t.toString());
        }
        mILbsListener = null;
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        onLocationChangedInternal(tencentLocation, error, reason);
    }

    private static class LocationChangedData {
        TencentLocation location;
        int error;
        String reason;
    }

    /**
     * Turns the SDK result into a call on the current listener. It does nothing when no listener
     * is set, for example after stopRequestLocation.
     */
    private void onLocationChangedInternal(TencentLocation tencentLocation, int error, String reason) {
        if (checkNeedsPost()) {
            LocationChangedData data = new LocationChangedData();
            data.location = tencentLocation;
            data.error = error;
            data.reason = reason;
            mLbsHandler.sendMessage(
                mLbsHandler.obtainMessage(MSG_ON_LOCATION_CHANGED, data));
            if (DEBUG) {
                Log.d(TAG, "onLocationChangedInternal"+" post message");
            }
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "onLocationChangedInternal");
        }
        if (mILbsListener == null)
            return;
        // Only ERROR_OK counts as success, and tencentLocation is read only in that case. For any
        // other code it may be null, as with the internal start error.
        if (error == TencentLocation.ERROR_OK) {
            // The SDK location is copied field by field into a platform Location, using the SDK's
            // provider name, so listeners see no SDK types.
            Location location = new Location(tencentLocation.getProvider());
            location.setLatitude(tencentLocation.getLatitude());
            location.setLongitude(tencentLocation.getLongitude());
            location.setAltitude(tencentLocation.getAltitude());
            location.setAccuracy(tencentLocation.getAccuracy());
            location.setBearing(tencentLocation.getBearing());
            location.setSpeed(tencentLocation.getSpeed());
            location.setTime(tencentLocation.getTime());
            mILbsListener.onLocationSuccess(location);
        } else {
            mILbsListener.onLocationFailed(error, reason);
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
        onStatusUpdateInternal(name, status, desc);
    }

    private static class StatusUpdateData {
        String name;
        int status;
        String desc;
    }

    /**
     * Status updates are forwarded unchanged to the listener, on the lbs thread, and are dropped
     * if no listener is set.
     */
    private void onStatusUpdateInternal(String name, int status, String desc) {
        if (checkNeedsPost()) {
            StatusUpdateData data = new StatusUpdateData();
            data.name = name;
            data.status = status;
            data.desc = desc;
            mLbsHandler.sendMessage(
                    mLbsHandler.obtainMessage(MSG_ON_STATUS_UPDATE, data));
            if (DEBUG) {
                Log.d(TAG, "onStatusUpdateInternal"+" post message");
            }
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "onStatusUpdateInternal");
        }
        if (mILbsListener == null)
            return;
        mILbsListener.onStatusUpdate(name, status, desc);
    }

    /**
     * Each case calls the matching internal method again. Because it now runs on the lbs thread,
     * checkNeedsPost() returns false, so the call does the work rather than posting once more.
     * Codes outside 1 to 4 are ignored.
     */
    private class LbsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_REQUEST:
                    RequestData data = (RequestData) msg.obj;
                    startRequestLocationInternal(data.lbsListener, data.gpsEnabled);
                    break;
                case MSG_STOP_REQUEST:
                    stopRequestLocationInternal();
                    break;
                case MSG_ON_LOCATION_CHANGED:
                    LocationChangedData locData = (LocationChangedData) msg.obj;
                    onLocationChangedInternal(locData.location, locData.error, locData.reason);
                    break;
                case MSG_ON_STATUS_UPDATE:
                    StatusUpdateData statusData = (StatusUpdateData) msg.obj;
                    onStatusUpdateInternal(statusData.name, statusData.status, statusData.desc);
                    break;
            }
        }
    }

    // True when called off the lbs thread, so the call must be forwarded to its handler.
    private boolean checkNeedsPost() {
        // If the handler has not been created, this returns false and the work runs on the
        // caller's thread.
        return mLbsHandler != null && Looper.myLooper() != mLbsHandler.getLooper();
    }

    @Override
    public void setDebug(boolean enable) {
        // DEBUG is static, so this switches logging for every instance, not just this one.
        DEBUG = enable;
    }

    @Override
    public boolean wgs84ToGcj02(double[] locWGS84, double[] locGCJ02) {
        // Returns false when the SDK conversion throws an Exception; otherwise it returns the
        // SDK's own result. The output array is filled by the SDK.
        boolean ret = false;
        try {
            ret = TencentLocationUtils.wgs84ToGcj02(locWGS84, locGCJ02);
        }
        catch (Exception e) {
           e.printStackTrace();
        }
        return ret;
    }
}
