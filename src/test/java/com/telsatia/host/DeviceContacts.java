package com.telsatia.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * The device's address book, the host's part: ContactsContract data rows (contact_id,
 * display_name, mimetype, data1, data2) held in memory behind the contacts authority.
 */
public class DeviceContacts extends ContentProvider {

    private static SQLiteDatabase sDb;

    /** When set, the next read of the whole book (by name) waits for it, at most 2 s, on sGatedReader. */
    public static CountDownLatch sListReadGate;
    public static Thread sGatedReader;

    /** Installs an empty address book. */
    public static void install() {
        sDb = SQLiteDatabase.create(null);
        sDb.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, data15 BLOB)");
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a data row: a number or address (data1) of the given ContactsContract type. */
    public static void add(long contactId, String name, String mimeType, String value, int type) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("display_name", name);
        row.put("mimetype", mimeType);
        row.put("data1", value);
        row.put("data2", type);
        sDb.insert("data", null, row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        CountDownLatch gate = sListReadGate;
        if (gate != null && order != null) {
            sListReadGate = null;
            sGatedReader = Thread.currentThread();
            try {
                gate.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return sDb.query("data", projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read only");
    }
}
