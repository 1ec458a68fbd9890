/*
 * A device found by JmDNS. Its name comes from the service event, and its address and port come
 * from a ServiceInfo handed in later through setInfo. resolve only asks JmDNS for that info; the
 * answer arrives elsewhere and is passed in with setInfo.
 */
package discovery;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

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

        // Null until setInfo has supplied info with at least one address; when there are several,
        // the first one is used.
        if (this.info != null && this.info.getInetAddresses() != null && this.info.getInetAddresses().length > 0)
            address = this.info.getInetAddresses()[0];

        return address;
    }

    @Override
    public int getPort() {
        // Needs setInfo to have run first; unlike getAddress, there is no null check here.
        return this.info.getPort();
    }

    @Override
    public String getName() {
        return this.event.getName();
    }

    @Override
    public void resolve() {
        jmdns.requestServiceInfo(event.getType(), event.getName());
    }

    public void setInfo(ServiceInfo info) {
        this.info = info;
    }
}
