package discovery;

import java.net.InetAddress;

import jmdns.JmDNS;
import jmdns.ServiceEvent;
import jmdns.ServiceInfo;

public class BonjourDevice extends DiscoveredDevice {

    private ServiceInfo info;
    private ServiceEvent event;
    private JmDNS jmdns;

    BonjourDevice(ServiceEvent event, JmDNS jmdns) {
        this.jmdns = jmdns;
        this.event = event;
    }

    @Override
    public InetAddress getAddress() {
        InetAddress address = null;

        // Null until setInfo is called, and also when the info holds no addresses.
        if (this.info != null && this.info.h() != null && this.info.h().length > 0)
            address = this.info.h()[0];

        return address;
    }

    @Override
    public int getPort() {
        // Requires setInfo to have been called first.
        return this.info.j();
    }

    @Override
    public String getName() {
        return this.event.c();
    }

    @Override
    public void resolve() {
        // The result arrives through BonjourDiscovery's service listener, which calls setInfo on
        // this device.
        jmdns.K(event.d(), event.c());
    }

    public void setInfo(ServiceInfo info) {
        this.info = info;
    }
}
