/*
 * Shared base for device discovery. start records the service type, takes the shared multicast
 * lock and then calls the subclass's onStart; stop calls onStop and then releases the lock.
 * Subclasses add and remove entries in devices and report them to the callback, which must be set
 * before start. findDevice looks devices up by name.
 */
package discovery;

import android.content.Context;
import android.os.StrictMode;

import utils.AndroidVersion;

import java.util.ArrayList;

public abstract class DiscoveryBase {

    public interface DiscoveryCallback {
        void onDeviceFound(DiscoveredDevice device);
        void onDeviceLost(DiscoveredDevice device);
    }

    Context context;
    String serviceType;
    ArrayList<DiscoveredDevice> devices;
    protected DiscoveryCallback listener;

    DiscoveryBase(Context context) {
        // Turns off StrictMode thread checks for the calling thread on Honeycomb and later, so
        // network calls made on it are not flagged.
        if (AndroidVersion.isAtLeastHoneycomb())
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        this.devices = new ArrayList<DiscoveredDevice>();
        this.context = context;
    }

    public void setListener(DiscoveryCallback listener) {
        this.listener = listener;
    }

    public void start(String type) {
        this.serviceType = type;
        NetUtils.acquireMulticast(this.context);
        this.onStart();
    }

    public abstract void onStart();

    public void stop() {
        this.onStop();
        NetUtils.releaseMulticast();
    }

    public abstract void onStop();

    public DiscoveredDevice findDevice(String name) {
        DiscoveredDevice foundDevice = null;
        
        for (DiscoveredDevice device : devices) {
            // The loop runs to the end, so with duplicate names the last match is returned; if
            // nothing matches, the result is null.
            if (device.getName().equals(name))
                foundDevice = device;
        }
        
        return foundDevice;
    }

    public ArrayList<DiscoveredDevice> getDevices() {
        return this.devices;
    }
}
