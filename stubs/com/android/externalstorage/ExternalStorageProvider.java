// Stand-in for the phone's external-storage documents provider (authority
// com.android.externalstorage.documents), which Robolectric lacks: a document id is a path relative to
// Environment.getExternalStorageDirectory(), in document and tree Uris alike. Only what the app's
// file and folder choosers reach.
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import com.android.providers.media.MediaProvider;

import java.io.File;

public class ExternalStorageProvider extends MediaProvider {
    @Override
    protected File fileOf(Uri uri) {
        return new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri));
    }

    /** Answers a tree's children Uri with a row for each child, else one row for the document. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.getPath().endsWith("/children")) return super.query(uri, projection, selection, selectionArgs, sortOrder);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, OpenableColumns.DISPLAY_NAME});
        File[] children = fileOf(uri).listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            addRow(cursor, children[i], DocumentsContract.getDocumentId(uri) + "/" + children[i].getName());
        }
        return cursor;
    }
}
