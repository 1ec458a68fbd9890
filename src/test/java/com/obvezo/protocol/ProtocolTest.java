/*
 * Checks the transfer protocol in four steps: a Request header round-trips through its JSON
 * string, RequestDecoder splits framed bytes into headers and content chunks, and a Response
 * round-trips directly and through ResponseDecoder. A real SendingManager is then driven against a
 * port that refuses connections and a device with no address. Netty's DecoderEmbedder feeds the
 * decoders in memory and queues their output for poll, in order. The sending test needs a shadowed
 * Wi-Fi connection, waits on a background thread and idles the main looper before it checks
 * anything.
 */
package com.obvezo.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import discovery.DiscoveredDevice;

/** The wire format's rules, and how the sending queue treats duplicates and refusals. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void requestHeaderIsWrittenAndReadBackWithTimesSince2001() throws Exception {
        Request written = new ClipboardRequest("héllo");
        // 1500000000 − 978307200 = 521692800 is written to the header as is; reading it back adds
        // the offset and scales to milliseconds, giving 1500000000000.
        written.setTimestamp(1500000000L - 978307200L);
        written.setRelativePath("a/b");
        JSONObject json = new JSONObject(written.toString());
        assertEquals("createClipboard", json.getString("command"));
        assertEquals("Android", json.getString("system"));
        // contentSize counts UTF-8 bytes, not characters: héllo has five characters, but é takes
        // two bytes, giving 6.
        assertEquals(6, json.getLong("contentSize"));
        assertEquals(521692800, json.getLong("timestamp"));

        Request read = new Request(json);
        assertEquals(1500000000000L, read.getTimestampMillis());
        assertEquals("a/b", read.getRelativePath());
        assertEquals("none", read.getCompressionType());
        assertEquals("text", read.getClipboardType());

        // A header with only system and command still parses. Absent fields read as none, 0 and
        // the empty string instead of throwing.
        Request bare = new Request(new JSONObject("{\"system\":\"iOS\",\"command\":\"createDirectory\"}"));
        assertEquals("none", bare.getEncryptionType());
        assertEquals(0, bare.getContentSize());
        assertEquals("", bare.getRelativePath());
    }

    /**
     * Builds a frame as the decoder expects it: a little-endian 16-bit header length, the UTF-8
     * JSON header, then contentSize content bytes. The header must stay under 65536 bytes for
     * writeShort to hold its length.
     */
    private static ChannelBuffer frame(String header, int contentSize) {
        byte[] bytes = header.getBytes(StandardCharsets.UTF_8);
        ChannelBuffer buffer = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 2 + bytes.length + contentSize);
        buffer.writeShort(bytes.length);
        buffer.writeBytes(bytes);
        // Moving writerIndex adds contentSize bytes without writing them; a heap buffer from
        // ChannelBuffers.buffer starts zero-filled, so the content is zeros.
        buffer.writerIndex(buffer.writerIndex() + contentSize);
        return buffer;
    }

    @Test
    public void requestDecoderPassesContentOnIn64KiBChunks() {
        DecoderEmbedder<Object> decoder = new DecoderEmbedder<>(new RequestDecoder());
        // wrappedBuffer joins both frames into one buffer, so the decoder itself must find where
        // the first content ends and the second header begins.
        decoder.offer(ChannelBuffers.wrappedBuffer(
                frame("{\"system\":\"iOS\",\"command\":\"createFile\",\"filename\":\"f\",\"contentSize\":150000}", 150000),
                frame("{\"system\":\"iOS\",\"command\":\"createDirectory\",\"relativePath\":\"d\"}", 0)));

        assertEquals("f", ((Request) decoder.poll()).getFilename());
        // The 150000 content bytes come out after their Request as separate buffers of at most
        // 65536: 65536, 65536, then 150000 − 131072 = 18928. The second header is decoded only
        // after that.
        assertEquals(65536, ((ChannelBuffer) decoder.poll()).readableBytes());
        assertEquals(65536, ((ChannelBuffer) decoder.poll()).readableBytes());
        assertEquals(150000 - 2 * 65536, ((ChannelBuffer) decoder.poll()).readableBytes());
        assertEquals("d", ((Request) decoder.poll()).getRelativePath());
    }

    @Test
    public void responseIsWrittenAndReadBack() throws Exception {
        // Response(String) builds a refusal; parsing its toString through the JSONObject
        // constructor keeps the failure and the message.
        Response refused = new Response(new JSONObject(new Response("no room").toString()));
        assertFalse(refused.isSuccess());
        assertEquals("no room", refused.getErrorMessage());

        // The double-brace subclass calls offer from an initializer. ResponseDecoder is fed the
        // Response's String form, not bytes.
        Response accepted = (Response) new DecoderEmbedder<>(new ResponseDecoder()) {{
            offer(new Response().toString());
        }}.poll();
        assertTrue(accepted.isSuccess());
    }

    @Test
    public void senderDropsARequestAlreadyQueuedClearsTheQueueWhenRefusedAndResolvesADeviceOnce() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        // Sets what WifiManager.getConnectionInfo returns in this test: a connection whose address
        // is loopback.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        SendingManager sender = Robolectric.buildService(SendingManager.class).create().get();
        int closedPort;
        // Binding to port 0 takes a free port; closing the socket at once leaves that port with no
        // listener, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DiscoveredDevice device = new DiscoveredDevice() {
            public InetAddress getAddress() { return InetAddress.getLoopbackAddress(); }
            public int getPort() { return closedPort; }
            public String getName() { return "Nobody"; }
            public void resolve() { }
        };

        sender.sendText("same", device);
        sender.sendText("same", device);
        // The second sendText carries the same text to the same device, so it is not queued and
        // the queue holds one request.
        assertEquals(1, sender.getQueueSize());

        // Sending runs off the test thread: poll every 20 ms, for at most 10 s, until the refused
        // request has left the queue.
        long end = System.currentTimeMillis() + 10000;
        while (sender.getQueueSize() > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        // Runs every task pending on the main looper, so anything the sender posted there has
        // happened before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(0, sender.getQueueSize());
        assertEquals(1, sender.getMessages().size());
        // The refusal leaves exactly one message, ending in ". Error".
        assertTrue(((String) sender.getMessages().get(0)).endsWith(". Error"));

        int[] resolves = {0};
        // getAddress is null, so the device counts as unresolved and resolve calls are counted.
        DiscoveredDevice unresolved = new DiscoveredDevice() {
            public InetAddress getAddress() { return null; }
            public int getPort() { return 0; }
            public String getName() { return "Later"; }
            public void resolve() { resolves[0]++; }
        };
        sender.sendText("first", unresolved);
        sender.sendText("second", unresolved);
        // Two sends to the same unresolved device trigger resolve only once.
        assertEquals(1, resolves[0]);
        // A service built by Robolectric is not destroyed on its own, so onDestroy is called here.
        sender.onDestroy();
    }
}
