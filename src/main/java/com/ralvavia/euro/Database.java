/*
 * Stores one row per saved item in a SQLite table keyed by a video id, with its file path, title,
 * channel and the insert time in milliseconds. Callers get the single shared helper from
 * getInstance, which binds it to the application context. They then add rows, check whether an id
 * exists, find where its file is, list all rows as TrackLocal objects sorted by title, or delete
 * by id. Each query closes its cursor before returning.
 */
package com.ralvavia.euro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "checktube_database";
    private static final String DATABASE_TABLE_DOWNLOADS = "downloads";
    private static final int DATABASE_VERSION = 1;
    private static Database mInstance = null;
    public static final String KEY_ID = "id";
    public static final String KEY_VIDEO_ID = "video_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_PATH = "path";
    public static final String KEY_DATE = "date";

    /**
     * Creates the helper on the first call and returns that same object afterwards; keeping the
     * application context stops the static field from holding on to an activity.
     */
    public static Database getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new Database(ctx.getApplicationContext());
        }
        return mInstance;
    }

    private Database(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table " + DATABASE_TABLE_DOWNLOADS + " ("
                + KEY_ID + " integer primary key autoincrement, "
                + KEY_VIDEO_ID + " text not null, "
                + KEY_TITLE + " text not null, "
                + KEY_CHANNEL + " text not null, "
                + KEY_PATH + " text not null,"
                + KEY_DATE + " integer not null"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops the table and recreates it empty, so stored rows are lost on
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DOWNLOADS);
        onCreate(db);
    }

    /**
     * The date column is filled with the current time here, not by the caller. No check for an
     * existing row with the same video id is made, so repeated calls add duplicates. Returns the
     * new row id, or -1 if the insert fails.
     */
    public long addDownload(String videoId, String path, String title, String channel) {
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_VIDEO_ID, videoId);
        initialValues.put(KEY_PATH, path);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_CHANNEL, channel);
        initialValues.put(KEY_DATE, System.currentTimeMillis());

        return mInstance.getWritableDatabase().insert(DATABASE_TABLE_DOWNLOADS, null, initialValues);
    }

    public boolean isDownloaded(String videoId) {
        boolean result;
        // The id is bound as a query argument; any matching row, including duplicates, makes the
        // result true.
        Cursor cursor = mInstance.getReadableDatabase().rawQuery("select " + KEY_ID + " from " + DATABASE_TABLE_DOWNLOADS + " where " + KEY_VIDEO_ID + "=?", new String[]{videoId});
        if (cursor.getCount() > 0) {
            result = true;
        } else {
            result = false;
        }
        cursor.close();
        return result;
    }

    public String getPath(String videoId) {
        String res = null;

        String tableName = DATABASE_TABLE_DOWNLOADS;
        String columns[] = new String[1];
        columns[0] = KEY_PATH;
        String selection = KEY_VIDEO_ID + "=?";
        String selectionArgs[] = new String[1];
        selectionArgs[0] = videoId;
        String groupBy = null;
        String having = null;
        String orderBy = null;


        Cursor c = mInstance.getReadableDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
        try {

            if (c != null) {

                // If several rows share the id, the loop keeps overwriting res, so the path of the
                // last row the cursor returns wins; no matching row leaves null.
                if (c.moveToFirst()) {

                    do {

                        res = c.getString(0);

                    } while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {

            if (c != null) {
                c.close();
            }
        }

        return res;
    }


    public ArrayList<TrackLocal> getDownloadedTracks() {
        ArrayList<TrackLocal> res = new ArrayList<TrackLocal>();


        String tableName = DATABASE_TABLE_DOWNLOADS;
        String columns[] = new String[3];
        columns[0] = KEY_TITLE;
        columns[1] = KEY_PATH;
        columns[2] = KEY_VIDEO_ID;
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        String orderBy = KEY_TITLE;

        Cursor c = mInstance.getReadableDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
        try {

            if (c != null) {

                if (c.moveToFirst()) {
                    do {

                        try {
                            // Columns come back in the order requested above, so the constructor
                            // gets title, path, video id. A row that fails to build is logged and
                            // skipped while the rest still load.
                            res.add(new TrackLocal(c.getString(0), c.getString(1), c.getString(2)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            if (c != null) {

                if (!c.isClosed()) {

                    c.close();
                }
            }
        }
        return res;
    }


    public boolean delete(String videoId) {

        boolean res = false;
        try {

            // Returns true whenever the delete call does not throw, even if no row matched the id.
            mInstance.getWritableDatabase().delete(DATABASE_TABLE_DOWNLOADS, KEY_VIDEO_ID + "=?", new String[]{videoId});
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
