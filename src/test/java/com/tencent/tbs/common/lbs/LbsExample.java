/*
 * Drives TxLocationManagerProxy as the core would, under Robolectric. It sets the library search
 * path and starts GPS location requests, then feeds each fix from the fixes property into the
 * shadow LocationManager and waits for its callback. Next it converts the first fix to GCJ-02, and
 * after stopping it checks whether one more fix still gets through. Results are printed, not
 * asserted.
 */
package com.tencent.tbs.common.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Does the browser core's part: mvn -q test -Dtest=LbsExample -Dfixes="LAT,LNG;LAT,LNG"
 */
@RunWith(RobolectricTestRunner.class)
public class LbsExample {

    /**
     * Released by each onLocationSuccess; the loop waits on it so each simulated fix is paired
     * with its callback.
     */
    private final Semaphore received = new Semaphore(0);
    private int fixes = 0;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LBS.setLibSearchPath(context.getFilesDir().getPath());
        ShadowLocationManager device = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        ITxLocationManagerProxy proxy = new TxLocationManagerProxy(context);
        proxy.startRequestLocation(new ILbsListener() {
            @Override
            public void onLocationSuccess(Location location) {
                System.out.println("onLocationSuccess " + location.getLatitude() + "," + location.getLongitude()
                        + " on " + Thread.currentThread().getName());
                received.release();
            }

            @Override
            public void onLocationFailed(int error, String reason) {
                System.out.println("onLocationFailed " + error + " " + reason);
            }

            @Override
            public void onStatusUpdate(String name, int status, String desc) {
                System.out.println("onStatusUpdate " + name + " " + status + " " + desc);
            }
        }, true);
        // The platform listener can appear after start returns, so poll until GPS has one before
        // simulating.
        while (device.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
            Thread.sleep(10);
        }
        double[] first = null;
        // Fixes are separated by semicolons, each as latitude,longitude; the default holds two
        // points.
        for (String fix : System.getProperty("fixes", "39.908692,116.397477;31.230416,121.473701").split(";")) {
            double[] point = Arrays.stream(fix.split(",")).mapToDouble(Double::parseDouble).toArray();
            // Keeps the first point for the conversion and for the fix sent after stop.
            first = first == null ? point : first;
            device.simulateLocation(location(point));
            // The result is ignored: a missing callback only costs up to five seconds.
            received.tryAcquire(5, TimeUnit.SECONDS);
        }
        double[] gcj = new double[2];
        System.out.println("wgs84ToGcj02 " + proxy.wgs84ToGcj02(first, gcj) + ": " + gcj[0] + "," + gcj[1]);

        proxy.stopRequestLocation();
        // Waits until stop has removed the listener, so the last fix tests delivery after removal.
        while (!device.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
            Thread.sleep(10);
        }
        device.simulateLocation(location(first));
        // Prints false when stop has taken effect, after waiting one second.
        System.out.println("after stop, a fix reached the listener: " + received.tryAcquire(1, TimeUnit.SECONDS));
    }

    // A fix a second after the one before, as the request's interval asks.
    private Location location(double[] point) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        location.setTime(System.currentTimeMillis());
        // Elapsed time grows one second per fix (1 s, then 2 s), matching the request's interval.
        location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(++fixes));
        return location;
    }
}
