package discovery;

import android.content.Context;

import java.io.IOException;

import jmdns.JmDNS;
import jmdns.ServiceEvent;
import jmdns.ServiceListener;

public class BonjourDiscovery extends DiscoveryBase {

    private JmDNS jmdns;
    private ServiceListener listener3;
    private static final String TAG = BonjourDiscovery.class.toString();
    
    
    public BonjourDiscovery(Context context) throws IOException {
        super(context);
        
        // Throws IOException if getting the local address or the JmDNS setup fails.
        this.jmdns = JmDNS.H(NetUtils.localAddress(context));
        this.createListener();
    }
    
    private void createListener() {
        listener3 = new ServiceListener() {
            @Override
            public void a(ServiceEvent serviceEvent) {
                // Each event adds a new device, named from the event.
                BonjourDevice device = new BonjourDevice(serviceEvent, BonjourDiscovery.this.jmdns);
                devices.add(device);
                listener.onDeviceFound(device);
            }

            @Override
            public void b(ServiceEvent serviceEvent) {
                // Looks up by the same value BonjourDevice.getName returns. Unknown names give
                // null.
                DiscoveredDevice device = findDevice(serviceEvent.c());
                devices.remove(device);
                listener.onDeviceLost(device);
            }

            @Override
            public void c(ServiceEvent serviceresolved) {
                // Needs the device already in the list with a listener set, and at least one
                // address in the info.
                BonjourDevice device1 = (BonjourDevice) findDevice(serviceresolved.c());
                device1.setInfo(serviceresolved.b());
                device1.getListener().onResolved(serviceresolved.b().h()[0], serviceresolved.b().j());
            }
        };
    }

    @Override
    public void onStart() {
        // The ".local." suffix must match in onStart and onStop so the same listener is removed.
        this.jmdns.G(this.serviceType + ".local.", listener3);
    }

    @Override
    public void onStop() {
        this.jmdns.J(this.serviceType + ".local.", listener3);
    }
}
