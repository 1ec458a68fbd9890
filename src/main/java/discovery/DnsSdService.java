/*
 * Publishes a service with JmDNS. registerService builds a ServiceInfo from the type, name and
 * port set on ServiceBase and hands it, with the address, to ResolveTask, which creates the JmDNS
 * and registers on a background thread. The resulting JmDNS is kept so that unregister can pass it
 * to StopTask.
 */
package discovery;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DnsSdService extends ServiceBase {

    private JmDNS jmdns;
    private static final String TAG = DnsSdService.class.toString();

    @Override
    public void registerService() {
        // For example, type "_x._tcp" becomes "_x._tcp.local."; the last argument is an empty text
        // record.
        ServiceInfo serviceInfo = ServiceInfo.create(type + ".local.", name, port, "");

        new ResolveTask().execute(serviceInfo, address, new ResolveTask.ResolveCallback() {
            @Override
            public void onResolved(JmDNS service) {
                // ResolveTask delivers null when creating the JmDNS or registering with it threw
                // an IOException.
                if (service == null) {
                    registrationCallback.onFailure();
                } else {
                    jmdns = service;
                    registrationCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void unregister() {
        // jmdns is null if registration failed or hasn't finished, but stopListener still fires.
        new StopTask().execute(jmdns, new StopTask.StopDoneCallback() {
            @Override
            public void onDone() {
                stopListener.onStopped();
            }
        });
    }
}
