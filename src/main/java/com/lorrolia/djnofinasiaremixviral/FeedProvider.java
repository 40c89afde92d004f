/*
 * Stores channels and videos in one SQLite file. Every read and write goes through the helper that
 * onCreate builds, and table() turns each URI into a table name. Queries register their URI for
 * change notification. Insert, update and delete then notify that URI so that observing cursors
 * reload. Only channels/# narrows a query to a single row. Every other URI passes the caller's
 * selection straight to SQLite.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feed channels and their videos, in SQLite. Inserting a channel whose link is already there
 * returns that channel's URI.
 */
public class FeedProvider extends ContentProvider {
    /**
     * These are match codes for MATCHER. A URI that matches nothing gives NO_MATCH, which falls to
     * the default branch of table() and throws.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int VIDEOS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        // The # wildcard matches a numeric segment only, so channels/abc is an unknown URI.
        MATCHER.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(FeedContract.AUTHORITY, "videos", VIDEOS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
        // getWritableDatabase call. At version 1, onCreate builds both tables only when the file
        // is new.
        helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE constraint keeps one row per link. insert looks the link up first, so
                // it can hand back the existing row instead of failing.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT,"
                        + " description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            // Both channel codes share one table. Only query applies the id from channels/#.
            case CHANNEL:
                return "channels";
            case VIDEOS:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For channels/# the id in the path replaces any selection and arguments the caller
        // passed.
        if (MATCHER.match(uri) == CHANNEL) {
            selection = "_id=?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor is tied to this URI, so a later notifyChange on it can refresh the cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (table.equals("channels")) {
            // A link that is already stored returns that row's URI without writing or notifying.
            // For example, if the first insert of a link got _id 5, a second insert of it returns
            // channels/5 again.
            try (Cursor existing = db.query(table, new String[] { "_id" }, "link=?",
                    new String[] { values.getAsString("link") }, null, null, null)) {
                if (existing.moveToFirst())
                    return ContentUris.withAppendedId(FeedContract.Channels.CONTENT_URI, existing.getLong(0));
            }
        }
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to the URI the caller gave, so a videos insert returns
        // videos/<id>.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The selection goes to SQLite as given. A change is announced even when no row matched.
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection removes every row of the table. The notify still follows, whatever the
        // count.
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
