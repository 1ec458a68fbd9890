/*
 * Static helpers for Wi-Fi networking. They provide one shared, reference-counted multicast lock,
 * the device's Wi-Fi IPv4 address as an InetAddress, and a display name built from the build's
 * manufacturer and product strings.
 */
package discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class NetUtils {
    
    private static final String TAG = NetUtils.class.toString();

    /**
     * Shared by every caller; because it is reference counted, each acquireMulticast must be
     * matched by one releaseMulticast before the lock is let go.
     */
    private static WifiManager.MulticastLock multicastLock;

    /**
     * The lock is built once, from the application context, on the first call, and reused after
     * that.
     */
    public static void acquireMulticast(Context context) {
        if (multicastLock == null) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock("MulticastLock");
            multicastLock.setReferenceCounted(true);
        }

        multicastLock.acquire();
    }

    public static void releaseMulticast() {
        // Before the first acquire the lock is null, and a release does nothing.
        if (multicastLock != null)
            multicastLock.release();
    }

    public static InetAddress localAddress(Context context) throws UnknownHostException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        return InetAddress.getByAddress(NetUtils.ipToBytes(ip));
    }
    
    private static String capitalize(String s) {
        StringBuilder stringBuilder = new StringBuilder();
        // Splits on single whitespace characters, so a run of spaces gives empty words that keep
        // their spaces; for example, "samsung  a5" becomes "Samsung  A5".
        String[] words = s.split("\\s");
        
        for (int i = 0; i < words.length; ++i) {
            if (i > 0) stringBuilder.append(" ");

            if (words[i].length() > 0) {
                stringBuilder.append(Character.toUpperCase(words[i].charAt(0)));
                
                if (words[i].length() > 1) {
                    stringBuilder.append(words[i].substring(1));
                }
            }
        }
        
        return stringBuilder.toString();
    }


    public static String deviceName() {
        // For example, manufacturer "google" and product "sdk" give "Google Sdk Android".
        return capitalize(android.os.Build.MANUFACTURER) + " " + capitalize(android.os.Build.PRODUCT) + " Android";
    }

    // Wi-Fi reports the address as a little-endian int
    private static byte[] ipToBytes(int ip) {
        byte[] ipByte = new byte[4];
        // The low byte goes first, so 0x0501A8C0 becomes the bytes 192, 168, 1, 5, which is
        // network order.
        ipByte[0] = (byte)(ip & 0xFF);
        ipByte[1] = (byte)(ip >>> 8 & 0xFF);
        ipByte[2] = (byte)(ip >>> 16 & 0xFF);
        ipByte[3] = (byte)(ip >>> 24 & 0xFF);
        
        return ipByte;
    }
}
