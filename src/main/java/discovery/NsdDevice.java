/*
 * A device found through Android's NsdManager, whose name, host and port are all read from one
 * NsdServiceInfo. resolve asks NsdManager to resolve that info. On success the host and port are
 * copied back into the stored info and passed to the device's listener; a failed resolve is
 * dropped without any callback.
 */
package discovery;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

public class NsdDevice extends DiscoveredDevice {

    private NsdServiceInfo serviceInfo;
    private NsdManager nsdManager;
    private static final String TAG = NsdDevice.class.toString();

    NsdDevice(NsdServiceInfo serviceInfo, NsdManager nsdManager) {
        this.nsdManager = nsdManager;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public InetAddress getAddress() {
        return this.serviceInfo.getHost();
    }

    @Override
    public int getPort() {
        return this.serviceInfo.getPort();
    }

    @Override
    public String getName() {
        return this.serviceInfo.getServiceName();
    }

    @Override
    public void resolve() {
        this.nsdManager.resolveService(this.serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {}

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // Copied into the stored info so that later getAddress and getPort calls return
                // the resolved values.
                NsdDevice.this.serviceInfo.setHost(serviceInfo.getHost());
                NsdDevice.this.serviceInfo.setPort(serviceInfo.getPort());

                // The listener must have been set with setListener before resolve is called.
                NsdDevice.this.listener.onResolved(serviceInfo.getHost(), serviceInfo.getPort());
            }
        });
    }
}
