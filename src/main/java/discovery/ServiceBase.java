/*
 * Base for publishing a network service. Callers set the address, port, name and type, then call
 * register with a callback, which subclasses answer with success or failure. Setting a stop
 * listener also starts unregistering, and subclasses report completion through that listener.
 */
package discovery;

import java.net.InetAddress;

public abstract class ServiceBase {

    public interface StopCallback {
        void onStopped();
    }

    public interface RegistrationCallback {
        void onSuccess();
        void onFailure();
    }

    StopCallback stopListener;
    RegistrationCallback registrationCallback;
    InetAddress address;
    int port;
    String name;
    String type;

    public void register(RegistrationCallback listener) {
        this.registrationCallback = listener;
        // The subclass answers through registrationCallback, so it is stored before
        // registerService runs.
        this.registerService();
    }

    public abstract void registerService();

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public void setStopListener(StopCallback stopListener) {
        this.stopListener = stopListener;
        this.unregister();
    }

    public abstract void unregister();
}
