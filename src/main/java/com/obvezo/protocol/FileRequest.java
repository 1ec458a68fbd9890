/*
 * Describes an outgoing createFile request for a file item. The constructor copies the item's
 * name, size, modification time and relative path into the header fields. openContent opens the
 * item's Uri through the content resolver only when the content is actually sent, wrapping it so
 * the progress listener hears how many bytes have gone out. Equality and hash go by the Uri.
 */
package com.obvezo.protocol;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jboss.netty.handler.stream.ChunkedInput;

import files.FileItem;
import transfer.TransferProgressListener;

public class FileRequest extends Request {

    private final Context context;
    private final FileItem entry;
    private final TransferProgressListener progressListener;

    public Uri getUri() {
        return entry.getUri();
    }

    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (!(object instanceof FileRequest)) {
            return false;
        }

        FileRequest other = (FileRequest) object;

        return getUri() == other.getUri() || (getUri() != null && getUri().equals(other.getUri()));
    }

    public int hashCode()
    {
        return getUri().hashCode();
    }

    FileRequest(Context context, FileItem entry, String relativePath, TransferProgressListener listener) {
        super("createFile");

        this.context = context;
        this.entry = entry;
        progressListener = listener;

        setFilename(entry.getName());
        // The value is in seconds, shifted by the same offset that getTimestampMillis adds back.
        setTimestamp((entry.getLastModified() / 1000) - 978307200L);
        setContentSize(entry.getSize());
        setRelativePath(relativePath);
    }

    @Override
    public ChunkedInput openContent() throws FileNotFoundException {
        // The stream is opened here rather than in the constructor, so it exists only while
        // content is being sent. A missing item surfaces as FileNotFoundException.
        InputStream stream = context.getContentResolver().openInputStream(entry.getUri());
        return new ProgressChunkedStream(stream, progressListener);
    }

}
