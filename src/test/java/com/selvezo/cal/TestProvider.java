/*
 * Serves canned data to code under test. query builds a cursor from the table stored in rows under
 * the uri path. insert records values in inserted unless refuse is set. openFile opens the one
 * static file. All state is static and shared by every instance, and nothing here clears it.
 */
package com.selvezo.cal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A system provider for the tests: rows by uri path (columns first), inserts kept, one file served. */
public class TestProvider extends ContentProvider {
    /**
     * Keyed by uri path only. Row 0 of each table holds the column names and later rows hold
     * values, so a table must have at least that header row.
     */
    static final Map<String, Object[][]> rows = new HashMap<>();
    static final List<ContentValues> inserted = new ArrayList<>();
    static File file;
    static boolean refuse;

    public boolean onCreate() { return true; }

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Object[][] table = rows.get(uri.getPath());
        if (table == null) return null;
        // Copies the header from Object[] to String[], so every header entry must be a String or
        // the copy throws ArrayStoreException.
        MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(table[0], table[0].length, String[].class));
        for (int i = 1; i < table.length; i++) cursor.addRow(table[i]);
        return cursor;
    }

    public Uri insert(Uri uri, ContentValues values) {
        if (refuse) return null;
        inserted.add(values);
        return Uri.withAppendedPath(uri, "" + inserted.size());
    }

    /**
     * Ignores both uri and mode, opening the same file read-only for any request. A missing file
     * throws FileNotFoundException.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public String getType(Uri uri) { return null; }
    public int delete(Uri uri, String selection, String[] args) { return 0; }
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
