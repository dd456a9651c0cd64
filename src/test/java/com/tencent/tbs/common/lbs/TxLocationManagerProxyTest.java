/*
 * Tests TxLocationManagerProxy against Robolectric's shadow LocationManager. Fixes should reach
 * the listener on the thread named lbs Thread until stop, and a start without GPS should listen on
 * the network provider and forward its status. A start that fails should report error 999; the
 * tests also cover the debug log and the WGS-84 to GCJ-02 conversion. The listener turns every
 * callback into a string in received, so tests compare text, and next waits up to five seconds for
 * each.
 */
package com.tencent.tbs.common.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TxLocationManagerProxyTest {

    /**
     * JUnit builds a new instance per test, so each test has its own context, shadow and proxy.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager platform = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    private final TxLocationManagerProxy proxy = new TxLocationManagerProxy(context);
    // What the listener receives, with the thread it ran on.
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final ILbsListener listener = new ILbsListener() {
        @Override
        public void onLocationSuccess(Location location) {
            received.add(location.getLatitude() + "," + location.getLongitude() + " on " + Thread.currentThread().getName());
        }

        @Override
        public void onLocationFailed(int error, String reason) {
            received.add("failed " + error + " " + reason);
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {
            received.add("status " + name + " " + status);
        }
    };

    /**
     * Polls every 10 ms, at most 500 times (about five seconds), while the provider's listener
     * presence differs from present; on timeout it returns quietly and the next assertion fails
     * instead.
     */
    private void awaitListeners(String provider, boolean present) throws InterruptedException {
        for (int i = 0; i < 500 && platform.getLocationUpdateListeners(provider).isEmpty() == present; i++) {
            Thread.sleep(10);
        }
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private String next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void startDeliversFixesOnTheLbsThreadUntilStop() throws Exception {
        proxy.startRequestLocation(listener, true);
        awaitListeners(LocationManager.GPS_PROVIDER, true);
        platform.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
        // The name of the proxy's delivery thread is part of the expected text.
        assertEquals("39.9,116.4 on lbs Thread", next());

        proxy.stopRequestLocation();
        awaitListeners(LocationManager.GPS_PROVIDER, false);
        platform.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2, 121.5));
        // Once the listener is removed, nothing may arrive within 300 ms.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void withoutGpsTheNetworkProviderIsUsedAndItsStatusReported() throws Exception {
        proxy.startRequestLocation(listener, false);
        awaitListeners(LocationManager.NETWORK_PROVIDER, true);
        // Disabling the network provider must reach the listener as status 0, the disabled status.
        platform.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("status network 0", next());
    }

    @Test
    public void aStartThatFailsReachesOnLocationFailed() throws Exception {
        // With the GPS provider removed the start fails, and the failure must come back as error
        // 999 with this reason.
        platform.removeProvider(LocationManager.GPS_PROVIDER);
        proxy.startRequestLocation(listener, true);
        assertEquals("failed 999 request internal error", next());
    }

    @Test
    public void setDebugLogsTheSteps() throws Exception {
        proxy.startRequestLocation(listener, true);
        proxy.setDebug(true);
        proxy.stopRequestLocation();
        proxy.setDebug(false);
        // Start ran before debug was on, so its message must be absent; stop ran with debug on, so
        // its message must be logged.
        String logged = ShadowLog.getLogsForTag("TxLocationManagerProxy").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertFalse(logged, logged.contains("startRequestLocationInternal:post message"));
        assertTrue(logged, logged.contains("stopRequestLocationInternal post message"));
    }

    @Test
    public void wgs84ToGcj02() {
        double[] gcj = new double[2];
        assertTrue(proxy.wgs84ToGcj02(new double[] {39.908692, 116.397477}, gcj));
        // This point shifts by about 0.0014 in latitude and 0.0062 in longitude, within a 0.0002
        // tolerance.
        assertEquals(39.910093, gcj[0], 0.0002);
        assertEquals(116.403719, gcj[1], 0.0002);
        // An input array of one element, or null, gives false.
        assertFalse(proxy.wgs84ToGcj02(new double[1], gcj));
        assertFalse(proxy.wgs84ToGcj02(null, gcj));
    }
}
