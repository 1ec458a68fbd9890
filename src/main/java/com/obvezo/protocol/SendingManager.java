/*
 * Bound service that discovers peers advertising "_dsfs._tcp" and sends them a queue of text,
 * folder and file requests over one Netty client connection. onCreate sets up the bootstrap and
 * starts discovery. Found and lost devices, queue sizes, send sizes and progress go out as
 * broadcasts with PARAMETER1 and PARAMETER2 extras. submit queues a request and, when it is the
 * only one, resolves the device or connects. channelConnected sends the head of the queue, and
 * each response removes it and sends the next, or closes the connection when none is left. Errors
 * are stored as text in messages and clear the queue.
 */
package com.obvezo.protocol;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import discovery.BonjourDiscovery;
import discovery.DiscoveredDevice;
import discovery.DiscoveryBase;
import discovery.NsdDiscovery;
import discovery.StaticDiscovery;
import files.FileItem;
import transfer.Strings;
import transfer.TransferProgressListener;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;
import org.jboss.netty.util.CharsetUtil;

public class SendingManager extends Service implements DiscoveryBase.DiscoveryCallback, TransferProgressListener {
    private static final String TAG = SendingManager.class.toString();
    private final IBinder binder = new LocalBinder();
    /**
     * True from a successful startDiscovery until stopDiscovery, so neither runs twice; onDestroy
     * also reads it.
     */
    protected boolean started;
    /**
     * Holds text shown to the user: errors, disconnects and failed responses. It is a synchronized
     * list because Netty's threads add to it.
     */
    private List messages;
    /**
     * The head is the request being sent or awaiting its response, and it is removed only when
     * that response arrives.
     */
    protected Queue queue;
    private DiscoveryBase discovery;
    private long progress;
    private ChannelFactory channelFactory;
    private ClientBootstrap bootstrap;
    /**
     * Holds the future of the latest connect, later replaced by a succeeded future for the
     * connected channel; all writes go through its channel.
     */
    private ChannelFuture connectFuture;
    /**
     * Content size of the request now being sent, as stored by broadcastSend and reported as the
     * total with each progress broadcast.
     */
    private long sendSize;
    /**
     * Chooses NsdDiscovery over BonjourDiscovery the next time discovery starts; it is set from
     * the start intent.
     */
    private boolean builtinBonjour;

    private void enqueue(Request request) {
        // The size is read before adding, so the broadcast carries both sizes, for example 0 and
        // then 1.
        int size = queue.size();
        queue.add(request);
        broadcastQueueChanged(size, queue.size());
    }

    private boolean useStaticDevices() {
        return false;
    }

    public void startDiscovery() throws IOException {
        if (!started) {
            if (useStaticDevices())
                discovery = new StaticDiscovery(this);
            else if (isBuiltinBonjour())
                discovery = new NsdDiscovery(this);
            else discovery = new BonjourDiscovery(this);

            discovery.setListener(this);
            discovery.start("_dsfs._tcp");
            // If start throws, this line is not reached and started stays false, which onDestroy
            // relies on.
            started = true;
        }
    }

    public void stopDiscovery() {
        if (started) {
            // Cleared first, so a second call while stopping does nothing.
            started = false;
            if (discovery != null)
                discovery.stop();
            if (connectFuture != null)
                connectFuture.getChannel().close();
            // Shuts down the two thread pools handed to the factory in initBootstrap.
            if (channelFactory != null)
                channelFactory.releaseExternalResources();
        }
    }

    /**
     * The header string is written first, and content only when its size is above zero. When the
     * content cannot be opened, the header has already gone out: the error is recorded, the
     * connection closed and the queue cleared, as for any other error.
     */
    protected void writeRequest(Request request) {
        try {
            // On its way out the header string is encoded as UTF-8 and given a 2-byte length
            // prefix by the pipeline's encoders.
            connectFuture.getChannel().write(request.toString());
            if (request.getContentSize() > 0) {
                connectFuture.getChannel().write(request.openContent());
            }
        } catch (IOException e) {
            e.printStackTrace();
            addErrorMessage(e.getLocalizedMessage());
            connectFuture.getChannel().close();
            clearQueue();
        }
    }

