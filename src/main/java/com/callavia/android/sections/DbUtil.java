/*
 * Keeps bookmarks in a SQLite table keyed by asset id, with a synced column of 0 or 1 that marks
 * whether the server has taken the row. Saving always writes the row unsynced and replaces any row
 * with the same id. setBookmarkSynced then flips only that column, and getUnsyncedBookmarks lists
 * the rows still waiting. Server uploads and removals go through APIService only when the caller
 * passes upload. values and query convert between Bookmark fields and columns, and every call
 * needs init to have set the helper first.
 */
package com.callavia.android.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.db.model.Bookmark;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The local bookmarks, one row per asset id. init(Context) must run before any other call.
 */
public class DbUtil {

    private static final String BOOKMARKS = "bookmarks";

    private static SQLiteOpenHelper helper;

    public static void init(Context context) {
        // Nothing is opened here. The first getWritableDatabase or getReadableDatabase call
        // creates the file and runs onCreate.
        helper = new SQLiteOpenHelper(context, "callavia.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // synced is NOT NULL, so every insert must carry it; values always puts 0 or 1
                // there.
                db.execSQL("CREATE TABLE bookmarks (id TEXT PRIMARY KEY, title TEXT, date TEXT, content_type TEXT,"
                        + " preview_url TEXT, media_url TEXT, synced INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Saves the bookmark unsynced. With upload, it is also sent to the signed-in user's lists, and
     * marked synced once the server accepts it.
     */
    public static void saveBookmark(Bookmark bookmark, boolean upload) {
        // Cleared first so both the row and the caller's object start unsynced, even when a synced
        // bookmark is saved again. CONFLICT_REPLACE swaps out an existing row with the same id
        // whole. For example, saving a1 titled "Old title" over a synced a1 leaves one unsynced a1
        // row.
        bookmark.synced = false;
        helper.getWritableDatabase().insertWithOnConflict(BOOKMARKS, null, values(bookmark), SQLiteDatabase.CONFLICT_REPLACE);
        // No handler is passed, so this returns before the server has answered.
        if (upload)
            APIService.addBookmark(bookmark, null);
    }

    /**
     * Overwrites every column of the row with this id, synced included. Unlike saveBookmark, it
     * changes nothing when no such row exists.
     */
    public static void updateBookmark(Bookmark bookmark) {
        helper.getWritableDatabase().update(BOOKMARKS, values(bookmark), "id = ?", new String[]{bookmark.id});
    }

    /**
     * Only the synced column changes, so the stored title and other fields stay as they were. The
     * passed object's flag is set too, so it matches the row.
     */
    public static void setBookmarkSynced(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        helper.getWritableDatabase().update(BOOKMARKS, values, "id = ?", new String[]{bookmark.id});
        bookmark.synced = true;
    }

    /**
     * Deletes the local row; with upload, also removes it from the signed-in user's lists.
     */
    public static void deleteBookmark(Bookmark bookmark, boolean upload) {
        // Matched by id alone. The local row is gone before any server removal starts, whatever
        // that removal's outcome.
        helper.getWritableDatabase().delete(BOOKMARKS, "id = ?", new String[]{bookmark.id});
        if (upload)
            APIService.removeBookmark(bookmark);
    }

    /**
     * Counts matching rows instead of loading them; the primary key keeps the count at 0 or 1.
     */
    public static boolean isBookmarked(String id) {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), BOOKMARKS, "id = ?", new String[]{id}) > 0;
    }

    /**
     * No ORDER BY is given, so the order is whatever SQLite returns.
     */
    public static List<Bookmark> getBookmarks() {
        return query(null, null);
    }

    public static List<Bookmark> getUnsyncedBookmarks() {
        // The argument is bound as the text "0", and the column's INTEGER affinity lets it match
        // rows stored as 0.
        return query("synced = ?", new String[]{"0"});
    }

    private static List<Bookmark> query(String selection, String[] selectionArgs) {
        List<Bookmark> bookmarks = new ArrayList<>();
        // A null selection and null args select every row. The try closes the cursor even if a
        // column lookup throws, and getColumnIndexOrThrow throws on a missing column instead of
        // returning -1.
        try (Cursor cursor = helper.getReadableDatabase().query(BOOKMARKS, null, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                bookmark.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                bookmark.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                bookmark.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
                bookmark.previewUrl = cursor.getString(cursor.getColumnIndexOrThrow("preview_url"));
                bookmark.mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
                // Any stored value other than 1 reads as unsynced.
                bookmark.synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1;
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }

    /**
     * These column names must match both the CREATE TABLE statement and query's reads. Null fields
     * are stored as SQL NULL and read back as null.
     */
    private static ContentValues values(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("id", bookmark.id);
        values.put("title", bookmark.title);
        values.put("date", bookmark.date);
        values.put("content_type", bookmark.contentType);
        values.put("preview_url", bookmark.previewUrl);
        values.put("media_url", bookmark.mediaUrl);
        values.put("synced", bookmark.synced ? 1 : 0);
        return values;
    }
}
