/*
 * Shuts down a Netty server off the main thread and then reports back. doInBackground takes the
 * channel factory, the channel group and the callback, in that order. It closes every channel in
 * the group and waits for that, then releases the factory's resources, and onPostExecute calls the
 * callback on the UI thread.
 */
package com.obvezo.protocol;

import android.os.AsyncTask;

import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class ShutdownTask extends AsyncTask<Object, Void, Void> {

    public interface ShutdownCallback {
        void onDone();
    }
    private ShutdownCallback listener;

    @Override
    protected Void doInBackground(Object... arguments) {
        NioServerSocketChannelFactory channelFactory = (NioServerSocketChannelFactory) arguments[0];
        ChannelGroup channelGroup = (ChannelGroup) arguments[1];
        // Kept in a field because onPostExecute only receives the result and still has to reach
        // the callback.
        this.listener = (ShutdownCallback) arguments[2];

        // The close is awaited first, so the factory's resources are released only after every
        // channel in the group has closed.
        channelGroup.close().awaitUninterruptibly();
        channelFactory.releaseExternalResources();

        return null;
    }

    protected void notifyDone(Void result) {
        this.listener.onDone();
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyDone(result);
    }
}