    @Override
    public void onProgress(long progress) {
        // Called by FileRequest, which gets this service as its progress listener. The broadcast
        // pairs the bytes sent with sendSize, for example 2 MiB of 24 MiB.
        this.progress = progress;
        Intent intent = new Intent("com.obvezo.protocol.PROGRESS");
        intent.putExtra("PARAMETER1", progress);
        intent.putExtra("PARAMETER2", getSendSize());
        sendBroadcast(intent);
    }

    @Override
    public void onDeviceFound(DiscoveredDevice device) {
        Intent intent = new Intent("com.obvezo.protocol.SERVICE_ADDED");
        intent.putExtra("PARAMETER1", device.getName());
        sendBroadcast(intent);
    }

    @Override
    public void onDeviceLost(DiscoveredDevice device) {
        Intent intent = new Intent("com.obvezo.protocol.SERVICE_REMOVED");
        intent.putExtra("PARAMETER1", device.getName());
        sendBroadcast(intent);
    }

    protected void clearQueue() {
        // Nothing is broadcast when the queue is already empty.
        if (queue.size() > 0) {
            int size = queue.size();
            queue.clear();
            broadcastQueueChanged(size, queue.size());
        }
    }

    protected void connect(InetSocketAddress address) {
        if (useStaticDevices()) {
            // reports a fixed size and progress without opening a connection
            broadcastSend(8 * 1024 * 1024 * 3);
            // 8 * 1024 * 1024 * 3 is 25,165,824 bytes (24 MiB), and sendSize / 3 * 2 reports
            // 16,777,216 bytes (16 MiB) as sent.
            onProgress(sendSize / 3 * 2);
        } else {
            // The stored future may be overwritten by channelConnected, which can fire first.
            connectFuture = bootstrap.connect(address);
        }
    }

    protected void dequeue() {
        if (queue.size() > 0) {
            int size = queue.size();
            // Removes the head, which is the request whose response has just arrived.
            queue.remove();
            broadcastQueueChanged(size, queue.size());
        }
    }

    public List getMessages() {
        return messages;
    }

    public long getSendSize() {
        return sendSize;
    }

    public long getProgress() {
        return progress;
    }

    public int getQueueSize() {
        return queue.size();
    }

    public DiscoveryBase getDiscovery() {
        return discovery;
    }

    public boolean isBuiltinBonjour() {
        return builtinBonjour;
    }

    public void addErrorMessage(String message) {
        // Produces "<message>. <error text>", with the second part taken from the ERROR string
        // resource.
        messages.add(String.format("%s. %s", message, getString(Strings.ERROR)));
    }

    public void addDisconnectedMessage() {
        messages.add(getString(Strings.DISCONNECTED));
    }

