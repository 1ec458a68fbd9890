/*
 * Base for a network device. Subclasses supply the name, address and port and notify the listener
 * once resolve has found the address. Two devices are equal when their names are equal, and the
 * name is also used for the hash code and the string form.
 */
package discovery;

import java.net.InetAddress;

public abstract class DiscoveredDevice {
    
    public interface DeviceListener {
        void onResolved(InetAddress address, int port);
    }
    
    DeviceListener listener;
    
    public abstract InetAddress getAddress();
    
    public abstract int getPort();
    
    public abstract String getName();
    
    public abstract void resolve();
    
    public DeviceListener getListener() {
        return this.listener;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (!(o instanceof DiscoveredDevice)) {
            return false;
        } else {
            DiscoveredDevice rhs = (DiscoveredDevice)o;
            // The == check covers two null names; otherwise the names are compared as text.
            return this.getName() == rhs.getName() || this.getName() != null && this.getName().equals(rhs.getName());
        }
    }
    
    public void setListener(final DeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since devices with equal non-null names produce the same hash.
        return this.getName().hashCode();
    }
    
    @Override
    public String toString() {
        return this.getName();
    }
}
