/*
 * Robolectric tests of DeviceInfoUtils' static helpers: the device id read through the telephony
 * service and then cached, random tokens, preferences stored in the Access_Preferences file, and
 * the string and byte helpers. Before each test, setContext hands the test application to
 * AppContext, where the library reads its context.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilsTest {

    private Application app;

    @Before
    public void setContext() {
        app = RuntimeEnvironment.getApplication();
        AppContext.context = app;
    }

    @Test
    public void deviceIdIsBlankUntilTheTelephonyServiceGivesItThenCached() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        // With the phone-state permission off, the id comes back blank rather than the shadow's
        // value.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertTrue(DeviceInfoUtils.isBlank(DeviceInfoUtils.getDeviceId()));

        shadowOf(telephony).setReadPhoneStatePermission(true);
        assertEquals("356938035643809", DeviceInfoUtils.getDeviceId());
        // Once read, the id is cached: a later change on the device still yields the first id.
        shadowOf(telephony).setDeviceId("other");
        assertEquals("356938035643809", DeviceInfoUtils.getDeviceId());
    }

    @Test
    public void generateTokenGivesANewUpperCaseMd5EachCall() {
        String token = DeviceInfoUtils.generateToken("key");
        assertTrue(token, token.matches("[0-9A-F]{32}"));
        // A second call with the same key gives a different token, so the result is not a plain
        // hash of the key.
        assertNotEquals(token, DeviceInfoUtils.generateToken("key"));
    }

    @Test
    public void preferencesAreKeptInAccessPreferences() {
        DeviceInfoUtils.savePreference("name", "value");
        assertEquals("value", DeviceInfoUtils.getPreference("name", "default"));
        // The value must land in the shared preferences file Access_Preferences, mode 0 (private).
        assertEquals("value", app.getSharedPreferences("Access_Preferences", 0).getString("name", null));
        assertEquals("default", DeviceInfoUtils.getPreference("missing", "default"));
    }

    @Test
    public void helpers() {
        assertTrue(DeviceInfoUtils.isIpAddress("255.249.0.10"));
        // Each octet must be at most 255, and names are not addresses.
        assertFalse(DeviceInfoUtils.isIpAddress("256.1.1.1"));
        assertFalse(DeviceInfoUtils.isIpAddress("example.com"));
        assertTrue(DeviceInfoUtils.isBlank(" \t"));
        assertTrue(DeviceInfoUtils.isBlank(null));
        assertFalse(DeviceInfoUtils.isBlank(" a "));
        assertEquals("http://a.com", DeviceInfoUtils.withHttpScheme("a.com"));
        // An existing scheme is kept whatever its case; an empty url gives null.
        assertEquals("HTTPS://a.com", DeviceInfoUtils.withHttpScheme("HTTPS://a.com"));
        assertNull(DeviceInfoUtils.withHttpScheme(""));
        assertEquals("java.lang.IllegalStateException: bad", DeviceInfoUtils.getErrorSummary(new IllegalStateException("bad")));
        // The summary is cut to 100 characters.
        assertEquals(100, DeviceInfoUtils.getErrorSummary(new Exception("x".repeat(200))).length());
        // Bytes read big-endian: 1·2^24 + 2·2^16 + 3·2^8 + 4 = 16909060.
        assertEquals(16909060, DeviceInfoUtils.bytesToInt(new byte[] {1, 2, 3, 4}));
        // Four 0xFF bytes give -1, so the result is a signed int.
        assertEquals(-1, DeviceInfoUtils.bytesToInt(new byte[] {-1, -1, -1, -1}));
        // Lower-case hex, two zero-padded digits per byte.
        assertEquals("ab00", DeviceInfoUtils.bytesToHex(new byte[] {(byte) 0xAB, 0}));
    }
}
