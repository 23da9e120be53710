/*
 * Stores and reads backup client records in a local SQLite table named clientlist, mapping each
 * row to and from a BackupItem2 whose getters and setters supply the column values. Writes run
 * under the shared EdgeDatabaseHelper.dbLock monitor, get the writable database and close it
 * before returning. Reads open the readable database, copy the first or every matching row, and
 * close the cursor in a finally block; most of them close the database there too. Rows are keyed
 * by user_id and cs_name, and client_id, subclient_id or the is_client_edge_drive flag narrows
 * some lookups. The capabilities column is a bit field that the two capability checks read through
 * FlagSet.
 */
package com.telnerex.mobile.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.CountedLabel;
import com.telnerex.mobile.base.util.FlagSet;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the database through SQLiteOpenHelper and holds all clientlist queries; every method gets
 * its own database handle rather than keeping one across calls.
 */
public class ClientDatabase extends SQLiteOpenHelper {

    /**
     * Log tag for the android.util.Log calls, equal to the simple class name ClientDatabase.
     */
    private final static String TAG = ClientDatabase.class.getSimpleName();

    /**
     * SLF4J logger, used by isDriveAvailable while the other methods log through android.util.Log.
     */
    Logger logger = LoggerFactory.getLogger(ClientDatabase.class);

    public ClientDatabase(Context context) {
        // Passes the file name cvedgedatabase and schema version 21 to SQLiteOpenHelper with the
        // default cursor factory; the helper compares 21 with the version stored in the file to
        // decide whether onCreate or onUpgrade runs on first open.
        super(context, "cvedgedatabase", null, 21);

    }

