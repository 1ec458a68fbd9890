package discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public class NsdDiscovery extends DiscoveryBase {

    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager nsdManager;
    private boolean discovering;
    private static final String TAG = NsdDiscovery.class.toString();

    public NsdDiscovery(Context context) {
        super(context);
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.createListener();
    }

    private void createListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {}

            @Override
            public void onDiscoveryStopped(String serviceType) {}

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Found services have no host or port yet, and NsdDevice.resolve fills them in.
                NsdDevice device = new NsdDevice(serviceInfo, nsdManager);

                devices.add(device);
                listener.onDeviceFound(device);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                // Removes the last device with this name. If none matches, nothing is reported.
                DiscoveredDevice device = findDevice(serviceInfo.getServiceName());
                if (device == null)
                    return;

                devices.remove(device);
                listener.onDeviceLost(device);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Android has already unregistered the listener, so onStop must not stop it.
                discovering = false;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // The listener is unregistered here too, and onStop has already cleared the flag.
            }
        };
    }

    @Override
    public void onStart() {
        // The listener must be set before start, because found services are reported through it.
        discovering = true;
        this.nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
    }

    @Override
    public void onStop() {
        // Must be given the same listener passed to discoverServices, while it is registered.
        if (discovering) {
            discovering = false;
            this.nsdManager.stopServiceDiscovery(this.discoveryListener);
        }
    }
}
