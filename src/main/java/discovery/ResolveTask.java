/*
 * Creates a JmDNS on the given address and registers a service with it on a background thread. It
 * then hands the JmDNS, or null after an IOException, to the callback on the UI thread. The
 * arguments are the ServiceInfo, the InetAddress and the callback, in that order.
 */
package discovery;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ResolveTask extends AsyncTask<Object, Void, JmDNS> {
    private ResolveCallback listener;

    @Override
    protected JmDNS doInBackground(Object... arguments) {
        ServiceInfo serviceInfo = (ServiceInfo) arguments[0];
        InetAddress address = (InetAddress) arguments[1];

        this.listener = (ResolveCallback) arguments[2];
        JmDNS jmDNS;

        try {
            jmDNS = JmDNS.create(address);
            jmDNS.registerService(serviceInfo);
        } catch (IOException ex) {
            // A failure in either create or register gives null; a JmDNS created before a failed
            // register is not returned.
            jmDNS = null;
        }

        return jmDNS;
    }

    protected void deliver(JmDNS result) {
        this.listener.onResolved(result);
    }

    @Override
    protected void onPostExecute(JmDNS result) {
        deliver(result);
    }

    public interface ResolveCallback {
        void onResolved(JmDNS jmDNS);
    }
}
