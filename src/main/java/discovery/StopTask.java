/*
 * On a background thread, unregisters every service of the given JmDNS, skipping that step when it
 * is null, then calls the callback on the UI thread. The arguments are the JmDNS and then the
 * callback.
 */
package discovery;

import android.os.AsyncTask;

import javax.jmdns.JmDNS;

public class StopTask extends AsyncTask<Object, Void, Void> {
    private StopDoneCallback listener;

    @Override
    protected Void doInBackground(Object... arguments) {
        JmDNS jmdns = (JmDNS) arguments[0];
        this.listener = (StopDoneCallback) arguments[1];

        if (jmdns != null)
            jmdns.unregisterAllServices();

        return null;
    }

    protected void notifyDone(Void result) {
        this.listener.onDone();
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyDone(result);
    }

    public interface StopDoneCallback {
        void onDone();
    }
}
