package discovery;

import android.content.Context;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class BonjourDiscovery extends DiscoveryBase {

    private JmDNS jmdns;
    private ServiceListener serviceListener;
    private static final String TAG = BonjourDiscovery.class.toString();
    
    
    public BonjourDiscovery(Context context) throws IOException {
        super(context);
        
        // Throws IOException if getting the local address or the JmDNS setup fails.
        this.jmdns = JmDNS.create(NetUtils.localAddress(context));
        this.createListener();
    }
    
    private void createListener() {
        serviceListener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent serviceEvent) {
                // Each new name adds a device, named from the event; an announcement repeated for
                // a listed name adds nothing.
                if (findDevice(serviceEvent.getName()) != null)
                    return;
                BonjourDevice device = new BonjourDevice(serviceEvent, BonjourDiscovery.this.jmdns);
                devices.add(device);
                listener.onDeviceFound(device);
            }

            @Override
            public void serviceRemoved(ServiceEvent serviceEvent) {
                // Looks up by the same value BonjourDevice.getName returns. Unknown names are
                // ignored.
                DiscoveredDevice device = findDevice(serviceEvent.getName());
                if (device == null)
                    return;
                devices.remove(device);
                listener.onDeviceLost(device);
            }

            @Override
            public void serviceResolved(ServiceEvent serviceEvent) {
                // A name not in the list is ignored. The listener hears of it only when one is set
                // and the info holds an address.
                BonjourDevice device = (BonjourDevice) findDevice(serviceEvent.getName());
                if (device == null)
                    return;
                device.setInfo(serviceEvent.getInfo());
                if (device.getListener() != null && device.getAddress() != null)
                    device.getListener().onResolved(device.getAddress(), serviceEvent.getInfo().getPort());
            }
        };
    }

    @Override
    public void onStart() {
        // The ".local." suffix must match in onStart and onStop so the same listener is removed.
        this.jmdns.addServiceListener(this.serviceType + ".local.", serviceListener);
    }

    @Override
    public void onStop() {
        this.jmdns.removeServiceListener(this.serviceType + ".local.", serviceListener);
        // Its socket and threads end with discovery; a new start builds a new BonjourDiscovery.
        // Closing waits about two seconds, so it runs off the caller's thread.
        new Thread(() -> {
            try {
                jmdns.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }).start();
    }
}
