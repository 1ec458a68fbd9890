/*
 * Runs the receiving server as an Android service. onStartCommand reads the root directory,
 * discovery choice and service name from the intent and calls startServer, which builds the
 * pipeline and registers the service for discovery. Only when registration calls onSuccess is the
 * socket bound and the state set to STARTED; any failure ends in ERROR. Handlers call back into it
 * to resolve target directories, count open connections and broadcast what arrived. A stop moves
 * through STOPPING, and onDone sets the state back to STOPPED.
 */
package com.obvezo.protocol;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.util.CharsetUtil;

import discovery.DnsSdService;
import discovery.NetUtils;
import discovery.NsdRegistrar;
import discovery.ServiceBase;
import transfer.ChunkEncoder;

public class SharingManager extends Service implements ServiceBase.RegistrationCallback, ShutdownTask.ShutdownCallback {

    /**
     * startServer acts only from STOPPED, and stopServer only from STARTED.
     */
    public enum ServiceState { STARTING, STARTED, STOPPING, STOPPED, ERROR };

    /**
     * Lets a component bound in the same process reach this service directly.
     */
    public class LocalBinder extends Binder {
        public SharingManager getService() {
            return SharingManager.this;
        }
    }

    private static final String TAG = SharingManager.class.toString();

    /**
     * Static, so it is shared by all instances. It holds the bound server channel and is handed to
     * the shutdown task.
     */
    private static final ChannelGroup transferChannels = new DefaultChannelGroup("FileTransfer");

    private final IBinder binder = new LocalBinder();

    private ChannelFactory channelFactory;
    private ServiceState state;
    private ServerBootstrap bootstrap;
    private ServiceBase registrar;

    private String serviceName;
    private InetAddress address;
    /**
     * Number of open connections. Crossing zero in either direction sends RECEIVING_STARTED or
     * RECEIVING_STOPPED.
     */
    private int receivingCount;
    private String rootDirectory;
    private boolean builtinBonjour;

