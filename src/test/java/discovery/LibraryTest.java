/*
 * Tests the discovery package and theme helpers against Robolectric's application context and
 * shadows. recorder builds a callback that appends the names of found and lost devices to two
 * lists, which the discovery tests compare in order. StaticDiscovery reports fixed devices on its
 * own. For NsdDiscovery, the test plays Android's part by calling the listeners the shadowed
 * NsdManager recorded. The last test only needs to finish without an exception.
 */
package discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.obvezo.filetransfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeResources;

/** The calls the app offers to other code: theme lookups, the device name, two discoveries. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> found = new ArrayList<>();
    private final List<String> lost = new ArrayList<>();

    private DiscoveryBase.DiscoveryCallback recorder() {
        return new DiscoveryBase.DiscoveryCallback() {
            public void onDeviceFound(DiscoveredDevice device) { found.add(device.getName()); }
            public void onDeviceLost(DiscoveredDevice device) { lost.add(device.getName()); }
        };
    }

    @Test
    public void themeLookupsAndDeviceName() {
        // A 36dp drawable is 36 px wide at Robolectric's default mdpi density, where one dp is one
        // pixel.
        assertEquals(36, ThemeResources.getDrawable(context, R.drawable.ic_arrow_forward_orange_36dp).getIntrinsicWidth());
        assertEquals(0xFFEF6C00, ThemeResources.getColorStateList(context, R.color.accent).getDefaultColor());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setProduct("galaxy  tab");
        // Each word is capitalised but spacing is kept, and " Android" is appended: samsung plus
        // galaxy  tab gives Samsung Galaxy  Tab Android.
        assertEquals("Samsung Galaxy  Tab Android", NetUtils.deviceName());
    }

    @Test
    public void staticDiscoveryFindsFourFixedDevices() {
        StaticDiscovery discovery = new StaticDiscovery(context);
        discovery.setListener(recorder());
        discovery.start("_dsfs._tcp");
        // All four devices are reported inside start, synchronously, and in this order.
        assertEquals(List.of("iPhone", "iPad", "Android", "iMac"), found);

        int[] port = new int[1];
        DiscoveredDevice device = discovery.findDevice("iPad");
        device.setListener((address, p) -> port[0] = p);
        device.resolve();
        // The listener is called within resolve, and the iPad entry answers port 1000.
        assertEquals(1000, port[0]);
        discovery.stop();
    }

    @Test
    public void nsdDiscoveryReportsWhatAndroidFinds() throws Exception {
        NsdDiscovery discovery = new NsdDiscovery(context);
        discovery.setListener(recorder());
        discovery.start("_dsfs._tcp");
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // The shadow keeps the listener NsdDiscovery passed to discoverServices for this type, so
        // the test can report services to it as Android would.
        NsdManager.DiscoveryListener android = shadowOf(nsd).getDiscoveryListeners("_dsfs._tcp").get(0);
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("Laptop");
        service.setServiceType("_dsfs._tcp");
        android.onServiceFound(service);
        assertEquals(List.of("Laptop"), found);

        InetAddress[] resolved = new InetAddress[1];
        DiscoveredDevice device = discovery.findDevice("Laptop");
        device.setListener((address, port) -> resolved[0] = address);
        device.resolve();
        NsdServiceInfo answer = new NsdServiceInfo();
        answer.setHost(InetAddress.getLoopbackAddress());
        answer.setPort(11031);
        // The resolve listener is looked up by the service that was resolved; its answer fills in
        // both the address and the device's port.
        shadowOf(nsd).getResolveListeners(service).get(0).onServiceResolved(answer);
        assertEquals(InetAddress.getLoopbackAddress(), resolved[0]);
        assertEquals(11031, device.getPort());

        android.onServiceLost(service);
        // The same loss is reported twice, but only one lost callback is recorded, and the device
        // is removed from getDevices.
        android.onServiceLost(service);
        assertEquals(List.of("Laptop"), lost);
        assertTrue(discovery.getDevices().isEmpty());
        discovery.stop();
    }

    @Test
    public void nsdDiscoveryOutlivesAFailedStartAndAFailedStop() {
        NsdDiscovery discovery = new NsdDiscovery(context);
        discovery.start("_dsfs._tcp");
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        NsdManager.DiscoveryListener android = shadowOf(nsd).getDiscoveryListeners("_dsfs._tcp").get(0);
        // Android unregisters the listener before it reports either failure
        nsd.stopServiceDiscovery(android);
        android.onStartDiscoveryFailed("_dsfs._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        discovery.stop();

        // Start and stop must work again after the failed start; the late stop failure arrives on
        // the first listener.
        discovery.start("_dsfs._tcp");
        discovery.stop();
        android.onStopDiscoveryFailed("_dsfs._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
    }
}
