/*
 * A fixed device known only by name. resolve always gives the loopback address on port 1000 and
 * reports it to the listener at once, on the calling thread.
 */
package discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class StaticDevice extends DiscoveredDevice {
    private String name;
    private InetAddress address;
    private int port;

    StaticDevice(String name) {
        this.name = name;
    }

    @Override
    public InetAddress getAddress() {
        return this.address;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void resolve() {
        try {
            this.address = InetAddress.getByName("127.0.0.1");
            this.port = 1000;
        } catch (UnknownHostException ex) {
            // If the lookup fails, the listener gets a null address and port 0.
            this.address = null;
            this.port = 0;
        }
        // The listener must be set before resolve is called.
        this.listener.onResolved(this.address, this.port);
    }
}