    /**
     * Runs when the database file is first created; no statements are issued here, and the helper
     * records version 21 after it returns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Called when the stored version is lower than 21; it changes nothing, and the helper then
     * records the new version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts one row built from every BackupItem2 property, then closes the handle. Column names
     * do not follow the getter names, so readClient and updateClient must use the same pairs: for
     * example, cs_name comes from getMimeType and client_id from getItemState. Nothing here looks
     * for an existing row with the same keys; replaceClients deletes the matching rows before it
     * calls this method.
     */
    public void saveClient(BackupItem2 entity) {
        // Synchronizing on EdgeDatabaseHelper.dbLock serializes this insert and close with the
        // other methods that hold the same monitor.
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("user_id", entity.getItemType());
            values.put("client_id", entity.getItemState());
            values.put("client_name", entity.getName());
            values.put("host_name", entity.getPath());
            values.put("cs_id", entity.getOwnerId());
            values.put("cs_name", entity.getMimeType());
            values.put("subclient_id", entity.getVersion());
            values.put("subclient_name", entity.getHash());
            values.put("instance_id", entity.getRevision());
            values.put("instance_name", entity.getOwner());
            values.put("application_id", entity.getFlags());
            values.put("application_name", entity.getLabel());
            values.put("backupset_id", entity.getCount());
            values.put("backupset_name", entity.getDescription());
            values.put("type_id", entity.getLevel());
            values.put("last_IP", entity.getTimeLabel());
            values.put("last_latitude", entity.getModifiedText());
            values.put("last_longitude", entity.getCreatedText());
            values.put("next_backup_time", entity.getCreatedTime());
            values.put("last_geo_time", entity.getModifiedTime());
            values.put("last_online_time", entity.getMaxTime());
            values.put("last_offline_time", entity.getAccessTime());
            values.put("last_backup_time", entity.getUploadTime());
            values.put("last_succ_backup_time", entity.getDeleteTime());
            values.put("total_backup", entity.getTotalSize());
            // Booleans are stored as 1 or 0; the readers treat only 1 as true, so a stored 2 would
            // read back as false.
            values.put("is_decoupled", entity.isSelected() ? 1 : 0);
            values.put("backup_size", entity.getDownloadedSize());
            values.put("is_ci_enabled", entity.isArchived() ? 1 : 0);
            values.put("is_indexing_v2", entity.isHidden() ? 1 : 0);
            values.put("is_vm_arch", entity.isReadOnly() ? 1 : 0);
            values.put("geo_mode", entity.getMode());
            values.put("delimitor", entity.getExtra());
            values.put("is_owner", entity.isEnabled() ? 1 : 0);
            values.put("capabilities", entity.getRemaining());
            // getDetail() must not be null. Its count and label fill web_folder_id and
            // web_folder_name, and a null detail would throw before the insert, outside any catch.
            values.put("web_folder_id", entity.getDetail().getCount());
            values.put("web_folder_name", entity.getDetail().getLabel());
            values.put("cloud_id", entity.getRank());
            values.put("client_status", entity.getOrder());
            values.put("is_client_edge_drive", entity.isPinned() ? 1 : 0);

            // insert returns the new row id, or -1 on failure; the result is ignored, so the
            // caller is not told about a failed insert.
            db.insert("clientlist", null, values);
            // Closing here means the next call reopens the database through the helper.
            db.close();
        }
    }

    /**
     * Returns the first row whose user_id, cs_name and client_id match, or null when none match.
     * The clientName argument is matched against cs_name and subClientId against client_id.
     * Example: getClient(7, "x", 3) selects rows with user_id '7', cs_name 'x' and client_id '3';
     * if two such rows exist, only the first one SQLite returns is used.
     */
    public BackupItem2 getClient(int userId, String clientName, int subClientId) {
        BackupItem2 entity = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // The query and the column reads run outside dbLock; only the close in finally takes
            // the lock.
            db = getReadableDatabase();
            // Numeric arguments are converted with String.valueOf because selectionArgs binds only
            // strings.
            cursor = db.query(
                    "clientlist", null,
                    "user_id=? and cs_name=? and client_id =?",
                    new String[]{String.valueOf(userId), clientName,
                            String.valueOf(subClientId)}, null, null, null, null);
            // The getCount() check guards moveToFirst, so an empty result leaves entity null.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                entity = new BackupItem2();

                // This column-by-column copy repeats readClient's. A column change must be made
                // here, in getDriveClient, in readClient, and in saveClient and updateClient.
                entity.setItemType(cursor.getInt(cursor.getColumnIndex("user_id")));
                entity.setItemState(cursor.getInt(cursor.getColumnIndex("client_id")));
                entity.setName(cursor.getString(cursor.getColumnIndex("client_name")));
                entity.setPath(cursor.getString(cursor.getColumnIndex("host_name")));
                entity.setOwnerId(cursor.getInt(cursor.getColumnIndex("cs_id")));
                entity.setMimeType(cursor.getString(cursor.getColumnIndex("cs_name")));
                entity.setVersion(cursor.getInt(cursor.getColumnIndex("subclient_id")));
                entity.setHash(cursor.getString(cursor.getColumnIndex("subclient_name")));
                entity.setRevision(cursor.getInt(cursor.getColumnIndex("instance_id")));
                entity.setOwner(cursor.getString(cursor.getColumnIndex("instance_name")));
                entity.setFlags(cursor.getInt(cursor.getColumnIndex("application_id")));
                entity.setLabel(cursor.getString(cursor.getColumnIndex("application_name")));
                entity.setCount(cursor.getInt(cursor.getColumnIndex("backupset_id")));
                entity.setDescription(cursor.getString(cursor.getColumnIndex("backupset_name")));
                entity.setLevel(cursor.getInt(cursor.getColumnIndex("type_id")));
                entity.setTimeLabel(cursor.getString(cursor.getColumnIndex("last_IP")));
                entity.setModifiedText(cursor.getString(cursor.getColumnIndex("last_latitude")));
                entity.setCreatedText(cursor.getString(cursor.getColumnIndex("last_longitude")));
                // Times and sizes use getLong so that values beyond the int range survive; ids,
                // modes and statuses use getInt.
                entity.setCreatedTime(cursor.getLong(cursor.getColumnIndex("next_backup_time")));
                entity.setModifiedTime(cursor.getLong(cursor.getColumnIndex("last_geo_time")));
                entity.setMaxTime(cursor.getLong(cursor.getColumnIndex("last_online_time")));
                entity.setAccessTime(cursor.getLong(cursor.getColumnIndex("last_offline_time")));
                entity.setUploadTime(cursor.getLong(cursor.getColumnIndex("last_backup_time")));
                entity.setDeleteTime(cursor.getLong(cursor.getColumnIndex("last_succ_backup_time")));
                entity.setTotalSize(cursor.getLong(cursor.getColumnIndex("total_backup")));
                entity.setSelected(cursor.getInt(cursor.getColumnIndex("is_decoupled")) == 1);
                entity.setDownloadedSize(cursor.getLong(cursor.getColumnIndex("backup_size")));
                entity.setArchived(cursor.getInt(cursor.getColumnIndex("is_ci_enabled")) == 1);
                entity.setHidden(cursor.getInt(cursor.getColumnIndex("is_indexing_v2")) == 1);
                entity.setReadOnly(cursor.getInt(cursor.getColumnIndex("is_vm_arch")) == 1);
                entity.setMode(cursor.getInt(cursor.getColumnIndex("geo_mode")));
                entity.setExtra(cursor.getString(cursor.getColumnIndex("delimitor")));
                entity.setEnabled(cursor.getInt(cursor.getColumnIndex("is_owner")) == 1);
                entity.setRemaining(cursor.getLong(cursor.getColumnIndex("capabilities")));

                // web_folder_id and web_folder_name are rebuilt into a new CountedLabel, the
                // reverse of how saveClient flattened getDetail().
                CountedLabel model = new CountedLabel();

                model.setCount(cursor.getInt(cursor.getColumnIndex("web_folder_id")));
                model.setLabel(cursor.getString(cursor.getColumnIndex("web_folder_name")));

                entity.setDetail(model);

                entity.setRank(cursor.getInt(cursor.getColumnIndex("cloud_id")));
                entity.setOrder(cursor.getInt(cursor.getColumnIndex("client_status")));
                entity.setPinned(cursor.getInt(cursor.getColumnIndex("is_client_edge_drive")) == 1);
            }
        } catch (Exception e) {
            // Any exception from the query or the column reads is logged and swallowed, and the
            // method returns whatever entity holds at that point.
            Log.e(TAG, "Exception in getClientModel - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                // The close takes dbLock so it cannot interleave with a locked writer using the
                // same helper database.
                synchronized (EdgeDatabaseHelper.dbLock) {
                    db.close();
                }
            }
        }
        return entity;
    }

    /**
     * Returns the first row for this user and cs_name whose is_client_edge_drive is 1, or null.
     * Unlike getClient, the query, the copy and the close all run inside dbLock. The return inside
     * the synchronized block releases the lock only after finally has run.
     */
    public BackupItem2 getDriveClient(int userId, String csName) {
        BackupItem2 entity = null;
        synchronized (EdgeDatabaseHelper.dbLock) {

            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();
                // The flag is bound as the string '1', which matches how saveClient stores a true
                // isPinned().
                cursor = db.query("clientlist",
                        null,
                        "user_id=? and cs_name=? and is_client_edge_drive =?",
                        new String[]{String.valueOf(userId), csName, String.valueOf(1)},
                        null,
                        null,
                        null,
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    entity = new BackupItem2();

                    entity.setItemType(cursor.getInt(cursor.getColumnIndex("user_id")));
                    entity.setItemState(cursor.getInt(cursor.getColumnIndex("client_id")));
                    entity.setName(cursor.getString(cursor.getColumnIndex("client_name")));
                    entity.setPath(cursor.getString(cursor.getColumnIndex("host_name")));
                    entity.setOwnerId(cursor.getInt(cursor.getColumnIndex("cs_id")));
                    entity.setMimeType(cursor.getString(cursor.getColumnIndex("cs_name")));
                    entity.setVersion(cursor.getInt(cursor.getColumnIndex("subclient_id")));
                    entity.setHash(cursor.getString(cursor.getColumnIndex("subclient_name")));
                    entity.setRevision(cursor.getInt(cursor.getColumnIndex("instance_id")));
                    entity.setOwner(cursor.getString(cursor.getColumnIndex("instance_name")));
                    entity.setFlags(cursor.getInt(cursor.getColumnIndex("application_id")));
                    entity.setLabel(cursor.getString(cursor.getColumnIndex("application_name")));
                    entity.setCount(cursor.getInt(cursor.getColumnIndex("backupset_id")));
                    entity.setDescription(cursor.getString(cursor.getColumnIndex("backupset_name")));
                    entity.setLevel(cursor.getInt(cursor.getColumnIndex("type_id")));
                    entity.setTimeLabel(cursor.getString(cursor.getColumnIndex("last_IP")));
                    entity.setModifiedText(cursor.getString(cursor.getColumnIndex("last_latitude")));
                    entity.setCreatedText(cursor.getString(cursor.getColumnIndex("last_longitude")));
                    entity.setCreatedTime(cursor.getLong(cursor.getColumnIndex("next_backup_time")));
                    entity.setModifiedTime(cursor.getLong(cursor.getColumnIndex("last_geo_time")));
                    entity.setMaxTime(cursor.getLong(cursor.getColumnIndex("last_online_time")));
                    entity.setAccessTime(cursor.getLong(cursor.getColumnIndex("last_offline_time")));
                    entity.setUploadTime(cursor.getLong(cursor.getColumnIndex("last_backup_time")));
                    entity.setDeleteTime(cursor.getLong(cursor.getColumnIndex("last_succ_backup_time")));
                    entity.setTotalSize(cursor.getLong(cursor.getColumnIndex("total_backup")));
                    entity.setSelected(cursor.getInt(cursor.getColumnIndex("is_decoupled")) == 1);
                    entity.setDownloadedSize(cursor.getLong(cursor.getColumnIndex("backup_size")));
                    entity.setArchived(cursor.getInt(cursor.getColumnIndex("is_ci_enabled")) == 1);
                    entity.setHidden(cursor.getInt(cursor.getColumnIndex("is_indexing_v2")) == 1);
                    entity.setReadOnly(cursor.getInt(cursor.getColumnIndex("is_vm_arch")) == 1);
                    entity.setMode(cursor.getInt(cursor.getColumnIndex("geo_mode")));
                    entity.setExtra(cursor.getString(cursor.getColumnIndex("delimitor")));
                    entity.setEnabled(cursor.getInt(cursor.getColumnIndex("is_owner")) == 1);
                    entity.setRemaining(cursor.getLong(cursor.getColumnIndex("capabilities")));

                    CountedLabel model = new CountedLabel();

                    model.setCount(cursor.getInt(cursor.getColumnIndex("web_folder_id")));
                    model.setLabel(cursor.getString(cursor.getColumnIndex("web_folder_name")));

                    entity.setDetail(model);

                    entity.setRank(cursor.getInt(cursor.getColumnIndex("cloud_id")));
                    entity.setOrder(cursor.getInt(cursor.getColumnIndex("client_status")));
                    entity.setPinned(cursor.getInt(cursor.getColumnIndex("is_client_edge_drive")) == 1);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in getDriveClientModel - " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            // entity is null unless a matching row was found and copied.
            return entity;
        }
    }

    /**
     * Uses the same filter as getDriveClient but only reports whether a matching row exists,
     * without copying columns or taking dbLock. It returns false both when nothing matches and
     * when the query fails.
     */
    public boolean isDriveAvailable(int userId, String csName) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query("clientlist",
                    null,
                    "user_id=? and cs_name=? and is_client_edge_drive =?",
                    new String[]{String.valueOf(userId), csName, String.valueOf(1)},
                    null,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                // finally still closes the cursor on this early return.
                return true;
            }
        } catch (Exception e) {
            // Logs through SLF4J with TAG put in front of the message.
            logger.error(TAG + " - Exception in isDriveAvailable - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns every row for the user and cs_name, each built by readClient, in the order SQLite
     * returns them. The list is empty, not null, when nothing matches or an exception is caught.
     */
    public List<BackupItem2> getClients(int userId, String csName) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<BackupItem2> modelList = new ArrayList<>();
        try {
            db = getReadableDatabase();
            cursor = db.query("clientlist", null,
                    "user_id=? and cs_name=?",
                    new String[]{String.valueOf(userId), csName},
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                // moveToFirst puts the cursor on row 0. readClient reads only the current row, so
                // each row is copied once, and moveToNext returns false after the last row.
                if (cursor.moveToFirst()) {
                    do {
                        modelList.add(readClient(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in getClientModel - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return modelList;
    }

    /**
     * Copies the cursor's current row into a new BackupItem2 without moving the cursor, so the
     * caller must position it first. A column missing from the projection makes getColumnIndex
     * return -1, so the cursor must come from a query that selects all columns, as getClients does
     * with a null projection.
     */
    public BackupItem2 readClient(Cursor cursor) {
        BackupItem2 entity = new BackupItem2();
        entity.setItemType(cursor.getInt(cursor.getColumnIndex("user_id")));
        entity.setItemState(cursor.getInt(cursor.getColumnIndex("client_id")));
        entity.setName(cursor.getString(cursor.getColumnIndex("client_name")));
        entity.setPath(cursor.getString(cursor.getColumnIndex("host_name")));
        entity.setOwnerId(cursor.getInt(cursor.getColumnIndex("cs_id")));
        entity.setMimeType(cursor.getString(cursor.getColumnIndex("cs_name")));
        entity.setVersion(cursor.getInt(cursor.getColumnIndex("subclient_id")));
        entity.setHash(cursor.getString(cursor.getColumnIndex("subclient_name")));
        entity.setRevision(cursor.getInt(cursor.getColumnIndex("instance_id")));
        entity.setOwner(cursor.getString(cursor.getColumnIndex("instance_name")));
        entity.setFlags(cursor.getInt(cursor.getColumnIndex("application_id")));
        entity.setLabel(cursor.getString(cursor.getColumnIndex("application_name")));
        entity.setCount(cursor.getInt(cursor.getColumnIndex("backupset_id")));
        entity.setDescription(cursor.getString(cursor.getColumnIndex("backupset_name")));
        entity.setLevel(cursor.getInt(cursor.getColumnIndex("type_id")));
        entity.setTimeLabel(cursor.getString(cursor.getColumnIndex("last_IP")));
        entity.setModifiedText(cursor.getString(cursor.getColumnIndex("last_latitude")));
        entity.setCreatedText(cursor.getString(cursor.getColumnIndex("last_longitude")));
        entity.setCreatedTime(cursor.getLong(cursor.getColumnIndex("next_backup_time")));
        entity.setModifiedTime(cursor.getLong(cursor.getColumnIndex("last_geo_time")));
        entity.setMaxTime(cursor.getLong(cursor.getColumnIndex("last_online_time")));
        entity.setAccessTime(cursor.getLong(cursor.getColumnIndex("last_offline_time")));
        entity.setUploadTime(cursor.getLong(cursor.getColumnIndex("last_backup_time")));
        entity.setDeleteTime(cursor.getLong(cursor.getColumnIndex("last_succ_backup_time")));
        entity.setTotalSize(cursor.getLong(cursor.getColumnIndex("total_backup")));
        // Only a stored 1 becomes true; 0 or any other number gives false.
        entity.setSelected(cursor.getInt(cursor.getColumnIndex("is_decoupled")) == 1);
        entity.setDownloadedSize(cursor.getLong(cursor.getColumnIndex("backup_size")));
        entity.setArchived(cursor.getInt(cursor.getColumnIndex("is_ci_enabled")) == 1);
        entity.setHidden(cursor.getInt(cursor.getColumnIndex("is_indexing_v2")) == 1);
        entity.setReadOnly(cursor.getInt(cursor.getColumnIndex("is_vm_arch")) == 1);
        entity.setMode(cursor.getInt(cursor.getColumnIndex("geo_mode")));
        entity.setExtra(cursor.getString(cursor.getColumnIndex("delimitor")));
        entity.setEnabled(cursor.getInt(cursor.getColumnIndex("is_owner")) == 1);
        entity.setRemaining(cursor.getLong(cursor.getColumnIndex("capabilities")));

        // The detail CountedLabel is new for each row, so entities read from one cursor share no
        // detail objects.
        CountedLabel model = new CountedLabel();
        model.setCount(cursor.getInt(cursor.getColumnIndex("web_folder_id")));
        model.setLabel(cursor.getString(cursor.getColumnIndex("web_folder_name")));

        entity.setDetail(model);

        entity.setRank(cursor.getInt(cursor.getColumnIndex("cloud_id")));
        entity.setOrder(cursor.getInt(cursor.getColumnIndex("client_status")));
        entity.setPinned(cursor.getInt(cursor.getColumnIndex("is_client_edge_drive")) == 1);
        return entity;
    }

    /**
     * Overwrites every column of each row whose user_id and cs_name equal the model's
     * getItemType() and getMimeType(), and returns the number of rows changed, 0 when none match.
     * client_id is not in the filter, so three rows sharing user 7 and cs_name 'x' would all
     * receive this one model's values.
     */
    public int updateClient(BackupItem2 model) {
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("user_id", model.getItemType());
            values.put("client_id", model.getItemState());
            values.put("client_name", model.getName());
            values.put("host_name", model.getPath());
            values.put("cs_id", model.getOwnerId());
            values.put("cs_name", model.getMimeType());
            values.put("subclient_id", model.getVersion());
            values.put("subclient_name", model.getHash());
            values.put("instance_id", model.getRevision());
            values.put("instance_name", model.getOwner());
            values.put("application_id", model.getFlags());
            values.put("application_name", model.getLabel());
            values.put("backupset_id", model.getCount());
            values.put("backupset_name", model.getDescription());
            values.put("type_id", model.getLevel());
            values.put("last_IP", model.getTimeLabel());
            values.put("last_latitude", model.getModifiedText());
            values.put("last_longitude", model.getCreatedText());
            values.put("next_backup_time", model.getCreatedTime());
            values.put("last_geo_time", model.getModifiedTime());
            values.put("last_online_time", model.getMaxTime());
            values.put("last_offline_time", model.getAccessTime());
            values.put("last_backup_time", model.getUploadTime());
            values.put("last_succ_backup_time", model.getDeleteTime());
            values.put("total_backup", model.getTotalSize());
            values.put("is_decoupled", model.isSelected() ? 1 : 0);
            values.put("backup_size", model.getDownloadedSize());
            values.put("is_ci_enabled", model.isArchived() ? 1 : 0);
            values.put("is_indexing_v2", model.isHidden() ? 1 : 0);
            values.put("is_vm_arch", model.isReadOnly() ? 1 : 0);
            values.put("geo_mode", model.getMode());
            values.put("delimitor", model.getExtra());
            values.put("is_owner", model.isEnabled() ? 1 : 0);
            values.put("capabilities", model.getRemaining());
            // getDetail() must be non-null here, as in saveClient, or the method throws before any
            // update.
            values.put("web_folder_id", model.getDetail().getCount());
            values.put("web_folder_name", model.getDetail().getLabel());
            values.put("cloud_id", model.getRank());
            values.put("client_status", model.getOrder());
            values.put("is_client_edge_drive", model.isPinned() ? 1 : 0);

            String whereClause = "user_id = ? and cs_name= ?";
            String[] whereArgs = new String[]{String.valueOf(model.getItemType()), model.getMimeType()};

            // update returns the number of affected rows, which is passed back to the caller
            // unchanged.
            int result = db.update("clientlist", values, whereClause, whereArgs);
            db.close();
            return result;
        }
    }


    /**
     * Deletes every row in clientlist for all users while holding dbLock.
     */
    public void clearClients() {

        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = getWritableDatabase();
            // The where clause "1" matches all rows; SQLiteDatabase documents this form as the way
            // to delete everything and still get a row count, but the count is not used here.
            db.delete("clientlist", "1", null);
            db.close();
        }
    }


    /**
     * Deletes this user's rows for csName, then inserts each list item through saveClient, all
     * while holding dbLock, so other locked methods never see the table between the delete and the
     * inserts. Items are inserted as given; their getItemType and getMimeType are not checked
     * against userId and csName.
     */
    public void replaceClients(int userId, String csName, List<BackupItem2> clientList) {

        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("clientlist",
                    "user_id = ? and cs_name = ?",
                    new String[]{String.valueOf(userId), csName});
            // The handle is closed before the loop because each saveClient call opens and closes
            // its own. saveClient can enter dbLock again here because Java monitors are reentrant.
            db.close();
            // An empty list leaves the user's rows deleted and adds none.
            for (BackupItem2 model : clientList) {
                saveClient(model);
            }
        }
    }

    /**
     * Reads the capabilities value of the first row matching user_id, client_id and subclient_id
     * and returns FlagSet's isBit5Set result. It returns false when no row matches or an exception
     * is caught. Here clientId and subClientId are matched against their same-named columns.
     */
    public boolean isUploadCapable(int userId, int clientId, int subClientId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        boolean isUploadCapable = false;
        try {
            db = getReadableDatabase();
            // The projection holds only capabilities, so this cursor could not be passed to
            // readClient.
            cursor = db.query(
                    "clientlist", new String[]{"capabilities"},
                    "user_id=? and client_id=? and subclient_id=?",
                    new String[]{String.valueOf(userId), String.valueOf(clientId), String.valueOf(subClientId)}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long capabilities = cursor.getLong(cursor.getColumnIndex("capabilities"));
                // FlagSet wraps the raw long; which bit isBit5Set tests is decided inside FlagSet,
                // not here.
                FlagSet flagSet = new FlagSet(capabilities);
                isUploadCapable = flagSet.isBit5Set();
                cursor.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in isUploadCapable - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return isUploadCapable;
    }

    /**
     * Runs the same query as isUploadCapable but returns FlagSet's isBit6Set result, so the two
     * methods test different bits of the same stored capabilities value.
     */
    public boolean hasUploadCapability(int userId, int clientId, int subClientId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean isUploadCapable = false;
        try {
            db = getReadableDatabase();
            cursor = db.query(
                    "clientlist", new String[]{"capabilities"},
                    "user_id=? and client_id=? and subclient_id=?",
                    new String[]{String.valueOf(userId), String.valueOf(clientId), String.valueOf(subClientId)}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                // getLong keeps the full 64-bit capabilities value before it is wrapped in
                // FlagSet.
                long capabilities = cursor.getLong(cursor.getColumnIndex("capabilities"));
                FlagSet flagSet = new FlagSet(capabilities);
                isUploadCapable = flagSet.isBit6Set();
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in isUploadCapable - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return isUploadCapable;
    }

}
