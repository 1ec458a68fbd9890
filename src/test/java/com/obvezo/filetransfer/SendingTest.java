/*
 * Runs a real transfer on this machine: setUp starts a receiver named "Receiver One" and waits for
 * STARTED, then starts the sending service. Each test opens DiscoveryActivity with the extras or
 * share intent the app uses, waits for the receiver to appear in the list and taps it. It then
 * checks what reached DOWNLOADS, byte for byte and by modification time, or which dialog the
 * screen showed. Source files are written under TestDocuments.ROOT and passed as the URIs
 * TestDocuments builds.
 */
package com.obvezo.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obvezo.protocol.SendingManager;
import com.obvezo.protocol.SharingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/** Sending, each job started as the app starts it, to this app's own receiver on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {
    private SharingManager receiver;
    private SendingManager sender;

    @Before
    public void setUp() {
        Network.useLoopback();
        TestDocuments.install();
        receiver = Network.startReceiver("Receiver One", false);
        Network.waitFor(() -> receiver.getState() == SharingManager.ServiceState.STARTED);
        sender = Network.startSender();
    }

    @After
    public void tearDown() {
        // The sender is destroyed before the receiver stops, and tearDown waits for STOPPED so no
        // server outlives the test.
        sender.onDestroy();
        receiver.stopServer();
        Network.waitFor(() -> receiver.getState() == SharingManager.ServiceState.STOPPED);
    }

    /**
     * Fills the file from a Random seeded with its size, so equal sizes always give equal bytes.
     */
    private static File document(String path, int size, long modified) throws Exception {
        File file = new File(TestDocuments.ROOT, path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        file.setLastModified(modified);
        return file;
    }

    private static void assertReceived(File sent, String path) throws Exception {
        File received = new File(Network.DOWNLOADS, path);
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
        // Times are compared in whole seconds: 1500000000999 and 1500000000000 ms would both count
        // as 1500000000.
        assertEquals(sent.lastModified() / 1000, received.lastModified() / 1000);
    }

    private static ArrayList<Uri> uris(Uri... uris) {
        return new ArrayList<>(Arrays.asList(uris));
    }

    /** Opens DiscoveryActivity, waits for the receiver in the list and taps it. */
    private DiscoveryActivity sendTo(Intent intent) {
        DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Exactly one entry is expected, since only this test's receiver is published.
        Network.waitFor(() -> list.getCount() == 1);
        assertEquals("Receiver One", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        return activity;
    }

    @Test
    public void pickedFilesArriveWithTheirBytesAndTimes() throws Exception {
        File small = document("small.txt", 10, 1500000000000L);
        File large = document("large.bin", 200 * 1024 + 7, 1600000000000L);
        Intent intent = new Intent(Network.context(), DiscoveryActivity.class)
                .putExtra("FILES", uris(TestDocuments.document("small.txt"), Uri.parse("content://nowhere/document/gone"),
                        TestDocuments.document("large.bin")));
        DiscoveryActivity activity = sendTo(intent);

        Network.waitFor(activity::isFinishing);
        assertReceived(small, "small.txt");
        assertReceived(large, "large.bin");
        // The bar ends at the byte count of the large file. The size text shows 204807 bytes as
        // 200.0 KB, since 204807 / 1024 is about 200.007.
        assertEquals(large.length(), ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.percentText)).getText().toString());
        assertEquals("200.0 KB/200.0 KB", ((TextView) activity.findViewById(R.id.sizeText)).getText().toString());
    }

    @Test
    public void receiverListedWhileItRuns() {
        DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class,
                new Intent(Network.context(), DiscoveryActivity.class).putExtra("CLIPBOARD", "x")).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Help text shows while nothing is found, is hidden once the receiver is listed, and
        // returns after it stops and the list empties.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.helpText).getVisibility());
        Network.waitFor(() -> list.getCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.helpText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());

        receiver.stopServer();
        Network.waitFor(() -> list.getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.helpText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void pickedFolderArrivesAsATree() throws Exception {
        File top = document("top/a.txt", 5, 1500000000000L);
        File nested = document("top/sub/b.txt", 7, 1500000001000L);
        new File(TestDocuments.ROOT, "top/empty").mkdirs();
        // A folder sends its tree: nested files and the empty "empty" folder are rebuilt, and the
        // unreachable second tree does not stop the job.
        DiscoveryActivity activity = sendTo(new Intent(Network.context(), DiscoveryActivity.class)
                .putExtra("FOLDER", uris(TestDocuments.tree("top"), DocumentsContract.buildTreeDocumentUri("nowhere", "gone"))));

        Network.waitFor(activity::isFinishing);
        assertReceived(top, "top/a.txt");
        assertReceived(nested, "top/sub/b.txt");
        assertTrue(new File(Network.DOWNLOADS, "top/empty").isDirectory());
    }

    @Test
    public void clipboardTextReachesTheReceiver() {
        AtomicReference<String> received = new AtomicReference<>();
        // The receiver side announces clipboard text with a CLIPBOARD_RECEIVED broadcast whose
        // PARAMETER extra holds the text.
        Network.context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(intent.getStringExtra("PARAMETER"));
            }
        }, new IntentFilter("com.obvezo.protocol.CLIPBOARD_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
        DiscoveryActivity activity = sendTo(new Intent(Network.context(), DiscoveryActivity.class)
                .putExtra("CLIPBOARD", "https://example.org/ünïcode"));

        Network.waitFor(() -> activity.isFinishing() && received.get() != null);
        assertEquals("https://example.org/ünïcode", received.get());
    }

    @Test
    public void filesSharedFromAnotherAppAreSent() throws Exception {
        File one = document("one.txt", 3, 1500000000000L);
        File two = document("two.txt", 4, 1500000000000L);
        File three = document("three.txt", 5, 1500000000000L);
        Intent send = new Intent(Intent.ACTION_SEND).setClass(Network.context(), DiscoveryActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, TestDocuments.document("one.txt"));
        // The method reference evaluates sendTo(send) once when it is created, so the screen is
        // opened and tapped once and then only polled.
        Network.waitFor(sendTo(send)::isFinishing);
        assertReceived(one, "one.txt");

        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(Network.context(), DiscoveryActivity.class)
                .setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        uris(TestDocuments.document("two.txt"), TestDocuments.document("three.txt")));
        Network.waitFor(sendTo(sendMultiple)::isFinishing);
        assertReceived(two, "two.txt");
        assertReceived(three, "three.txt");
    }

    @Test
    public void fileTheReceiverHasShowsItsErrorAndConfirmingCloses() throws Exception {
        document("small.txt", 10, 1500000000000L);
        // A 1-byte file already in DOWNLOADS makes the receiver refuse the upload.
        Files.write(new File(Network.DOWNLOADS, "small.txt").toPath(), new byte[]{1});
        DiscoveryActivity activity = sendTo(new Intent(Network.context(), DiscoveryActivity.class)
                .putExtra("FILES", uris(TestDocuments.document("small.txt"))));

        Network.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("error_messages") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("error_messages")).getDialog();
        // The dialog shows the receiver's own refusal text.
        assertEquals("small.txt already exists in " + Network.DOWNLOADS.getPath() + ".",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Network.waitFor(activity::isFinishing);
        // Confirming finishes the screen and stops SendingManager; the existing file keeps its
        // single byte.
        assertEquals(SendingManager.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, new File(Network.DOWNLOADS, "small.txt").length());
    }

    @Test
    public void moreThanFiveMebibytesAsksToUpgradeAndSendsNothing() throws Exception {
        // 5 * 1024 * 1024 + 1 is 5242881 bytes, one past five mebibytes, so the upgrade dialog
        // shows and nothing is queued or written.
        document("big.bin", 5 * 1024 * 1024 + 1, 1500000000000L);
        DiscoveryActivity activity = sendTo(new Intent(Network.context(), DiscoveryActivity.class)
                .putExtra("FILES", uris(TestDocuments.document("big.bin"))));

        Network.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("upgrade") != null);
        assertEquals(0, sender.getQueueSize());
        assertEquals(0, Network.DOWNLOADS.list().length);
    }
}
