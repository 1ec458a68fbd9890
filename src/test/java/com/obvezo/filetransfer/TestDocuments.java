/*
 * Acts as a test ContentProvider that answers DocumentsContract queries from real files under
 * ROOT. Each document id is a path relative to ROOT. install wipes and recreates that folder and
 * registers the provider, and must run before any Uri built by document or tree is resolved. query
 * turns a document Uri into one row and a children Uri into one row per folder entry. openFile
 * hands out the file itself, and addRow is shared by both query branches so every row has the same
 * columns.
 */
package com.obvezo.filetransfer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands for another app that serves documents: each document id is a path under ROOT; a
 * document Uri gives one row, a tree's children Uri a row for each entry of that folder.
 */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    /**
     * Ids are joined onto this absolute folder, so id a/b.txt names target/documents/a/b.txt under
     * the working directory.
     */
    static final File ROOT = new File("target/documents").getAbsoluteFile();

    static void install() {
        Network.deleteTree(ROOT);
        ROOT.mkdirs();
        // Registering under AUTHORITY is what routes resolver calls for document(...) and
        // tree(...) Uris to this class.
        Robolectric.buildContentProvider(TestDocuments.class).create(AUTHORITY);
    }

    static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, path);
    }

    static Uri tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        // A Uri from DocumentsContract.buildChildDocumentsUri ends in the segment children and
        // carries the parent's id; every other Uri is answered as a single document.
        if (uri.getLastPathSegment().equals("children")) {
            // Child ids are the parent id plus '/' plus the entry name, e.g. parent d with entry f
            // gives d/f. File.list gives no fixed order and returns null for a missing or
            // non-folder id, which makes this loop throw NullPointerException.
            for (String name : new File(ROOT, id).list()) addRow(cursor, id + "/" + name);
        } else {
            addRow(cursor, id);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored, so every descriptor is read-only. open throws FileNotFoundException
        // if the file is absent.
        File file = new File(ROOT, DocumentsContract.getDocumentId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * All five columns are always added; MatrixCursor.RowBuilder.add ignores a column that is not
     * in the cursor's projection, so a narrow projection still works. For a missing file, File
     * gives length 0 and lastModified 0. Folders get MIME_TYPE_DIR, all others one binary type.
     */
    private static void addRow(MatrixCursor cursor, String id) {
        File file = new File(ROOT, id);
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }

    /**
     * The provider is read-only: there is no type, insert gives null, and delete and update report
     * zero rows, so nothing under ROOT changes through the resolver.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
