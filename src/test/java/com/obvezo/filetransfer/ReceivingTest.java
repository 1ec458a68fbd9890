/*
 * Starts the receiving service on loopback and talks to it over a raw socket on port 11031, in the
 * framing that send and header build: two length bytes, low byte first, then JSON text, then the
 * content bytes, with a framed JSON answer back. The tests check publishing through JmDNS and
 * through Android NSD, files, folders and clipboard text, the refusal messages, and how
 * ReceiveFilesActivity reacts to connections, stopping and a failed start. Each test begins from
 * useLoopback, and tearDown stops a receiver that is still running.
 */
package com.obvezo.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obvezo.protocol.SharingManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** Receiving, started as HomeActivity starts it, answered by clients that speak the wire format. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {
    private SharingManager receiver;

    @Before
    public void setUp() {
        Network.useLoopback();
    }

    @After
    public void tearDown() {
        // Only a receiver left in STARTED is stopped; tests that end in ERROR or have already
        // stopped it skip this. Waiting for STOPPED keeps the server from overlapping the next
        // test's receiver on the same port.
        if (receiver != null && receiver.getState() == SharingManager.ServiceState.STARTED) {
            receiver.stopServer();
            Network.waitFor(() -> receiver.getState() == SharingManager.ServiceState.STOPPED);
        }
    }

    private SharingManager start(boolean builtinBonjour) {
        receiver = Network.startReceiver("Desk", builtinBonjour);
        // Returns once the state leaves STARTING, so a caller sees STARTED or ERROR, whichever the
        // start reached.
        Network.waitFor(() -> receiver.getState() != SharingManager.ServiceState.STARTING);
        return receiver;
    }

    /**
     * True if the application has sent any broadcast with this action, as Robolectric records
     * them.
     */
    private static boolean broadcast(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> action.equals(intent.getAction()));
    }

    /** Sends one request (2-byte little-endian header length, JSON header, content) and reads the answer. */
    private static JSONObject send(String header, byte[] content) throws Exception {
        // The socket closes when the answer has been read, so each call is one connection carrying
        // one request.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 11031)) {
            byte[] bytes = header.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // Low byte first: a 300-byte header is written as 44, 1.
            out.write(new byte[]{(byte) bytes.length, (byte) (bytes.length >> 8)});
            out.write(bytes);
            out.write(content);
            InputStream in = socket.getInputStream();
            // The left read runs first and gives the low byte; the shift binds tighter than the
            // bitwise or.
            int length = in.read() | in.read() << 8;
            return new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds the JSON by joining strings, so fields must be empty or start with a comma, and no
     * value is escaped.
     */
    private static String header(String command, String fields, int contentSize) {
        return "{\"system\":\"iOS\",\"command\":\"" + command + "\",\"contentSize\":" + contentSize + fields + "}";
    }

    @Test
    public void servicePublishedByJmdnsAndListening() throws Exception {
        assertEquals(SharingManager.ServiceState.STARTED, start(false).getState());
        assertTrue(broadcast("com.obvezo.protocol.SERVICE_STARTED"));
        // A plain connect-and-close shows the server accepts on 11031.
        new Socket(InetAddress.getLoopbackAddress(), 11031).close();

        JmDNS browser = JmDNS.create(InetAddress.getLoopbackAddress());
        // Waits up to 10000 ms for instances of the type and expects exactly one, named "Desk" on
        // port 11031.
        ServiceInfo[] found = browser.list("_dsfs._tcp.local.", 10000);
        browser.close();
        assertEquals(1, found.length);
        assertEquals("Desk", found[0].getName());
        assertEquals(11031, found[0].getPort());
    }

    @Test
    public void servicePublishedByAndroidNsd() throws Exception {
        assertEquals(SharingManager.ServiceState.STARTED, start(true).getState());
        assertTrue(broadcast("com.obvezo.protocol.SERVICE_STARTED"));
        new Socket(InetAddress.getLoopbackAddress(), 11031).close();

        NsdManager nsd = (NsdManager) Network.context().getSystemService(Context.NSD_SERVICE);
        android.net.nsd.NsdServiceInfo wanted = new android.net.nsd.NsdServiceInfo();
        wanted.setServiceName("Desk");
        wanted.setServiceType("_dsfs._tcp");
        // With builtinBonjour true the service is expected to register through NsdManager; the
        // shadow finds a listener for that name and type.
        assertNotNull(shadowOf(nsd).getRegistrationListener(wanted));
    }

    @Test
    public void screenIsIdleUntilASenderConnectsAndAFileCutShortLeavesNoCopy() throws Exception {
        start(false);
        ReceiveFilesActivity activity = Robolectric.setupActivity(ReceiveFilesActivity.class);
        View idle = activity.findViewById(R.id.idle_container);
        View busy = activity.findViewById(R.id.main_container);
        // With no sender connected, only the idle view shows.
        Network.waitFor(() -> idle.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, busy.getVisibility());

        File partial = new File(Network.context().getCacheDir(), "cut.txt");
        try (Socket sender = new Socket(InetAddress.getLoopbackAddress(), 11031)) {
            // Connecting alone switches the screen to busy, before any bytes are sent.
            Network.waitFor(() -> busy.getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, idle.getVisibility());
            // The header announces 100 content bytes but only 10 follow, so the file is cut short
            // when the socket closes. The zero high length byte holds only while this header is
            // under 256 bytes.
            byte[] header = header("createFile", ",\"filename\":\"cut.txt\"", 100).getBytes(StandardCharsets.UTF_8);
            sender.getOutputStream().write(new byte[]{(byte) header.length, 0});
            sender.getOutputStream().write(header);
            sender.getOutputStream().write(new byte[10]);
            // The partial copy appears in the cache folder while the transfer is open.
            Network.waitFor(partial::exists);
        }
        // Once the sender hangs up, the screen goes idle again and the 10-byte partial file is
        // removed.
        Network.waitFor(() -> idle.getVisibility() == View.VISIBLE && !partial.exists());
    }

    @Test
    public void fileFolderAndClipboardAreReceived() throws Exception {
        start(false);
        ReceiveFilesActivity activity = Robolectric.setupActivity(ReceiveFilesActivity.class);
        byte[] content = "file content".getBytes(StandardCharsets.UTF_8);
        // The header timestamp 521692800 is expected to give a modification time of 1500000000000
        // ms, that is 521692800 + 978307200 seconds times 1000.
        JSONObject answer = send(header("createFile", ",\"filename\":\"a.txt\",\"relativePath\":\"in\",\"timestamp\":521692800", content.length), content);
        assertTrue(answer.getBoolean("success"));
        File file = new File(Network.DOWNLOADS, "in/a.txt");
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertEquals(1500000000000L, file.lastModified());

        assertTrue(send(header("createDirectory", ",\"relativePath\":\"x/y\"", 0), new byte[0]).getBoolean("success"));
        assertTrue(new File(Network.DOWNLOADS, "x/y").isDirectory());

        // Text received as a clipboard is placed on the system clipboard, shown in a toast, and
        // opened with ACTION_VIEW from the activity.
        byte[] link = "https://example.org/".getBytes(StandardCharsets.UTF_8);
        assertTrue(send(header("createClipboard", "", link.length), link).getBoolean("success"));
        Network.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Network.context().getString(R.string.clipboard_received), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) Network.context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/", opened.getDataString());
    }

    @Test
    public void refusalsComeBackAsFailedResponses() throws Exception {
        start(false);
        Files.write(new File(Network.DOWNLOADS, "taken.txt").toPath(), new byte[]{1});
        String root = Network.DOWNLOADS.getPath();
        String version = "1.0";
        // Each pair is a request and the exact errorMessage expected. Path-escape refusals report
        // only the offending path.
        String[][] cases = {
                {header("createFile", ",\"filename\":\"taken.txt\"", 1), "taken.txt already exists in " + root + "."},
                {header("createFile", ",\"filename\":\"z.txt\",\"compressionType\":\"gzip\"", 1), "Compression is not supported by version " + version + "."},
                {header("createFile", ",\"filename\":\"z.txt\",\"encryptionType\":\"aes\"", 1), "Encryption is not supported by version " + version + "."},
                {header("createClipboard", ",\"clipboardType\":\"image\"", 1), "Only text clipboards are supported by version " + version + "."},
                {header("deleteEverything", "", 0), "This request is not supported by version " + version + "."},
                {header("createFile", ",\"filename\":\"../../escape.txt\"", 1), "../../escape.txt"},
                {header("createDirectory", ",\"relativePath\":\"../outside\"", 0), "../outside"},
        };
        for (String[] refused : cases) {
            // Sends one content byte when the header announces 1 and none otherwise, so each
            // request is complete.
            JSONObject answer = send(refused[0], new byte[refused[0].contains("\"contentSize\":1") ? 1 : 0]);
            assertFalse(refused[0], answer.getBoolean("success"));
            assertEquals(refused[1], answer.getString("errorMessage"));
        }
        // The refused overwrite left the 1-byte file intact, and "../outside" from DOWNLOADS would
        // have been EXTERNAL/outside.
        assertEquals(1, new File(Network.DOWNLOADS, "taken.txt").length());
        assertFalse(new File(Network.EXTERNAL, "outside").exists());
    }

    @Test
    public void stopButtonAndBackStopTheServiceAndClose() throws Exception {
        start(false);
        ReceiveFilesActivity activity = Robolectric.setupActivity(ReceiveFilesActivity.class);
        // The stop button stops the service, sends SERVICE_STOPPED and finishes the screen.
        activity.findViewById(R.id.stopButton).performClick();
        Network.waitFor(activity::isFinishing);
        assertEquals(SharingManager.ServiceState.STOPPED, receiver.getState());
        assertTrue(broadcast("com.obvezo.protocol.SERVICE_STOPPED"));

        // The same service is restarted to check that the back key also stops it.
        receiver.startServer();
        Network.waitFor(() -> receiver.getState() == SharingManager.ServiceState.STARTED);
        ReceiveFilesActivity again = Robolectric.setupActivity(ReceiveFilesActivity.class);
        again.onBackPressed();
        Network.waitFor(again::isFinishing);
        assertEquals(SharingManager.ServiceState.STOPPED, receiver.getState());
    }

    @Test
    public void failedPublishingShowsTheErrorAndConfirmingStops() throws Exception {
        // Holding port 11031 makes the receiver's start fail, so it ends in ERROR. The try block
        // frees the port before the screen opens.
        try (ServerSocket taken = new ServerSocket(11031, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(SharingManager.ServiceState.ERROR, start(true).getState());
        }
        assertTrue(broadcast("com.obvezo.protocol.SERVICE_ERROR"));

        ReceiveFilesActivity activity = Robolectric.setupActivity(ReceiveFilesActivity.class);
        Network.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("error_bonjour_failed_to_publish") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("error_bonjour_failed_to_publish")).getDialog();
        assertEquals(activity.getString(R.string.error_bonjour_failed_to_publish_message),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.error_bonjour_failed_to_publish_title),
                ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming the error dialog finishes the screen and stops SharingManager.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Network.waitFor(activity::isFinishing);
        assertEquals(SharingManager.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}
