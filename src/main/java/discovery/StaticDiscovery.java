/*
 * Discovery that does not use the network: on start it reports four fixed, named devices, and
 * stopping does nothing.
 */
package discovery;

import android.content.Context;

public class StaticDiscovery extends DiscoveryBase {

    private static final String TAG = StaticDiscovery.class.toString();

    public StaticDiscovery(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        // Each start adds four more entries without clearing the list, and every device already in
        // the list is reported again.
        this.devices.add(new StaticDevice("iPhone"));
        this.devices.add(new StaticDevice("iPad"));
        this.devices.add(new StaticDevice("Android"));
        this.devices.add(new StaticDevice("iMac"));
        
        for (DiscoveredDevice device : devices) {
            this.listener.onDeviceFound(device);
        }
    }

    @Override
    public void onStop() {}
}
