/*
 * Imitates the call log with one in-memory SQLite table; query ignores the URI and checks no
 * permission, and update and delete change nothing.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;

/**
 * Stand-in for the device's call log (CallLog.Calls, authority call_log), which Robolectric lacks:
 * one SQLite table of calls. Tests register it and insert their own rows.
 */
public class CallLogProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY, " + Calls.NUMBER + " TEXT, "
                + Calls.DATE + " INTEGER, " + Calls.DURATION + " INTEGER, " + Calls.TYPE + " INTEGER, "
                + Calls.CACHED_NAME + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("calls", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
