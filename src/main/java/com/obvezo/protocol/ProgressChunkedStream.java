/*
 * Streams an input in chunks and reports the running byte count to a listener before each chunk is
 * read and once more on close. As a result, the last report includes the final chunk.
 */
package com.obvezo.protocol;

import java.io.InputStream;

import org.jboss.netty.handler.stream.ChunkedStream;

import transfer.TransferProgressListener;

public class ProgressChunkedStream extends ChunkedStream {

    private TransferProgressListener listener;

    ProgressChunkedStream(InputStream in, TransferProgressListener listener) {
        super(in);
        this.listener = listener;
    }

    @Override
    public void close() throws Exception {
        listener.onProgress(getTransferredBytes());
        super.close();
    }

    @Override
    public Object nextChunk() throws Exception {
        listener.onProgress(getTransferredBytes());
        return super.nextChunk();
    }

}
