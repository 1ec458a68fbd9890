/*
 * Builds the shared ground for the sending and receiving tests: one external-storage folder whose
 * Download subfolder is emptied before each test, a Wi-Fi connection that reports the loopback
 * address, and both services built through Robolectric and registered so activities that bind them
 * get these instances. useLoopback must run before a service starts. waitFor polls while running
 * the main looper, so main-thread callbacks from the services reach the screens.
 */
package com.obvezo.filetransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obvezo.protocol.SendingManager;
import com.obvezo.protocol.SharingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the sender and the receiver both run here, on the Wi-Fi address that
 * Robolectric reports, set to this machine's loopback address.
 */
final class Network {
    /** FileProvider caches its roots for the whole run, so every test shares one external folder. */
    static final File EXTERNAL = new File("target/external").getAbsoluteFile();
    /**
     * Received files land here; startReceiver passes its path to the receiver as ROOT.
     */
    static final File DOWNLOADS = new File(EXTERNAL, "Download");

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Deletes and recreates DOWNLOADS so every test starts with an empty folder, then makes
     * WifiManager report loopback as the connection's address.
     */
    static void useLoopback() {
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
        deleteTree(DOWNLOADS);
        DOWNLOADS.mkdirs();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Polls for up to 20000 ms, idling the main looper each round so posted main-thread work runs;
     * the last idle flushes callbacks queued just as the condition turned true.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the receiving service as HomeActivity does, and makes it the one activities bind. */
    static SharingManager startReceiver(String name, boolean builtinBonjour) {
        Intent intent = new Intent(context(), SharingManager.class)
                .putExtra("ROOT", DOWNLOADS.getPath())
                .putExtra("BUILTIN_BONJOUR", builtinBonjour)
                .putExtra("SERVICE_NAME", name);
        SharingManager receiver = Robolectric.buildService(SharingManager.class, intent).create().startCommand(0, 1).get();
        bindTo(receiver, intent);
        return receiver;
    }

    /** The sending service as DiscoveryActivity starts it, made the one it binds. */
    static SendingManager startSender() {
        Intent intent = new Intent(context(), SendingManager.class);
        SendingManager sender = Robolectric.buildService(SendingManager.class, intent).create().get();
        bindTo(sender, intent);
        return sender;
    }

    /**
     * Registers this instance's binder for its class, so a later bindService for that component
     * connects to it rather than to a new service.
     */
    static void bindTo(Service service, Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), service.getClass()), service.onBind(intent));
    }

    /**
     * listFiles gives null for plain files and missing paths, which ends the recursion there; a
     * failed delete is ignored.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
