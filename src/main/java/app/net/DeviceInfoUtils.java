/*
 * Gathers device identifiers, builds request tokens from them, and holds small string, byte and
 * URL helpers plus preference storage. The device ID and Wi-Fi MAC address are read from system
 * services through a shared application context and cached in static fields, and a blank cached
 * value is looked up again on the next call. generateToken joins both identifiers with the time,
 * the API key and a random number and returns their MD5 digest in hex. Read failures are
 * swallowed, so callers get whatever is cached, which may be empty or null.
 */
package app.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public final class DeviceInfoUtils {

    /**
     * Cached device ID shared by getDeviceId and loadDeviceId; it starts empty and becomes null if
     * the telephony service returns none.
     */
    private static String deviceId = "";

    /**
     * Cached Wi-Fi MAC address, filled by loadMacAddress under the same rule that a blank value is
     * fetched again.
     */
    private static String macAddress = "";

    /**
     * Takes its context from AppContext, whereas loadDeviceId takes it as an argument; with no
     * context the cached value is returned unchanged.
     */
    public static String getDeviceId() {
        try {
            if (isBlank(deviceId)) {
                Context context = AppContext.context;
                if (context != null) {
                    TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (manager != null)
                        deviceId = manager.getDeviceId();
                }
            }
        } catch (Exception e) {
        }
        return deviceId;
    }

    /**
     * A null context returns null without touching the cache, and generateToken then leaves the ID
     * out of the token source.
     */
    private static String loadDeviceId(Context context)
    {
        if(context == null)
            return null;
        try {
            if (isBlank(deviceId)) {
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null)
                    deviceId = manager.getDeviceId();
            }
        } catch (Exception e) {
        }
        return deviceId;
    }

    public static String generateToken(String apiKey)
    {
        Context context = AppContext.context;
        String token = "";
        try {
            StringBuilder src = new StringBuilder("");
            String deviceId = loadDeviceId(context);
            if (!TextUtils.isEmpty(deviceId)) {
                src.append(deviceId);
            }
            String macAddress = loadMacAddress(context);
            if (!TextUtils.isEmpty(macAddress)) {
                src.append(macAddress);
            }
            // A long plus a String concatenates, so time 1000, key k and random 7 append the text
            // 1000k7; a null apiKey appends the text null, and the random part lies in 0 to
            // Integer.MAX_VALUE - 1.
            src.append(System.currentTimeMillis() + apiKey + (int)(Math.random() * Integer.MAX_VALUE));
            // md5 yields 32 uppercase hex digits here, since the source is never empty; any
            // exception leaves the token empty.
            token = md5(src.toString());
        } catch (Exception e) {
        }
        return token;
    }

    private static String loadMacAddress(Context context)
    {
        if(context == null)
            return null;
        try {
            if (isBlank(macAddress)) {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        macAddress = wifiInfo.getMacAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return macAddress;
    }

    public static int bytesToInt(byte[] b) {
        // Big-endian and needs at least four bytes: {0x01, 0x02, 0x03, 0x04} gives 0x01020304 =
        // 16909060, and the masks stop a negative byte such as 0xff from sign-extending over the
        // higher bytes.
        return (b[0] << 24) & 0xff000000 |
                (b[1] << 16) & 0x00ff0000 |
                (b[2] << 8) & 0x0000ff00 |
                (b[3] & 0x000000ff);
    }

    public static boolean isIpAddress(String s)
    {
        // matches() requires the whole string to be four dot-separated octets of 0 to 255; the
        // one- or two-digit branch also accepts forms like 01.
        return Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})").matcher(s).matches();
    }

    public static boolean isBlank(String item)
    {
        // Whitespace-only strings count as blank, so a cached value of spaces is fetched again.
        return item == null || item.trim().length() == 0;
    }

    public static String withHttpScheme(String url)
    {
        if(url == null || url.length() == 0)
            return null;
        if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
            url = "http://" + url;
        return url;
    }

    public static String getErrorSummary(Exception exception) {
        String description = Log.getStackTraceString(exception);
        if (description != null) {
            // Keeps the first line when it ends within 100 characters, e.g. java.io.IOException:
            // timeout from its trace; otherwise the first 100 characters.
            if (description.indexOf("\n") != -1 && description.indexOf("\n") < 100)
                description = description.substring(0, description.indexOf("\n"));
            else
            if (description.length() > 100)
                description = description.substring(0, 100);
        } else {
            description = "";
        }
        return description;
    }

    public static String bytesToHex(byte[] bytes)
    {
        if(bytes == null)
            return "";
        String s = "";
        for(int i = 0; i < bytes.length; i++)
        {
            // For byte 0xAB (-85), -85 >> 4 is -6 and masking with 0xf gives a, then the low
            // nibble gives b, so each byte yields two lowercase digits, unlike md5's uppercase
            // output.
            s += Integer.toHexString(bytes[i] >> 4 & 0xf);
            s += Integer.toHexString(bytes[i] & 0xf);
        }

        return s;
    }

    private static String md5(String s)
    {
        // Null or empty input gives null rather than a digest.
        if(s == null || s.length() == 0)
            return null;
        MessageDigest messagedigest;
        try
        {
            messagedigest = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return null;
        }
        // getBytes uses the platform default charset, so the digest of non-ASCII text depends on
        // it.
        messagedigest.update(s.getBytes());
        byte[] digest = messagedigest.digest();
        if(digest == null)
            return "";
        StringBuffer hex = new StringBuffer();
        for(int i = 0; i < digest.length; i++)
        {
            String byteHex = Integer.toHexString(digest[i] & 0xff);
            // Bytes below 0x10 are padded, so 0x0a becomes 0a and the result keeps two digits per
            // byte.
            if(byteHex.length() == 1)
                hex.append("0");
            hex.append(byteHex);
        }

        return hex.toString().toUpperCase();
    }

    public static void savePreference(String key, String value)
    {
        // commit writes synchronously. The context is not null-checked here, unlike in getDeviceId.
        AppContext.context.getSharedPreferences("Access_Preferences", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getPreference(String key, String defaultValue)
    {
        // Reads the same preference file that savePreference writes, so a saved key comes back
        // here.
        return AppContext.context.getSharedPreferences("Access_Preferences", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

}
