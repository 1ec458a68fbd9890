/*
 * Registers a service with Android's NsdManager. Each setter stores its value in ServiceBase and
 * copies it into a single NsdServiceInfo. registerService hands that info and one registration
 * listener to NsdManager, and unregister passes the same listener back. The listener turns
 * NsdManager's answers into ServiceBase callbacks: success or failure for registration, and
 * stopped for unregistration whether or not it worked.
 */
package discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

public class NsdRegistrar extends ServiceBase {

    private NsdManager.RegistrationListener registrationListener;
    private NsdManager nsdManager;
    private NsdServiceInfo serviceInfo;
    private static final String TAG = NsdRegistrar.class.toString();

    public NsdRegistrar(Context context) {
        // Initialize the NsdManager reference
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // One info object is used for the registrar's whole life, and the setters fill it in.
        serviceInfo = new NsdServiceInfo();

        this.createListener();
    }

    private void createListener() {
        this.registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                registrationCallback.onFailure();
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                // NsdManager can register the service under a different name than the one
                // requested, for example when that name is already taken, so the name it actually
                // used is kept.
                name = serviceInfo.getServiceName();
                registrationCallback.onSuccess();
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                stopListener.onStopped();
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // A failed unregistration still reports stopped, so the caller that set the stop
                // listener hears back either way.
                stopListener.onStopped();
            }
        };
    }

    @Override
    public void registerService() {
        this.nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    @Override
    public void setAddress(InetAddress address) {
        // Each setter copies its value into serviceInfo, which registration reads, so all must run
        // before register.
        super.setAddress(address);
        serviceInfo.setHost(this.address);
    }

    @Override
    public void setPort(int port) {
        super.setPort(port);
        serviceInfo.setPort(this.port);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        serviceInfo.setServiceName(this.name);
    }

    @Override
    public void setType(String type) {
        super.setType(type);
        serviceInfo.setServiceType(this.type);
    }

    @Override
    public void unregister() {
        // Must be the same listener that registerService used, because NsdManager identifies the
        // registration by it.
        this.nsdManager.unregisterService(this.registrationListener);
    }
}
