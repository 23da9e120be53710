/*
 * Stores, looks up, lists and deletes TaskInfo records in a SQLite table named favorites through
 * an SQLiteOpenHelper. Each method opens the database, runs one statement and closes the database
 * before returning, so no connection is kept between calls. The insert and the deletes hold the
 * shared EdgeDatabaseHelper.dbLock for their whole run, and getFavorite holds it only while
 * closing. addFavorite writes each TaskInfo getter into a fixed column, and both read methods
 * apply the same column-to-setter mapping in reverse, so a stored record reads back field for
 * field.
 */
package com.telnerex.mobile.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnerex.mobile.base.model.TaskInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FavoritesDatabase extends SQLiteOpenHelper {
    private static final String TAG = FavoritesDatabase.class.getSimpleName();
    public FavoritesDatabase(Context context) {
        // Opens the named database file at schema version 21; the helper calls onCreate or
        // onUpgrade only when the file is new or its stored version differs.
        super(context, "cvedgedatabase", null, 21);
    }

    /**
     * Creates no tables, so the favorites table is never created here.
     */
    @Override public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Leaves the schema and rows unchanged on any version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails. The lock is
     * held across opening, inserting and closing, so no other holder of dbLock can close the
     * database in between.
     */
    public long addFavorite(TaskInfo taskInfo) {

        Log.d("FAV-TEST", " Add favorite: " + taskInfo.getTitle());
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("displayName", taskInfo.getSourcePath());
            values.put("path", taskInfo.getTitle());
            values.put("clientName", taskInfo.getSubtitle());
            values.put("clientId", taskInfo.getItemCount());
            values.put("isFile", taskInfo.getPageSize());
            values.put("objectGuid", taskInfo.getSummary());
            values.put("commcellId", taskInfo.getRank());
            values.put("subclientId", taskInfo.getOrder());
            values.put("modifiedTime", taskInfo.getStartTime());
            values.put("itemSize", taskInfo.getEndTime());
            values.put("afid", taskInfo.getElapsed());
            values.put("afOffset", taskInfo.getRemaining());
            values.put("user_id", taskInfo.getRetries());
            values.put("user_guid", taskInfo.getNote());
            // The boolean is stored as 1 or 0, and the read methods restore true only when the
            // column equals 1.
            values.put("favoritedFromEdgeDrive", taskInfo.isEnabled() ? 1 : 0);
            values.put("commcellNumber", taskInfo.getCode());
            values.put("edge_drive_path", taskInfo.getReference());

            long lastRowId = db.insert("favorites", null, values);
            db.close();

            return lastRowId;
        }
    }

    /**
     * Get the Favorite saved for the specified client id, path and user guid.
     *
     * @return the favorite if present, null otherwise.
     */
    public TaskInfo getFavorite(String clientId, String path, String userGuid) {

        SQLiteDatabase db = null;
        TaskInfo favorite = null;
        Cursor cursor = null;

        // Any exception is logged and swallowed, so a failed query gives the same null result as
        // no match. A missing column also ends up here, because getColumnIndex then returns -1 and
        // the getter throws.
        try {
            db = this.getReadableDatabase();

            // A row must match all three of clientId, path and user_guid.
            cursor = db.query("favorites",  // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    "clientId =? and path =? and user_guid =?",              // The columns for the WHERE clause
                    new String[] {clientId, path, userGuid},    //The values for the WHERE clause
                    null,            // don't group the rows
                    null,             // don't filter by row groups
                    null,             // The sort order
                    null);            // no limit

            // If several rows match, only the first is read; with no match, favorite stays null.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();

                favorite = new TaskInfo();

                favorite.setSourcePath(cursor.getString(cursor.getColumnIndex("displayName")));
                favorite.setTitle(cursor.getString(cursor.getColumnIndex("path")));
                favorite.setSubtitle(cursor.getString(cursor.getColumnIndex("clientName")));
                favorite.setItemCount(cursor.getInt(cursor.getColumnIndex("clientId")));
                favorite.setPageSize(cursor.getInt(cursor.getColumnIndex("isFile")));
                favorite.setSummary(cursor.getString(cursor.getColumnIndex("objectGuid")));
                favorite.setRank(cursor.getInt(cursor.getColumnIndex("commcellId")));
                favorite.setOrder(cursor.getInt(cursor.getColumnIndex("subclientId")));
                favorite.setStartTime(cursor.getLong(cursor.getColumnIndex("modifiedTime")));
                favorite.setEndTime(cursor.getLong(cursor.getColumnIndex("itemSize")));
                favorite.setElapsed(cursor.getLong(cursor.getColumnIndex("afid")));
                favorite.setRemaining(cursor.getLong(cursor.getColumnIndex("afOffset")));
                favorite.setRetries(cursor.getInt(cursor.getColumnIndex("user_id")));
                favorite.setNote(cursor.getString(cursor.getColumnIndex("user_guid")));
                favorite.setCode(cursor.getInt(cursor.getColumnIndex("commcellNumber")));
                favorite.setEnabled(cursor.getInt(cursor.getColumnIndex("favoritedFromEdgeDrive")) == 1);
                favorite.setReference(cursor.getString(cursor.getColumnIndex("edge_drive_path")));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception in getFavoritesModel " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Only the close runs under dbLock; the query above runs without it.
            if (db != null) {
                synchronized (EdgeDatabaseHelper.dbLock) {
                    db.close();
                }
            }
        }


        return favorite;
    }

    /**
     * Returns one user's favorites grouped by the clientName column (the subtitle). The TreeMap
     * sorts keys in natural String order, and each list keeps the cursor order, which is ascending
     * by isFile.
     */
    public Map<String, List<TaskInfo>> getAllFavorites(String userGuid) {
        SQLiteDatabase db = null;
        Map<String, List<TaskInfo>> favorites = new TreeMap<>();
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            cursor = db.query("favorites",null,"user_guid=? ",new String[]{userGuid}, null, null, "isFile");
            // With no matching rows, the loop is skipped and an empty map is returned.
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    TaskInfo  model = new TaskInfo();
                    model.setSourcePath(cursor.getString(cursor.getColumnIndex("displayName")));
                    model.setTitle(cursor.getString(cursor.getColumnIndex("path")));
                    model.setSubtitle(cursor.getString(cursor.getColumnIndex("clientName")));
                    model.setItemCount(cursor.getInt(cursor.getColumnIndex("clientId")));
                    model.setPageSize(cursor.getInt(cursor.getColumnIndex("isFile")));
                    model.setSummary(cursor.getString(cursor.getColumnIndex("objectGuid")));
                    model.setRank(cursor.getInt(cursor.getColumnIndex("commcellId")));
                    model.setOrder(cursor.getInt(cursor.getColumnIndex("subclientId")));
                    model.setStartTime(cursor.getLong(cursor.getColumnIndex("modifiedTime")));
                    model.setEndTime(cursor.getLong(cursor.getColumnIndex("itemSize")));
                    model.setElapsed(cursor.getLong(cursor.getColumnIndex("afid")));
                    model.setRemaining(cursor.getLong(cursor.getColumnIndex("afOffset")));
                    model.setRetries(cursor.getInt(cursor.getColumnIndex("user_id")));
                    model.setNote(cursor.getString(cursor.getColumnIndex("user_guid")));
                    model.setCode(cursor.getInt(cursor.getColumnIndex("commcellNumber")));
                    model.setEnabled(cursor.getInt(cursor.getColumnIndex("favoritedFromEdgeDrive")) == 1);
                    model.setReference(cursor.getString(cursor.getColumnIndex("edge_drive_path")));

                    // For example, rows with subtitles B, A, B in that order give {A: [row2], B:
                    // [row1, row3]}. A null subtitle makes the TreeMap throw NullPointerException,
                    // which is caught below, so the caller gets only the groups built before that
                    // row.
                    List<TaskInfo> favoriteList = favorites.get(model.getSubtitle());
                    if(favoriteList == null)
                    {
                        favoriteList = new ArrayList<>();
                        favorites.put(model.getSubtitle(), favoriteList);
                    }
                    favoriteList.add(model);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Exceptions are logged, and the map as filled so far is still returned.
            Log.e(TAG, "Exception in getAllFavorites " + e.getMessage());
        } finally {
            if(cursor != null)
            {
                cursor.close();
            }
            if(db != null)
            {
                db.close();
            }

        }
        return favorites;
    }


    /**
     * Remove the Favorite with the specified client id and path.
     */
    public int removeFavorite(TaskInfo item) {

        // Matches only clientId, converted from getItemCount to a string, and path. user_guid is
        // not checked, so matching rows of every user are deleted. Returns the number of rows
        // removed, which is 0 if none matched.
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            int rowsAffected = db.delete("favorites", "clientId =? and path =?", new String[] {String.valueOf(item.getItemCount()),item.getTitle()});
            db.close();

            return rowsAffected;
        }
    }

    /**
     * Remove all Favorites.
     */
    public void clearFavorites() {

        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // The where clause "1" is true for every row, so all favorites of every user are
            // deleted. The row count is discarded.
            db.delete("favorites", "1", null);
            db.close();
        }
    }
}
