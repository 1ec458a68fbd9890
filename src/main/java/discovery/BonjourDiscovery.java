package discovery;

import android.content.Context;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class BonjourDiscovery extends DiscoveryBase {

    private JmDNS jmdns;
    private ServiceListener listener3;
    private static final String TAG = BonjourDiscovery.class.toString();
    
    
    public BonjourDiscovery(Context context) throws IOException {
        super(context);
        
        // Throws IOException if getting the local address or the JmDNS setup fails.
        this.jmdns = JmDNS.create(NetUtils.localAddress(context));
        this.createListener();
    }
    
    private void createListener() {
        listener3 = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent serviceEvent) {
                // Each event adds a new device, named from the event.
                BonjourDevice device = new BonjourDevice(serviceEvent, BonjourDiscovery.this.jmdns);
                devices.add(device);
                listener.onDeviceFound(device);
            }

            @Override
            public void serviceRemoved(ServiceEvent serviceEvent) {
                // Looks up by the same value BonjourDevice.getName returns. Unknown names give
                // null.
                DiscoveredDevice device = findDevice(serviceEvent.getName());
                devices.remove(device);
                listener.onDeviceLost(device);
            }

            @Override
            public void serviceResolved(ServiceEvent serviceresolved) {
                // Needs the device already in the list with a listener set, and at least one
                // address in the info.
                BonjourDevice device1 = (BonjourDevice) findDevice(serviceresolved.getName());
                device1.setInfo(serviceresolved.getInfo());
                device1.getListener().onResolved(serviceresolved.getInfo().getInetAddresses()[0], serviceresolved.getInfo().getPort());
            }
        };
    }

    @Override
    public void onStart() {
        // The ".local." suffix must match in onStart and onStop so the same listener is removed.
        this.jmdns.addServiceListener(this.serviceType + ".local.", listener3);
    }

    @Override
    public void onStop() {
        this.jmdns.removeServiceListener(this.serviceType + ".local.", listener3);
    }
}
