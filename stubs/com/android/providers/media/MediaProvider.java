// Stand-in for the phone's media provider (authority "media"), which Robolectric lacks: a row that
// MediaStore inserts is a file under Environment.getExternalStorageDirectory()/<RELATIVE_PATH>, and
// its Uri is content://media/external/file/<RELATIVE_PATH>/<DISPLAY_NAME>. Only what the app and the
// FFmpegKit stand-in call.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MediaProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file that a Uri of this provider names. */
    protected File fileOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return new File(Environment.getExternalStorageDirectory(), TextUtils.join("/", segments.subList(2, segments.size())));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try {
            // A new row starts as an empty file.
            new FileOutputStream(file).close();
        } catch (IOException e) {
            return null;
        }
        Uri.Builder builder = uri.buildUpon();
        for (String segment : path.split("/")) builder.appendPath(segment);
        return builder.build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME});
        addRow(cursor, fileOf(uri), null);
        return cursor;
    }

    protected void addRow(MatrixCursor cursor, File file, String documentId) {
        cursor.newRow().add(OpenableColumns.DISPLAY_NAME, file.getName()).add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Always null in this stub, whereas the platform's media provider reports a MIME type for a
     * media Uri.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Removes nothing and reports zero rows, where the platform's provider deletes the matching
     * rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Likewise changes nothing and reports zero rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
