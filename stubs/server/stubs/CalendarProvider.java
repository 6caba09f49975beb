/*
 * Plain stand-in for the device's calendar (content://com.android.calendar, not rebuilt): events
 * and reminders kept as rows, inserted, and deleted by "column=? and ..." selections.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps rows in memory and accepts any columns, whereas Android's calendar provider rejects events
 * that lack required values such as dtstart.
 */
public class CalendarProvider extends ContentProvider {

    /** The rows of each table (events, reminders), each with its _id. */
    public final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized List<ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", mNextId);
        table(uri).add(row);
        return Uri.withAppendedPath(uri, String.valueOf(mNextId++));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] columns = selection.split("(?i)\\s+and\\s+");
        int before = table(uri).size();
        table(uri).removeIf(row -> {
            for (int i = 0; i < columns.length; i++) {
                if (!String.valueOf(row.get(columns[i].replace("=?", "").trim())).equals(selectionArgs[i])) {
                    return false;
                }
            }
            return true;
        });
        return before - table(uri).size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null instead of a Cursor, so no query sees the stored rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