    public void setState(ServiceState state) {
        this.state = state;
    }

    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public void setBuiltinBonjour(boolean builtinBonjour) {
        this.builtinBonjour = builtinBonjour;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void incrementReceivingCount() {
        setReceivingCount(getReceivingCount() + 1);
    }

    public void decrementReceivingCount() {
        setReceivingCount(getReceivingCount() - 1);
    }

    public void setReceivingCount(int receivingCount) {
        // The old value is compared before it is replaced, so only transitions broadcast: 0 to 1
        // sends RECEIVING_STARTED, 1 to 2 sends nothing, and 1 to 0 sends RECEIVING_STOPPED.
        if (this.receivingCount == 0 && receivingCount > 0) {
            sendBroadcast(new Intent("com.obvezo.protocol.RECEIVING_STARTED"));
        }

        if (this.receivingCount > 0 && receivingCount == 0) {
            sendBroadcast(new Intent("com.obvezo.protocol.RECEIVING_STOPPED"));
        }

        this.receivingCount = receivingCount;
    }

    public String getRootDirectory() {
        return rootDirectory;
    }

    public boolean isBuiltinBonjour() {
        return builtinBonjour;
    }

    public int getReceivingCount() {
        return receivingCount;
    }

    public ServiceState getState() {
        return state;
    }

    public void broadcastFileReceived(String filename) {
        // The value goes in the PARAMETER extra, the same key the directory and clipboard
        // broadcasts use.
        Intent intent = new Intent("com.obvezo.protocol.FILE_RECEIVED");
        intent.putExtra("PARAMETER", filename);
        sendBroadcast(intent);
    }

    public void broadcastDirectoryReceived(String relativePath) {
        Intent intent = new Intent("com.obvezo.protocol.DIRECTORY_RECEIVED");
        intent.putExtra("PARAMETER", relativePath);
        sendBroadcast(intent);
    }

    public void broadcastClipboardReceived(String clipboardContent) {
        Intent intent = new Intent("com.obvezo.protocol.CLIPBOARD_RECEIVED");
        intent.putExtra("PARAMETER", clipboardContent);
        sendBroadcast(intent);
    }

    public void startServer() {
        if (getState() != ServiceState.STOPPED) {
            return;
        }

        setState(ServiceState.STARTING);
        // Resets the count, which sends RECEIVING_STOPPED if connections were still counted.
        setReceivingCount(0);

        channelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        bootstrap = new ServerBootstrap(channelFactory);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {

            @Override
            public ChannelPipeline getPipeline() {
                // Each connection gets its own decoder and handler, since both keep per-request
                // state. Writes made through the channel start at the last handler, so outbound
                // data passes ChunkEncoder, then the string encoder, then the two-byte length
                // prepender.
                ChannelPipeline p = Channels.pipeline();
                p.addLast("requestDecoder", new RequestDecoder());
                p.addLast("receiveHandler", new ReceiveHandler(SharingManager.this));
                p.addLast("lengthPrepender", new LengthFieldPrepender(2));
                p.addLast("stringEncoder", new StringEncoder(CharsetUtil.UTF_8));
                p.addLast("responseEncoder", new ChunkEncoder());
                return p;
            }
        });

        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);
        bootstrap.setOption("child.bufferFactory", new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN));

        try {
            address = NetUtils.localAddress(this);
            registrar = isBuiltinBonjour() ? new NsdRegistrar(this) : new DnsSdService();
            registrar.setName(serviceName);
            registrar.setAddress(address);
            registrar.setPort(11031);
            registrar.setType("_dsfs._tcp");
            // The server socket is bound once registration succeeds (see onSuccess)
            registrar.register(this);
        } catch (Exception e) {
            // Setup failed before anything was bound, so the start ends in ERROR.
            onFailure();
        }
    }

    public void stopServer() {
        if (getState() != ServiceState.STARTED) {
            return;
        }

        // With no registrar the stop completes at once. Otherwise the shutdown task runs only
        // after the registrar reports it has stopped, and it is given the channel factory, the
        // channel group and this service as its callback.
        setState(ServiceState.STOPPING);
        if (registrar == null) {
            onDone();
        } else {
            registrar.setStopListener(new ServiceBase.StopCallback() {
                @Override
                public void onStopped() {
                    new ShutdownTask().execute(channelFactory, transferChannels, SharingManager.this);
                }
            });
        }
    }

    /**
     * Resolves relativePath under the root and refuses, with IllegalArgumentException, any path
     * whose canonical form leaves it, such as ../x. It then creates any missing directories and
     * gives back the resolved path.
     */
    public String ensureDirectory(String relativePath) {
        File file = new File(getRootDirectory(), relativePath);
        if (!isWithin(new File(getRootDirectory(), ""), file)) {
            throw new IllegalArgumentException(relativePath);
        }
        file.mkdirs();
        return file.getPath();
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the check. A
     * separator is appended to the base so that a sibling like /data/root2 does not pass as inside
     * /data/root. The base itself counts as within, and an IOException from resolving either path
     * counts as outside.
     */
    static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The starting state, which startServer requires.
        setState(ServiceState.STOPPED);
    }

    @Override
    public void onDestroy() {
        // Stops only if the state is STARTED; any other state is left as it is.
        stopServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setRootDirectory(intent.getStringExtra("ROOT"));
        setBuiltinBonjour(intent.getBooleanExtra("BUILTIN_BONJOUR", false));
        // The service name falls back to NetUtils.deviceName() when the intent has none.
        setServiceName(intent.getStringExtra("SERVICE_NAME") != null ? intent.getStringExtra("SERVICE_NAME") : NetUtils.deviceName());
        startServer();
        // The system will not restart the service with a null intent after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDone() {
        // Ends a stop: back in STOPPED, startServer can run again.
        setState(ServiceState.STOPPED);
        sendBroadcast(new Intent("com.obvezo.protocol.SERVICE_STOPPED"));
    }

    @Override
    public void onFailure() {
        // Nothing was bound, so the server's thread pools are released at once
        channelFactory.releaseExternalResources();
        setState(ServiceState.ERROR);
        sendBroadcast(new Intent("com.obvezo.protocol.SERVICE_ERROR"));
    }

    @Override
    public void onSuccess() {
        try {
            // The server binds only now that registration has succeeded, on the same address and
            // port that were registered. The server channel joins transferChannels, which
            // stopServer hands to the shutdown task.
            InetSocketAddress endpoint = new InetSocketAddress(address, 11031);
            Channel serverChannel = bootstrap.bind(endpoint);
            transferChannels.add(serverChannel);
            setState(ServiceState.STARTED);
            sendBroadcast(new Intent("com.obvezo.protocol.SERVICE_STARTED"));
        } catch (Exception e) {
            onFailure();
        }
    }
}
