/*
 * Serves media-store calls in tests: insert keeps a copy of the values and returns an id equal to
 * the row's list index, openFile maps that id back to a file under root, update merges values into
 * the row and delete blanks it. query always returns an empty cursor and getType returns null.
 * Instances come from register, the only place root is set.
 */
package com.torsatro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media store, which Robolectric lacks: keeps each inserted row's values
 * and stores its content in a file named after the row's RELATIVE_PATH and DISPLAY_NAME.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Indexed by the ids that insert returns; delete sets a slot to null instead of removing it,
     * so later ids still point at their rows.
     */
    public final List<ContentValues> rows = new ArrayList<>();
    private File root;

    public static MediaStoreStandIn register(File root) {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        store.root = root;
        return store;
    }

    /**
     * The path is root/RELATIVE_PATH/DISPLAY_NAME; a deleted row is null here and throws.
     */
    public File file(int row) {
        ContentValues values = rows.get(row);
        return new File(new File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // The first insert returns id 0 and the second returns 1, matching their list positions.
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file((int) ContentUris.parseId(uri));
        // Creates the RELATIVE_PATH folders on first open, because the row values only name them.
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        rows.get((int) ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        rows.set((int) ContentUris.parseId(uri), null);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return new MatrixCursor(new String[0]);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
