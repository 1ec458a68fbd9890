/*
 * Wraps a DocumentFile so callers can read name, size, date and folder contents from a content URI
 * without touching the file system. Single-document URIs and tree URIs go through separate
 * factories. The children of a tree are wrapped directly, since the listing has just returned
 * them.
 */
package files;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * A file or folder served by a document provider: a picked document, a shared stream or a picked
 * tree and everything under it.
 */
public class FileItem {
    private final DocumentFile document;

    private FileItem(DocumentFile document) {
        this.document = document;
    }

    /** Null when no provider serves the document. */
    public static FileItem fromUri(Context context, Uri uri) {
        // fromSingleUri suits a picked document or a shared stream; a tree URI must go through
        // fromFolderUri for its children to be listed.
        DocumentFile document = DocumentFile.fromSingleUri(context, uri);
        // exists() asks the provider, so a deleted or no longer readable document yields null here
        // rather than a wrapper whose reads fail later.
        return document == null || !document.exists() ? null : new FileItem(document);
    }

    public static FileItem fromFolderUri(Context context, Uri uri) {
        DocumentFile document = DocumentFile.fromTreeUri(context, uri);
        return document == null || !document.exists() ? null : new FileItem(document);
    }

    public Uri getUri() {
        return document.getUri();
    }

    public String getName() {
        return document.getName();
    }

    public long getSize() {
        return document.length();
    }

    public long getLastModified() {
        return document.lastModified();
    }

    public boolean isDirectory() {
        return document.isDirectory();
    }

    /** True for a folder; an empty one then lists no children. */
    public boolean hasChildren() {
        return isDirectory();
    }

    public FileItem[] getChildren() {
        // Children keep the provider's order, and an empty folder gives a zero-length array.
        DocumentFile[] documents = document.listFiles();
        FileItem[] children = new FileItem[documents.length];
        for (int i = 0; i < documents.length; i++) {
            children[i] = new FileItem(documents[i]);
        }
        return children;
    }
}
