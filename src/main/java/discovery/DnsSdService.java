package discovery;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DnsSdService extends ServiceBase {

    private JmDNS resolvedService;
    private static final String TAG = DnsSdService.class.toString();

    @Override
    public void getListener() {
        // The type gets ".local." appended, e.g. "_http._tcp" becomes "_http._tcp.local.".
        ServiceInfo serviceInfo = ServiceInfo.create(type + ".local.", name, port, "");

        new ResolveTask().execute(serviceInfo, address, new ResolveTask.ResolveCallback() {
            @Override
            public void onResolved(JmDNS service) {
                // A null result means the background work threw IOException.
                if (service == null) {
                    listener2.onFailure();
                } else {
                    resolvedService = service;
                    listener2.onSuccess();
                }
            }
        });
    }

    @Override
    public void unregister() {
        // resolvedService is null if registration failed or hasn't finished, but stopListener
        // still fires.
        new StopTask().execute(resolvedService, new StopTask.StopDoneCallback() {
            @Override
            public void onDone() {
                stopListener.onStopped();
            }
        });
    }
}
