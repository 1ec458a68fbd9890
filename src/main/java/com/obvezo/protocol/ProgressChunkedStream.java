package com.obvezo.protocol;

import java.io.IOException;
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
    public void close() throws IOException {
        listener.onProgress(getTransferredBytes());
        super.close();
    }

    @Override
    public Object nextChunk() throws IOException {
        listener.onProgress(getTransferredBytes());
        return super.nextChunk();
    }

}