    public void broadcastQueueChanged(int oldSize, int newSize) {
        Intent intent = new Intent("com.obvezo.protocol.QUEUE_CHANGED");
        intent.putExtra("PARAMETER1", oldSize);
        intent.putExtra("PARAMETER2", newSize);
        sendBroadcast(intent);
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public void broadcastSend(long size) {
        // Stored before broadcasting, so progress broadcasts that follow report this size as the
        // total.
        sendSize = size;
        Intent intent = new Intent("com.obvezo.protocol.SEND");
        intent.putExtra("PARAMETER1", size);
        sendBroadcast(intent);
    }

    public void sendText(String text, DiscoveredDevice device) {
        submit(new ClipboardRequest(text), device);
    }

    public void sendFolder(FileItem folder, String relativePath, DiscoveredDevice device) {
        submit(new DirectoryRequest(folder, relativePath), device);
    }

    public void sendFile(FileItem file, String relativePath, DiscoveredDevice device) {
        submit(new FileRequest(this, file, relativePath, this), device);
    }

    protected void sendNext() {
        if (queue.size() > 0) {
            // peek leaves the request at the head until messageReceived removes it after its
            // response.
            Request request = (Request) queue.peek();
            broadcastSend(request.getContentSize());
            writeRequest(request);
        }
    }

    public void submit(Request request, DiscoveredDevice device) {
        // Duplicates are found by the queue's equals check and dropped without any broadcast.
        if (queue.contains(request))
            return;

        enqueue(request);

        // An unresolved device is resolved for the first request only and connects once it
        // resolves; later requests wait in the queue for their turn.
        if (device.getAddress() == null && queue.size() == 1) {
            device.setListener(new DiscoveredDevice.DeviceListener() {
                @Override
                public void onResolved(InetAddress address, int port) {
                    connect(new InetSocketAddress(address, port));
                }
            });
            device.resolve();
        } else if (queue.size() == 1) {
            if (connectFuture != null && connectFuture.getChannel().isConnected())
                sendNext();
            else
                connect(new InetSocketAddress(device.getAddress(), device.getPort()));
        }
    }

    public void setBuiltinBonjour(boolean builtin) {
        builtinBonjour = builtin;
    }

    protected void initBootstrap() {
        // The first pool accepts connections and the second runs the I/O workers, and both grow as
        // needed.
        channelFactory = new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool());
        bootstrap = new ClientBootstrap(channelFactory);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                // Inbound data is split into frames with a 2-byte length that is stripped, decoded
                // as UTF-8 and then turned into a Response. A frame over 1000 bytes raises an
                // exception, which closes the channel and clears the queue. Outbound strings are
                // encoded as UTF-8, given a 2-byte length prefix and passed through
                // ChunkedWriteHandler.
                return Channels.pipeline(
                        new LengthFieldBasedFrameDecoder(1000, 0, 2, 0, 2),
                        new StringDecoder(CharsetUtil.UTF_8),
                        new ResponseDecoder(),
                        new SimpleChannelHandler() {
                            @Override
                            public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
                            }

                            @Override
                            public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
                                // The connection can open before connect has stored its future.
                                connectFuture = Channels.succeededFuture(e.getChannel());
                                sendNext();
                            }

                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
                                // A ClosedChannelException adds a disconnect message and then also
                                // falls into the close branch below. Only a ConnectException is
                                // recorded with its own text and left unclosed. Every exception
                                // clears the whole queue.
                                if (e.getCause() instanceof ClosedChannelException)
                                    addDisconnectedMessage();
                                if (e.getCause() instanceof ConnectException) {
                                    ConnectException exception = (ConnectException) e.getCause();
                                    addErrorMessage(exception.getLocalizedMessage());
                                } else
                                    e.getChannel().close();
                                clearQueue();
                            }

                            @Override
                            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                                Response response = (Response) e.getMessage();
                                // A failed response is recorded, but the queue moves on to the
                                // next request anyway.
                                if (!response.isSuccess())
                                    addMessage(response.getErrorMessage());

                                dequeue();
                                // Closing once the queue is empty means the next submit has to
                                // connect again.
                                if (queue.size() > 0) {
                                    sendNext();
                                } else
                                    e.getChannel().close();
                            }
                        },
                        new ChunkedWriteHandler(),
                        new LengthFieldPrepender(2),
                        new StringEncoder(CharsetUtil.UTF_8)
                );
            }
        });

        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        // The heap buffer factory is set to little-endian, so the 2-byte length fields are read
        // and written in that byte order.
        bootstrap.setOption("bufferFactory", new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        started = false;
        // Netty's threads answer and clear while the main thread submits
        queue = new ConcurrentLinkedQueue();
        messages = Collections.synchronizedList(new ArrayList());
        initBootstrap();
        try {
            startDiscovery();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // When discovery failed to start, stopDiscovery does nothing, so the pools are released here
        if (!started)
            channelFactory.releaseExternalResources();
        stopDiscovery();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on every start command, but it only affects discovery the next time startDiscovery
        // runs while started is false.
        setBuiltinBonjour(intent.getBooleanExtra("BUILTIN_BONJOUR", false));
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own.
        return START_NOT_STICKY;
    }

    /**
     * Returned by onBind, so clients in the same process can get the service and call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public SendingManager getService() {
            return SendingManager.this;
        }
    }
}
