/*
 * Returns a fresh array on each call, so a caller may change it without affecting later callers.
 */
package consent;

/** Devices that are sent test ads instead of real ones. */
public abstract class ConsentDebug {

    public static String[] getTestDeviceIds() {
        // The id the ad network gives emulators.
        return new String[]{"B3EEABB8EE11C2BE770B684D95219ECB"};
    }
}
