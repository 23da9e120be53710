/*
 * Keeps download records in one SQLite table, "downloadlist", managed through SQLiteOpenHelper,
 * and converts between its rows and DownloadItem objects. Each DownloadItem property is written to
 * a fixed column whose name often differs from the property (getThumbnailUrl() goes to
 * client_name, getChecksum() to path_local), and the three readers mirror the two writers column
 * for column, so any change must be made in all five places. Rows are matched on five columns
 * (user_guid, client_id, path, live_browse_enabled, version), and saveDownload tries an update on
 * that key before it inserts. Every method holds EdgeDatabaseHelper.dbLock while it opens, uses
 * and closes the database, so no method of this class closes the connection while another is using
 * it.
 */
package com.telnerex.mobile.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnerex.mobile.base.model.DownloadItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Database helper class that maintains all db operations on "downloadlist" table
 */

public class DownloadDatabase extends SQLiteOpenHelper {
    /** Used for debugging and logging **/
    private static final String TAG = DownloadDatabase.class.getSimpleName();

    /**
     * Constructor that creates and configures the database params
     */
    public DownloadDatabase(Context context) {
        // The file name and schema version 21 go to SQLiteOpenHelper, which opens the file lazily
        // on the first getReadableDatabase() or getWritableDatabase() call and calls onCreate when
        // the file does not exist yet.
        super(context, "cvedgedatabase", null, 21);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no primary key or unique constraint. Uniqueness on the five-column key
        // rests only on saveDownload's update-before-insert. Boolean properties are stored in
        // INTEGER columns as 1 or 0.
        String downloadListTableSql =
                "CREATE TABLE downloadlist(user_id INTEGER,user_guid TEXT,client_id INTEGER,client_name TEXT,"
                        + "path TEXT,path_local TEXT,display_name TEXT,version INTEGER,file_size INTEGER,"
                        + "modification_time INTEGER,backup_time INTEGER,afile_id INTEGER,agroup_id INTEGER, "
                        + "machine_password_needed INTEGER, afile_offset INTEGER, guid TEXT, download_progress INTEGER,"
                        + "download_offset INTEGER, download_time INTEGER, commcell_id INTEGER, subclient_id INTEGER, "
                        + "client_backup_time INTEGER, live_browse_enabled INTEGER,is_edge_drive INTEGER,"
                        + "share_id INTEGER,is_password_set INTEGER,background_attempts INTEGER,"
                        + "edge_drive_path TEXT,commcell_number INTEGER)";
        db.execSQL(downloadListTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Save download in db table
     *
     * @param item item
     */
    public void saveDownload(DownloadItem item) {
        // The lock is held across both the update attempt and the insert, so two saves of the same
        // item through this method cannot both miss the update and both insert. updateDownload
        // takes the same lock again, which Java monitors allow for the thread that already holds
        // it.
        synchronized (EdgeDatabaseHelper.dbLock) {
            // A row already stored under the item's key is updated, so saving twice keeps one row.
            if (updateDownload(item) > 0) {
                return;
            }
            // updateDownload has already closed its handle, so this call reopens the database for
            // the insert.
            final SQLiteDatabase db = this.getWritableDatabase();
            final ContentValues values = new ContentValues();
            // These puts must match updateDownload and the readers exactly. For example,
            // getPageCount() goes into user_id, and the readers pass user_id back to
            // setPageCount().
            values.put("user_id", item.getPageCount());
            values.put("user_guid", item.getUri());
            values.put("client_id", item.getCategory());
            values.put("client_name", item.getThumbnailUrl());
            values.put("path", item.getRemotePath());
            values.put("path_local", item.getChecksum());
            values.put("display_name", item.getLocalPath());
            values.put("version", item.getRetryCount());
            values.put("file_size", item.getTotalBytes());
            values.put("modification_time", item.getEndTime());
            values.put("backup_time", item.getLastModified());
            values.put("afile_id", item.getSlot());
            values.put("agroup_id", item.getPriority());
            values.put("afile_offset", item.getOffset());
            values.put("guid", item.getDestination());
            // The status is stored as its numeric code, and the readers turn it back into a status
            // with DownloadStatus.fromCode.
            values.put("download_progress", item.getStatus().getCode());
            values.put("download_offset", item.getSequence());
            // download_time always holds the time of this write, not a value taken from the item.
            // getAllDownloads sorts on it, and the readers load it into setStartTime().
            values.put("download_time", System.currentTimeMillis());
            values.put("commcell_id", item.getLane());
            values.put("subclient_id", item.getBatchSize());
            values.put("client_backup_time", item.getExpectedBytes());
            // isPaused() is stored here as 1 or 0, and this column is also part of the row key
            // that updateDownload and deleteDownload match.
            values.put("live_browse_enabled", item.isPaused() ? 1 : 0);
            values.put("is_edge_drive", item.isAborted() ? 1 : 0);
            values.put("edge_drive_path",item.getSourceUrl());
            values.put("commcell_number",item.getGroupId());
            values.put("share_id",item.getAttempts());
            values.put("is_password_set",item.isVisible() ? 1:0);
            values.put("background_attempts",item.getProgress());
            values.put("machine_password_needed",item.isBackground() ? 1:0);
            db.insert("downloadlist", null, values);
            db.close();
        }
    }

    /**
     * Get all download items of a user, grouped by client name, newest first.
     *
     * @param userGuid   user guid
     * @return response  downloads of the user keyed by client name
     */
    public Map<String, List<DownloadItem>> getAllDownloads(final String userGuid) {
        // The TreeMap orders the groups by client_name in ascending string order. Inside each
        // group, items keep the query's newest-first order.
        final Map<String, List<DownloadItem>> response = new TreeMap<>();
        // A null guid skips the database entirely, and the caller gets an empty map.
        if (userGuid != null) {
            SQLiteDatabase db = null;
            Cursor cur = null;
            synchronized (EdgeDatabaseHelper.dbLock) {
                try {
                    db = this.getReadableDatabase();
                    final String selection = "user_guid=? ";
                    final String[] selectionArgs = { userGuid };
                    // Example: rows (client_name "b", time 300), ("a", 200), ("b", 100) are
                    // visited in time order 300, 200, 100 and give {"a": [200], "b": [300, 100]}.
                    cur = db.query("downloadlist", null,
                            selection, selectionArgs, null, null, "download_time DESC", null);
                    // The do-while reads a row before it advances, so the cursor must first be
                    // placed on row one. An empty result skips the loop and leaves the map empty.
                    if (cur.getCount() > 0 && cur.moveToFirst()) {
                        do {
                            final DownloadItem downloadItem = new DownloadItem();
                            // The column-to-setter mapping mirrors saveDownload, for example
                            // user_id back to setPageCount() and client_name back to
                            // setThumbnailUrl().
                            downloadItem.setPageCount(cur.getInt(cur.getColumnIndex("user_id")));
                            downloadItem.setUri(cur.getString(cur.getColumnIndex("user_guid")));
                            downloadItem.setCategory(cur.getInt(cur.getColumnIndex("client_id")));
                            downloadItem.setThumbnailUrl(cur.getString(cur.getColumnIndex("client_name")));
                            downloadItem.setRemotePath(cur.getString(cur.getColumnIndex("path")));
                            downloadItem.setChecksum(cur.getString(cur.getColumnIndex("path_local")));
                            downloadItem.setLocalPath(cur.getString(cur.getColumnIndex("display_name")));
                            downloadItem.setRetryCount(cur.getInt(cur.getColumnIndex("version")));
                            downloadItem.setTotalBytes(cur.getLong(cur.getColumnIndex("file_size")));
                            downloadItem.setEndTime(cur.getLong(cur.getColumnIndex("modification_time")));
                            downloadItem.setLastModified(cur.getLong(cur.getColumnIndex("backup_time")));
                            downloadItem.setSlot(cur.getInt(cur.getColumnIndex("afile_id")));
                            downloadItem.setPriority(cur.getInt(cur.getColumnIndex("agroup_id")));
                            downloadItem.setOffset(cur.getLong(cur.getColumnIndex("afile_offset")));
                            downloadItem.setDestination(cur.getString(cur.getColumnIndex("guid")));
                            downloadItem.setStatus(DownloadItem.DownloadStatus.fromCode(cur.getInt(cur.getColumnIndex("download_progress"))));
                            downloadItem.setSequence(cur.getInt(cur.getColumnIndex("download_offset")));
                            // The write time that saveDownload or updateDownload stamped comes
                            // back as the item's start time.
                            downloadItem.setStartTime(cur.getLong(cur.getColumnIndex("download_time")));
                            downloadItem.setLane(cur.getInt(cur.getColumnIndex("commcell_id")));
                            downloadItem.setBatchSize(cur.getInt(cur.getColumnIndex("subclient_id")));
                            downloadItem.setExpectedBytes(cur.getLong(cur.getColumnIndex("client_backup_time")));

                            // Any non-zero value reads as true here, and the same holds for
                            // is_edge_drive and is_password_set.
                            if (cur.getInt(cur.getColumnIndex("live_browse_enabled")) == 0) {
                                downloadItem.setPaused(false);
                            } else {
                                downloadItem.setPaused(true);
                            }

                            if (cur.getInt(cur.getColumnIndex("is_edge_drive")) == 0) {
                                downloadItem.setAborted(false);
                            } else {
                                downloadItem.setAborted(true);
                            }
                            downloadItem.setSourceUrl(cur.getString(cur.getColumnIndex("edge_drive_path")));
                            downloadItem.setGroupId(cur.getInt(cur.getColumnIndex("commcell_number")));
                            downloadItem.setAttempts(cur.getInt(cur.getColumnIndex("share_id")));
                            downloadItem.setProgress(cur.getInt(cur.getColumnIndex("background_attempts")));

                            if (cur.getInt(cur.getColumnIndex("is_password_set")) == 0) {
                                downloadItem.setVisible(false);
                            } else {
                                downloadItem.setVisible(true);
                            }
                            // Only exactly 1 counts as true here, unlike the other flags. A stored
                            // 2 would read as true for live_browse_enabled but false for this
                            // column.
                            final boolean isMachinePassword = ( cur.getInt(cur.getColumnIndex("machine_password_needed")) == 1 );
                            downloadItem.setBackground(isMachinePassword);

                            // The group key is the client_name column, read back through
                            // getThumbnailUrl(). A null client_name, which TreeMap cannot hold,
                            // groups under "".
                            final String group = downloadItem.getThumbnailUrl() == null ? "" : downloadItem.getThumbnailUrl();
                            // A group's list is created when its first row arrives and is then
                            // filled in cursor order.
                            List<DownloadItem> downloadItemList = response.get(group);
                            if (downloadItemList == null) {
                                downloadItemList = new ArrayList<>();
                                response.put(group, downloadItemList);
                            }
                            downloadItemList.add(downloadItem);
                        } while (cur.moveToNext());
                    }
                } catch (Exception e) {
                    // Any failure is logged and swallowed, and the caller gets whatever groups
                    // were built before it, which may be an empty map.
                    Log.e(TAG, "Exception in getAllDownloads - " + e.getMessage());
                } finally {
                    // The cursor is closed before the database, and both closes run whether or not
                    // the query succeeded.
                    if (cur != null) {
                        cur.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
        return response;
    }

    /**
     * Get metadata based on user guid, live browse enabled
     *
     * @param userGuid          user guid
     * @param clientId          client id
     * @param localPath         path of the file
     * @param isLiveBrowseState true or false
     * @param version           version of the file
     * @return metadata
     */
    public DownloadItem getDownloadModel(final String userGuid, final int clientId, final String localPath, final boolean isLiveBrowseState, final int version) {
        // null is returned both when no row matches and when the query fails.
        DownloadItem downloadItem = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        // The flag is encoded as 1 or 0, the way saveDownload and updateDownload store isPaused().
        final int isLiveBrowseEnabled = isLiveBrowseState ? 1 : 0;
        synchronized (EdgeDatabaseHelper.dbLock) {
            try {
                db = this.getReadableDatabase();
                // The same five-column key that updateDownload and deleteDownload match. Callers
                // supply the values that were stored from getUri(), getCategory(),
                // getRemotePath(), isPaused() and getRetryCount().
                final String selection =
                        "user_guid=? and client_id =? and path =? and live_browse_enabled =? and version =?" ;

                // Numbers are bound as strings. SQLite applies the INTEGER affinity of these
                // columns to the comparison, so a text "1" matches a stored 1.
                final String[] selectionArgs =
                        { userGuid , Integer.toString(clientId), localPath, Integer.toString(isLiveBrowseEnabled), Integer.toString(version)};
                cur = db.query("downloadlist", null,
                        selection, selectionArgs, null, null, null, null);

                // Only the first matching row is read. With no unique constraint, any duplicate
                // rows are ignored.
                if (cur.getCount() > 0 ) {
                    cur.moveToFirst();
                    downloadItem = new DownloadItem();
                    downloadItem.setPageCount(cur.getInt(cur.getColumnIndex("user_id")));
                    downloadItem.setUri(cur.getString(cur.getColumnIndex("user_guid")));
                    downloadItem.setCategory(cur.getInt(cur.getColumnIndex("client_id")));
                    downloadItem.setThumbnailUrl(cur.getString(cur.getColumnIndex("client_name")));
                    downloadItem.setRemotePath(cur.getString(cur.getColumnIndex("path")));
                    downloadItem.setChecksum(cur.getString(cur.getColumnIndex("path_local")));
                    downloadItem.setLocalPath(cur.getString(cur.getColumnIndex("display_name")));
                    downloadItem.setRetryCount(cur.getInt(cur.getColumnIndex("version")));
                    downloadItem.setTotalBytes(cur.getLong(cur.getColumnIndex("file_size")));
                    downloadItem.setEndTime(cur.getLong(cur.getColumnIndex("modification_time")));
                    downloadItem.setLastModified(cur.getLong(cur.getColumnIndex("backup_time")));
                    downloadItem.setSlot(cur.getInt(cur.getColumnIndex("afile_id")));
                    downloadItem.setPriority(cur.getInt(cur.getColumnIndex("agroup_id")));
                    downloadItem.setOffset(cur.getLong(cur.getColumnIndex("afile_offset")));
                    downloadItem.setDestination(cur.getString(cur.getColumnIndex("guid")));
                    downloadItem.setStatus(DownloadItem.DownloadStatus.fromCode(cur.getInt(cur.getColumnIndex("download_progress"))));
                    downloadItem.setSequence(cur.getInt(cur.getColumnIndex("download_offset")));
                    downloadItem.setStartTime(cur.getLong(cur.getColumnIndex("download_time")));
                    downloadItem.setLane(cur.getInt(cur.getColumnIndex("commcell_id")));
                    downloadItem.setBatchSize(cur.getInt(cur.getColumnIndex("subclient_id")));
                    downloadItem.setExpectedBytes(cur.getLong(cur.getColumnIndex("client_backup_time")));
                    // These flags read non-zero as true, while machine_password_needed below needs
                    // exactly 1.
                    if (cur.getInt(cur.getColumnIndex("live_browse_enabled")) == 0) {
                        downloadItem.setPaused(false);
                    } else {
                        downloadItem.setPaused(true);
                    }
                    if (cur.getInt(cur.getColumnIndex("is_edge_drive")) == 0) {
                        downloadItem.setAborted(false);
                    } else {
                        downloadItem.setAborted(true);
                    }
                    downloadItem.setSourceUrl(cur.getString(cur.getColumnIndex("edge_drive_path")));
                    downloadItem.setGroupId(cur.getInt(cur.getColumnIndex("commcell_number")));
                    downloadItem.setAttempts(cur.getInt(cur.getColumnIndex("share_id")));
                    downloadItem.setProgress(cur.getInt(cur.getColumnIndex("background_attempts")));
                    final boolean isMachinePassword = ( cur.getInt(cur.getColumnIndex("machine_password_needed")) == 1 );
                    downloadItem.setBackground(isMachinePassword);
                    if (cur.getInt(cur.getColumnIndex("is_password_set")) == 0) {
                        downloadItem.setVisible(false);
                    } else {
                        downloadItem.setVisible(true);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in getDownloadModel - " + e.getMessage());
            } finally {
                if (cur != null) {
                    cur.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }

        return downloadItem;
    }

    /**
     * Finds a row by user_guid and path_local. saveDownload fills path_local from getChecksum(),
     * not from getLocalPath(), so localPath must equal that stored value. It returns the first
     * match, or null when nothing matches or the query fails.
     */
    public DownloadItem getDownloadModelFromLocalPath (final String userGuid, final String localPath) {
        DownloadItem downloadItem = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        synchronized (EdgeDatabaseHelper.dbLock) {
            try{
                db=this.getReadableDatabase();
                final String selection =
                        "user_guid=? and path_local =?" ;


                final String[] selectionArgs =
                        { userGuid , localPath};
                cur = db.query("downloadlist", null,
                        selection, selectionArgs, null, null, null, null);

                // With several matches, only the first row the query returns is used, and no
                // ordering is applied.
                if (cur.getCount() > 0 ) {
                    cur.moveToFirst();
                    downloadItem = new DownloadItem();
                    downloadItem.setPageCount(cur.getInt(cur.getColumnIndex("user_id")));
                    downloadItem.setUri(cur.getString(cur.getColumnIndex("user_guid")));
                    downloadItem.setCategory(cur.getInt(cur.getColumnIndex("client_id")));
                    downloadItem.setThumbnailUrl(cur.getString(cur.getColumnIndex("client_name")));
                    downloadItem.setRemotePath(cur.getString(cur.getColumnIndex("path")));
                    downloadItem.setChecksum(cur.getString(cur.getColumnIndex("path_local")));
                    downloadItem.setLocalPath(cur.getString(cur.getColumnIndex("display_name")));
                    downloadItem.setRetryCount(cur.getInt(cur.getColumnIndex("version")));
                    downloadItem.setTotalBytes(cur.getLong(cur.getColumnIndex("file_size")));
                    downloadItem.setEndTime(cur.getLong(cur.getColumnIndex("modification_time")));
                    downloadItem.setLastModified(cur.getLong(cur.getColumnIndex("backup_time")));
                    downloadItem.setSlot(cur.getInt(cur.getColumnIndex("afile_id")));
                    downloadItem.setPriority(cur.getInt(cur.getColumnIndex("agroup_id")));
                    downloadItem.setOffset(cur.getLong(cur.getColumnIndex("afile_offset")));
                    downloadItem.setDestination(cur.getString(cur.getColumnIndex("guid")));
                    downloadItem.setStatus(DownloadItem.DownloadStatus.fromCode(cur.getInt(cur.getColumnIndex("download_progress"))));
                    downloadItem.setSequence(cur.getInt(cur.getColumnIndex("download_offset")));
                    downloadItem.setStartTime(cur.getLong(cur.getColumnIndex("download_time")));
                    downloadItem.setLane(cur.getInt(cur.getColumnIndex("commcell_id")));
                    downloadItem.setBatchSize(cur.getInt(cur.getColumnIndex("subclient_id")));
                    downloadItem.setExpectedBytes(cur.getLong(cur.getColumnIndex("client_backup_time")));
                    if (cur.getInt(cur.getColumnIndex("live_browse_enabled")) == 0) {
                        downloadItem.setPaused(false);
                    } else {
                        downloadItem.setPaused(true);
                    }
                    if (cur.getInt(cur.getColumnIndex("is_edge_drive")) == 0) {
                        downloadItem.setAborted(false);
                    } else {
                        downloadItem.setAborted(true);
                    }
                    downloadItem.setSourceUrl(cur.getString(cur.getColumnIndex("edge_drive_path")));
                    downloadItem.setGroupId(cur.getInt(cur.getColumnIndex("commcell_number")));
                    downloadItem.setAttempts(cur.getInt(cur.getColumnIndex("share_id")));
                    downloadItem.setProgress(cur.getInt(cur.getColumnIndex("background_attempts")));
                    // As in the other readers, only exactly 1 makes this flag true.
                    final boolean isMachinePassword = ( cur.getInt(cur.getColumnIndex("machine_password_needed")) == 1 );
                    downloadItem.setBackground(isMachinePassword);
                    if (cur.getInt(cur.getColumnIndex("is_password_set")) == 0) {
                        downloadItem.setVisible(false);
                    } else {
                        downloadItem.setVisible(true);
                    }
                }
            } catch (Exception e){
                Log.e(TAG, "Exception in getDownloadModelFromLocalPath - " + e.getMessage());
            } finally {
                if (cur != null) {
                    cur.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }

        return downloadItem;
    }
    /**
     * Update an existing download item
     */
    public int updateDownload(DownloadItem item) {
        // Returns the number of rows that matched the item's current key values and were
        // rewritten. saveDownload treats 0 as "not stored yet" and inserts.
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            final int numRowUpdated;
            // Holding the item's monitor while reading its getters keeps the values and the key
            // consistent with other code that synchronizes on the same item.
            synchronized (item) {
                ContentValues values = new ContentValues();
                values.put("user_id", item.getPageCount());
                values.put("user_guid", item.getUri());
                values.put("client_id", item.getCategory());
                values.put("client_name", item.getThumbnailUrl());
                values.put("path", item.getRemotePath());
                values.put("path_local", item.getChecksum());
                values.put("display_name", item.getLocalPath());
                values.put("version", item.getRetryCount());
                values.put("file_size", item.getTotalBytes());
                values.put("modification_time", item.getEndTime());
                values.put("backup_time", item.getLastModified());
                values.put("afile_id", item.getSlot());
                values.put("agroup_id", item.getPriority());
                values.put("afile_offset", item.getOffset());
                values.put("guid", item.getDestination());
                values.put("download_progress", item.getStatus().getCode());
                values.put("download_offset", item.getSequence());
                // Every update refreshes download_time, so an updated item moves to the front of
                // its group in getAllDownloads.
                values.put("download_time", System.currentTimeMillis());
                values.put("commcell_id", item.getLane());
                values.put("subclient_id", item.getBatchSize());
                values.put("client_backup_time", item.getExpectedBytes());
                values.put("live_browse_enabled", item.isPaused() ? 1 : 0);
                values.put("commcell_number",item.getGroupId());
                values.put("is_edge_drive", item.isAborted() ? 1 : 0);
                values.put("edge_drive_path",item.getSourceUrl());
                values.put("share_id",item.getAttempts());
                values.put("is_password_set",item.isVisible() ? 1:0);
                values.put("machine_password_needed",item.isBackground() ? 1:0);
                // The value logged as the failed count is getProgress(), the same value written to
                // background_attempts on the next line.
                Log.d(TAG, "Setting failed count to - " + item.getProgress());
                values.put("background_attempts", item.getProgress());

                // The WHERE clause is built from the same getters the SET clause writes, so the
                // key columns never change here. If any of getUri(), getCategory(),
                // getRemotePath(), isPaused() or getRetryCount() changed since the row was saved,
                // the update matches nothing and returns 0.
                final String selection =
                        "user_guid = ? and client_id= ? and path =? and live_browse_enabled = ? and version =?";
                final String[] selectionArgs =
                        {item.getUri(), String.valueOf(item.getCategory()), item.getRemotePath(), String.valueOf(item.isPaused() ? 1 : 0), Integer.toString(item.getRetryCount())};
                // Every row that matches the key is rewritten, so duplicate rows all receive the
                // same values.
                numRowUpdated = db.update("downloadlist", values, selection, selectionArgs);
            }
            // The database is closed after the item's monitor is released but while dbLock is
            // still held, so no other method of this class can be using it.
            db.close();
            return numRowUpdated;
        }
    }

    /**
     * Permanently delete a download item
     */
    public void deleteDownload(DownloadItem item) {
        // Same lock order as updateDownload, the database lock first, so the two cannot deadlock.
        synchronized (EdgeDatabaseHelper.dbLock) {
            final String uniqueId =
                    String.valueOf(item.getCategory()) + item.getRemotePath() + item.isPaused();
            synchronized (item) {
                final SQLiteDatabase db = this.getWritableDatabase();
                // The five-column key is read from the item's current values, so the row is
                // removed only if those values still equal what was stored. Every matching row is
                // deleted.
                final String whereClause =
                        "user_guid = ? and client_id= ? and path =? and live_browse_enabled = ?and version =?";
                final String[] args =
                        { item.getUri(), String.valueOf(item.getCategory()), item.getRemotePath(), String.valueOf(item.isPaused() ? 1 : 0), Integer.toString(item.getRetryCount())};
                db.delete("downloadlist", whereClause, args);
                db.close();
            }
        }
    }

    /**
     * Permanently clear all the download list items
     */
    public void clearAll() {
        synchronized (EdgeDatabaseHelper.dbLock) {
            final SQLiteDatabase db = this.getWritableDatabase();
            // A where clause of "1" is true for every row, so the whole table is emptied while the
            // table itself stays in place.
            db.delete("downloadlist", "1", null);
            db.close();
        }
    }
}
