/*
 * Describes an outgoing createDirectory request for a file item. It carries the item's
 * modification time and relative path but no content, and equality and hash go by the item's Uri.
 */
package com.obvezo.protocol;

import android.net.Uri;

import files.FileItem;

public class DirectoryRequest extends Request {

    private final FileItem entry;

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

        if (!(object instanceof DirectoryRequest)) {
            return false;
        }

        DirectoryRequest other = (DirectoryRequest) object;

        return getUri() == other.getUri() || (getUri() != null && getUri().equals(other.getUri()));
    }

    public int hashCode()
    {
        return getUri().hashCode();
    }

    DirectoryRequest(FileItem entry, String relativePath) {
        super("createDirectory");
        this.entry = entry;
        // Milliseconds are cut to whole seconds and shifted by the offset that getTimestampMillis
        // adds back, e.g. 978308200000 ms gives 978308200 − 978307200 = 1000.
        setTimestamp((entry.getLastModified() / 1000) - 978307200L);
        setRelativePath(relativePath);
    }
}
