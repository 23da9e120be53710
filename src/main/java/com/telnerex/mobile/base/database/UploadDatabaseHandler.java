/*
 * Stores UploadTask objects as rows of the uploadlist table in the cvedgedatabase SQLite file and
 * rebuilds them, with every query scoped by user_guid and server_url. Each data method opens the
 * helper's database, runs one insert, query, update or delete, and closes the connection before
 * returning. Writes, and the close in getAllUploads, are serialized on EdgeDatabaseHelper.dbLock.
 * A static uploadCache, shared by all instances, maps a key made of the client id and local file
 * name to a live UploadTask: insertUpload and updateUpload store into it, the two path lookups
 * read it first, and clearUploads empties it. Columns are paired with UploadTask accessors by a
 * fixed mapping that does not follow their names, so every writer and reader must keep the same
 * pairing.
 */
package com.telnerex.mobile.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnerex.mobile.base.model.AccountInfo;
import com.telnerex.mobile.base.model.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data manager class for upload and its childs.
 */
public class UploadDatabaseHandler extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper. When the file holds a lower version, the framework calls
     * onUpgrade during the first getWritableDatabase or getReadableDatabase call. On a brand-new
     * file it calls onCreate instead.
     */
    private static final int DATABASE_VERSION = 21;
    /**
     * Log tag for the error and debug lines below. updateUploadProgress writes the same text out
     * literally instead of using this constant.
     */
    private static final String TAG = "UploadDatabaseHandler";
    // Cache of upload models keyed by client id followed by local path
    private static HashMap<String, UploadTask> uploadCache = new HashMap<>();


    /**
     * The default constructor for upload database handler.
     * @param context The context to create database.
     */
    public UploadDatabaseHandler(Context context) {
        // Names the file cvedgedatabase and uses the default cursor factory. Nothing is opened
        // until a get...Database call, and each data method below obtains and closes its own
        // connection.
        super(context, "cvedgedatabase", null, DATABASE_VERSION);
    }

    /**
     * Called when a database is created for the first time.
     * @param db The created database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * The callback called when database is upgraded to a new version.
     * @param db The database itself.
     * @param oldVersion The older version of database.
     * @param newVersion The newer upgraded version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * This method is used to add the upload into the upload table in database.
     * @param upload The upload Entry to be added into database.
     */
    public void insertUpload(UploadTask upload) {
        // SQLiteOpenHelper hands out one shared SQLiteDatabase instance. Holding dbLock across
        // open, insert and close keeps code that takes the same lock from closing that instance
        // mid-insert.
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Each column is filled from the accessor paired with it here, for example user_id
            // from getRetries and md5_hash from getLocalPath. readUploadModel and the other
            // readers invert exactly this pairing, so a change must be made in insertUpload,
            // updateUpload and every reader together.
            ContentValues values = new ContentValues();
            values.put("user_id", upload.getRetries());
            values.put("user_guid", upload.getDestination());

            values.put("client_id", upload.getProgress());
            values.put("client_name", upload.getThumbnailUrl());

            values.put("download_path", upload.getMimeType());
            values.put("path_local", upload.getFileName());
            values.put("display_name", upload.getRemotePath());
            values.put("version", upload.getPriority());
            values.put("file_size", upload.getSize());
            values.put("modification_time", upload.getModifiedAt());
            values.put("commcell_id", upload.getOffset());
            values.put("subclient_id", upload.getPosition());
            values.put("upload_progress", upload.getStatus().getValue());
            values.put("upload_offset", upload.getErrorCode());
            values.put("upload_time", upload.getCreatedAt());
            values.put("upload_path", upload.getErrorMessage());
            values.put("md5_hash", upload.getLocalPath());
            // These four booleans go in through the ContentValues Boolean overload and are stored
            // as 1 or 0. The three flags further down are converted to 1 or 0 by hand. Readers
            // treat any non-zero value as true either way.
            values.put("is_folder", upload.isEncrypted());
            values.put("is_recursive", upload.isCompressed());
            values.put("moniker", upload.isResumable());
            values.put("from_downloads", upload.isReadOnly());
            // The auto flag stored here, together with the object's isShared value, decides which
            // WHERE shape updateUpload and deleteUpload later use to find this row again.
            values.put("is_auto_upload", upload.isShared() ? 1 : 0);
            values.put("file_type", upload.getMediaType().getValue());
            values.put("server_url", upload.getDescription());
            values.put("is_edge_drive", upload.isDeleted() ? 1 : 0);
            values.put("share_id", upload.getWidth());
            values.put("parent_guid", upload.getTag());
            values.put("number_of_failed_attempts", upload.getBitrate());
            values.put("is_file_deleted", upload.isStarred() ? 1 : 0);

            // The caller's own object is cached, before the insert and regardless of its outcome,
            // so later changes the caller makes to it are what cache hits return. The key is the
            // int from getProgress followed by getFileName: 7 and "/sdcard/a.jpg" give
            // "7/sdcard/a.jpg". This matches the key the path lookups build from client_id and
            // path_local.
            synchronized (uploadCache) { uploadCache.put(upload.getProgress() + upload.getFileName(), upload); }

            // Inserting Row
            db.insert("uploadlist", null, values);

            // The insert above reports failure by returning -1 rather than throwing, and that
            // value is dropped, so the caller cannot tell whether the row was stored. Nothing here
            // looks for an existing row with the same user, client and path.
            db.close(); // Closing database connection
        }
    }

    /**
     * This method is used to load all the uploads from database for a given user.
     * @param userGuid The user for which uploads needs to be fetched.
     * @return The uploads grouped by client name.
     */
    public Map<String, List<UploadTask>> getAllUploads(String userGuid,boolean auto, String serverUrl, AccountInfo accountinfo) {
        // A TreeMap keeps the groups sorted by client name in natural String order, while rows
        // inside each group keep the query's newest-first order. The map stays empty when userGuid
        // is null or when the query fails before any row is read.
        Map<String, List<UploadTask>> uploadList = new TreeMap<String, List<UploadTask>>();
        // Select All Query
        if (userGuid != null) {
            String selectQuery = null;
            // With auto true, the query returns every listed pending or failed row, auto and
            // manual alike. With auto false, it adds is_auto_upload = 0 so only manual uploads
            // come back. The status constants are concatenated into the SQL text, while user and
            // server are bound as arguments.
            if(auto){
                selectQuery = "SELECT  * FROM uploadlist WHERE "
                        + "user_guid=?"
                        + " AND server_url=?"
                        + " AND upload_progress IN " + "(" + UploadTask.UploadStatus.READY_TO_UPLOAD + "," + UploadTask.UploadStatus.UPLOAD_STARTED + "," + UploadTask.UploadStatus.FILE_EXTENSION_NOT_ALLOWED + "," + UploadTask.UploadStatus.QUOTA_EXCEEDED + "," + UploadTask.UploadStatus.CLIENT_USER_PROFILE_NOT_SELECTED + "," + UploadTask.UploadStatus.UPLOAD_FAILED + ")"
                        + " ORDER BY modification_time DESC";
            }
            else{
                selectQuery = "SELECT  * FROM uploadlist WHERE "
                        + "user_guid=?"
                        + " AND server_url=?"
                        + " AND upload_progress IN " + "(" + UploadTask.UploadStatus.READY_TO_UPLOAD + "," + UploadTask.UploadStatus.UPLOAD_STARTED + "," + UploadTask.UploadStatus.FILE_EXTENSION_NOT_ALLOWED + "," + UploadTask.UploadStatus.QUOTA_EXCEEDED + "," + UploadTask.UploadStatus.CLIENT_USER_PROFILE_NOT_SELECTED + "," + UploadTask.UploadStatus.UPLOAD_FAILED + ")"
                        + " AND is_auto_upload = 0"
                        + " ORDER BY modification_time DESC";
            }

            // Both start null so the finally block can tell which resources were actually opened
            // before an exception.
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = this.getReadableDatabase();
                // String.valueOf turns a null serverUrl into the text "null", so the query then
                // matches only rows whose server_url holds that text. userGuid is known to be
                // non-null at this point.
                cursor = db.rawQuery(selectQuery, new String[]{userGuid, String.valueOf(serverUrl)});
                // Calling moveToFirst before the count check is harmless on an empty result: it
                // just returns false, and the getCount test skips the do-while, which would
                // otherwise read from an invalid position.
                cursor.moveToFirst();

                if (cursor.getCount() > 0 ) {
                    // looping through all rows and adding to list
                    do {
                        UploadTask upload = new UploadTask();
                        boolean  autoPhoto;

                        // The auto flag is read first because it decides where six target fields
                        // come from: the row for manual uploads, the passed AccountInfo for auto
                        // ones.
                        autoPhoto = cursor.getInt(cursor.getColumnIndex("is_auto_upload")) != 0;

                        upload.setShared(autoPhoto);
                        // Auto uploads take their target from the account
                        if(autoPhoto){
                            // For auto rows, the stored client_name, client_id, upload_path,
                            // commcell_id, subclient_id and is_edge_drive values are ignored and
                            // replaced from accountinfo, so all auto rows land in one group named
                            // by getDisplayName. A null accountinfo with any auto row throws here,
                            // which the catch logs, and the map keeps only the rows added before
                            // it.
                            upload.setThumbnailUrl(accountinfo.getDisplayName());
                            upload.setProgress(accountinfo.getClientId());
                            upload.setPosition(accountinfo.getType());
                            upload.setErrorMessage(accountinfo.getDescription());
                            upload.setOffset(accountinfo.getCount());
                            upload.setDeleted(accountinfo.isEnabled());
                        }
                        else{
                            // Manual rows keep the target they were inserted with, read from the
                            // same six columns the auto branch overrides.
                            upload.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("client_name")));
                            upload.setProgress(cursor.getInt(cursor.getColumnIndex("client_id")));
                            upload.setErrorMessage(cursor.getString(cursor.getColumnIndex("upload_path")));
                            upload.setOffset(cursor.getInt(cursor.getColumnIndex("commcell_id")));
                            upload.setPosition(cursor.getInt(cursor.getColumnIndex("subclient_id")));
                            upload.setDeleted(cursor.getInt(cursor.getColumnIndex("is_edge_drive")) != 0);
                        }
                        // The remaining columns are read the same way for both kinds, with the
                        // pairing readUploadModel uses. is_auto_upload was already applied through
                        // setShared above.
                        upload.setRetries(cursor.getInt(cursor.getColumnIndex("user_id")));
                        upload.setDestination(cursor.getString(cursor.getColumnIndex("user_guid")));
                        upload.setMimeType(cursor.getString(cursor.getColumnIndex("download_path")));
                        upload.setFileName(cursor.getString(cursor.getColumnIndex("path_local")));
                        upload.setRemotePath(cursor.getString(cursor.getColumnIndex("display_name")));
                        upload.setPriority(cursor.getInt(cursor.getColumnIndex("version")));
                        upload.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
                        upload.setModifiedAt(cursor.getLong(cursor.getColumnIndex("modification_time")));
                        // fromValue maps the stored integer back to the status enum, the reverse
                        // of getStatus().getValue() in insertUpload. file_type below is handled
                        // the same way for the media type.
                        upload.setStatus(UploadTask.UploadStatus.fromValue(cursor.getInt(cursor.getColumnIndex("upload_progress"))));
                        upload.setErrorCode(cursor.getLong(cursor.getColumnIndex("upload_offset")));
                        upload.setCreatedAt(cursor.getLong(cursor.getColumnIndex("upload_time")));
                        upload.setLocalPath(cursor.getString(cursor.getColumnIndex("md5_hash")));
                        upload.setEncrypted(cursor.getInt(cursor.getColumnIndex("is_folder")) != 0);
                        upload.setCompressed(cursor.getInt(cursor.getColumnIndex("is_recursive")) != 0);
                        upload.setResumable(cursor.getInt(cursor.getColumnIndex("moniker")) != 0);
                        upload.setReadOnly(cursor.getInt(cursor.getColumnIndex("from_downloads")) != 0);
                        upload.setMediaType(UploadTask.MediaType.fromValue(cursor.getInt(cursor.getColumnIndex("file_type"))));
                        upload.setDescription(cursor.getString(cursor.getColumnIndex("server_url")));
                        upload.setWidth(cursor.getInt(cursor.getColumnIndex("share_id")));
                        upload.setTag(cursor.getString(cursor.getColumnIndex("parent_guid")));
                        upload.setBitrate(cursor.getInt(cursor.getColumnIndex("number_of_failed_attempts")));
                        upload.setStarred(cursor.getInt(cursor.getColumnIndex("is_file_deleted")) != 0);

                        // Groups by getThumbnailUrl, which is the client name or the account
                        // display name. A null name makes the naturally ordered TreeMap throw
                        // NullPointerException, which ends the loop through the catch. Example:
                        // rows for clients "B", "A", "B" give keys "A" then "B", with "B" holding
                        // its two rows in query order.
                        List<UploadTask> list = uploadList.get(upload.getThumbnailUrl());
                        if(list == null){
                            list = new ArrayList<>();
                            uploadList.put(upload.getThumbnailUrl(), list);
                        }
                        list.add(upload);
                    } while (cursor.moveToNext());
                }
            }
            catch(Exception e){
                // Any exception is only logged. The caller gets whatever groups were filled before
                // it, never an error.
                Log.e(TAG, "Exception in getAllUploads - " + e.getMessage());
            }
            finally {
                // The cursor is closed before the database, so no open cursor outlives its
                // connection.
                if (cursor != null){
                    cursor.close();
                }
                if (db != null){
                    // Only this reader takes dbLock around its close; the other read methods close
                    // without it.
                    synchronized (EdgeDatabaseHelper.dbLock) {
                        db.close(); // Closing database connection
                    }
                }

            }
        }
        return uploadList;
    }

    /**
     * This method is used to get the list of completed auto uploads on edge drive
     * whose files are not marked as deleted.
     * @param userGuid  The user for which uploads to be fetched.
     * @return The list of uploads.
     */
    public List<UploadTask> getReadyForDeleteUploads(String userGuid,boolean auto, String serverUrl) {
        // Unlike getCancelledUploads, this returns an empty list rather than null when nothing
        // matches or the query fails.
        List<UploadTask> uploadList = new ArrayList<>();
        SQLiteDatabase db= null;
        Cursor cursor = null;
        try{
            db = this.getReadableDatabase();
            // Matches completed auto uploads of this user and server whose is_edge_drive flag is 1
            // and is_file_deleted flag is 0, oldest modification first. Every filter value is
            // passed as text in selectionArgs.
            cursor = db.query("uploadlist",
                    null,
                    "user_guid =? and "
                            + "server_url =? and "
                            + "upload_progress =? and "
                            + "is_auto_upload =? and "
                            + "is_file_deleted =? and "
                            + "is_edge_drive = ?",
                    new String[]{userGuid,
                            serverUrl,
                            String.valueOf(UploadTask.UploadStatus.UPLOAD_COMPLETE),
                            String.valueOf(1),
                            String.valueOf(0),
                            String.valueOf(1)},
                    null,
                    null,
                    "modification_time ASC",
                    null);
            // getCount runs the query, so the logged number is the full match count before any row
            // is converted.
            if (cursor.getCount() > 0) {
                Log.d(TAG, "The number of upload models ready to be deleted is - " + cursor.getCount());
                // looping through all rows and adding to list
                cursor.moveToFirst();
                do {
                    // Each row becomes a fresh UploadTask through readUploadModel. These objects
                    // are not put into uploadCache, so they are separate from any cached instance
                    // for the same file.
                    uploadList.add(readUploadModel(cursor));
                } while (cursor.moveToNext());
            }
        }
        catch(Exception e){
            Log.e(TAG, "Exception in getReadyForDeleteUploads - " + e.getMessage());
        }
        finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return uploadList;
    }

    /**
     * Builds one UploadTask from the cursor's current row without moving the cursor, reversing the
     * column pairing of insertUpload. Every stored column is copied, including is_auto_upload as
     * setShared. The caller must position the cursor on a valid row first. Integer flags become
     * true for any non-zero value.
     */
    private UploadTask readUploadModel(Cursor cursor) {
        UploadTask upload = new UploadTask();
        upload.setRetries(cursor.getInt(cursor.getColumnIndex("user_id")));
        upload.setDestination(cursor.getString(cursor.getColumnIndex("user_guid")));

        upload.setProgress(cursor.getInt(cursor.getColumnIndex("client_id")));
        upload.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("client_name")));

        upload.setMimeType(cursor.getString(cursor.getColumnIndex("download_path")));
        upload.setFileName(cursor.getString(cursor.getColumnIndex("path_local")));
        upload.setRemotePath(cursor.getString(cursor.getColumnIndex("display_name")));
        upload.setPriority(cursor.getInt(cursor.getColumnIndex("version")));
        upload.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
        upload.setModifiedAt(cursor.getLong(cursor.getColumnIndex("modification_time")));
        upload.setStatus(UploadTask.UploadStatus.fromValue(cursor.getInt(cursor.getColumnIndex("upload_progress"))));
        upload.setErrorCode(cursor.getLong(cursor.getColumnIndex("upload_offset")));
        upload.setCreatedAt(cursor.getLong(cursor.getColumnIndex("upload_time")));
        upload.setErrorMessage(cursor.getString(cursor.getColumnIndex("upload_path")));

        upload.setOffset(cursor.getInt(cursor.getColumnIndex("commcell_id")));
        upload.setPosition(cursor.getInt(cursor.getColumnIndex("subclient_id")));

        upload.setLocalPath(cursor.getString(cursor.getColumnIndex("md5_hash")));
        upload.setEncrypted(cursor.getInt(cursor.getColumnIndex("is_folder")) != 0);
        upload.setCompressed(cursor.getInt(cursor.getColumnIndex("is_recursive")) != 0);
        upload.setResumable(cursor.getInt(cursor.getColumnIndex("moniker")) != 0);
        upload.setReadOnly(cursor.getInt(cursor.getColumnIndex("from_downloads")) != 0);
        upload.setShared(cursor.getInt(cursor.getColumnIndex("is_auto_upload")) != 0);
        upload.setMediaType(UploadTask.MediaType.fromValue(cursor.getInt(cursor.getColumnIndex("file_type"))));
        upload.setDescription(cursor.getString(cursor.getColumnIndex("server_url")));
        upload.setDeleted(cursor.getInt(cursor.getColumnIndex("is_edge_drive")) != 0);
        upload.setWidth(cursor.getInt(cursor.getColumnIndex("share_id")));
        upload.setTag(cursor.getString(cursor.getColumnIndex("parent_guid")));
        upload.setBitrate(cursor.getInt(cursor.getColumnIndex("number_of_failed_attempts")));
        upload.setStarred(cursor.getInt(cursor.getColumnIndex("is_file_deleted")) != 0);

        return upload;
    }

    /**
     * This method is used to get list of uploads with the given status for a given user.
     * @param userGuid The user for which uploads to be fetched.
     * @param auto Whether auto uploads or normal uploads are fetched.
     * @return The list of uploads, or null if none found.
     */
    public List<UploadTask> getCancelledUploads(String userGuid,boolean auto, UploadTask.UploadStatus status, String serverUrl) {
        // Created only once a row is found, so callers must handle null both for no matches and
        // for a failure before the first row.
        List<UploadTask> uploadList = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        // Bound as the text 1 or 0 because selectionArgs only carry strings.
        int autoUpload = auto ? 1 : 0;
        try {
            db = this.getReadableDatabase();
            // Unlike getAllUploads, this matches exactly one status and one auto flag, oldest
            // modification first. status.getValue() is evaluated inside the try, so a null status
            // ends in the catch and the method returns null.
            cursor = db.query("uploadlist", null,
                    "user_guid =? and "
                            + "server_url =? and "
                            + "upload_progress =? and "
                            + "is_auto_upload =?",new String[]{userGuid, serverUrl, String.valueOf(status.getValue()),String.valueOf(autoUpload)}, null, null,
                    "modification_time ASC", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                uploadList = new ArrayList<>();
                // looping through all rows and adding to list
                do {
                    // The row is copied inline with the same pairing as readUploadModel, so any
                    // column change must be mirrored here as well.
                    UploadTask upload = new UploadTask();
                    upload.setRetries(cursor.getInt(cursor.getColumnIndex("user_id")));
                    upload.setDestination(cursor.getString(cursor.getColumnIndex("user_guid")));
                    upload.setProgress(cursor.getInt(cursor.getColumnIndex("client_id")));
                    upload.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("client_name")));

                    upload.setMimeType(cursor.getString(cursor.getColumnIndex("download_path")));
                    upload.setFileName(cursor.getString(cursor.getColumnIndex("path_local")));
                    upload.setRemotePath(cursor.getString(cursor.getColumnIndex("display_name")));
                    upload.setPriority(cursor.getInt(cursor.getColumnIndex("version")));
                    upload.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
                    upload.setModifiedAt(cursor.getLong(cursor.getColumnIndex("modification_time")));
                    upload.setStatus(UploadTask.UploadStatus.fromValue(cursor.getInt(cursor.getColumnIndex("upload_progress"))));
                    upload.setErrorCode(cursor.getLong(cursor.getColumnIndex("upload_offset")));
                    upload.setCreatedAt(cursor.getLong(cursor.getColumnIndex("upload_time")));
                    upload.setErrorMessage(cursor.getString(cursor.getColumnIndex("upload_path")));

                    upload.setOffset(cursor.getInt(cursor.getColumnIndex("commcell_id")));
                    upload.setPosition(cursor.getInt(cursor.getColumnIndex("subclient_id")));

                    upload.setLocalPath(cursor.getString(cursor.getColumnIndex("md5_hash")));
                    upload.setEncrypted(cursor.getInt(cursor.getColumnIndex("is_folder")) != 0);
                    upload.setCompressed(cursor.getInt(cursor.getColumnIndex("is_recursive")) != 0);
                    upload.setResumable(cursor.getInt(cursor.getColumnIndex("moniker")) != 0);
                    upload.setReadOnly(cursor.getInt(cursor.getColumnIndex("from_downloads")) != 0);
                    upload.setShared(cursor.getInt(cursor.getColumnIndex("is_auto_upload")) != 0);
                    upload.setMediaType(UploadTask.MediaType.fromValue(cursor.getInt(cursor.getColumnIndex("file_type"))));
                    upload.setDescription(cursor.getString(cursor.getColumnIndex("server_url")));
                    upload.setDeleted(cursor.getInt(cursor.getColumnIndex("is_edge_drive")) != 0);
                    upload.setWidth(cursor.getInt(cursor.getColumnIndex("share_id")));
                    upload.setTag(cursor.getString(cursor.getColumnIndex("parent_guid")));
                    upload.setBitrate(cursor.getInt(cursor.getColumnIndex("number_of_failed_attempts")));
                    upload.setStarred(cursor.getInt(cursor.getColumnIndex("is_file_deleted")) != 0);
                    // A row is added only after all its fields are copied, so a failure mid-row
                    // leaves the list holding just the earlier rows.
                    uploadList.add(upload);
                } while (cursor.moveToNext());
            }
        }
        catch(Exception e){
            Log.e(TAG, "Exception in getCancelledUploads - " + e.getMessage());
        }
        finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close(); // Closing database connection
        }
        return uploadList;
    }

    /**
     * Gets the upload model for a given client and local file path.
     * @param userGUID The user for which upload needs to be fetched.
     * @param clientId The client for which upload needs to be fetched.
     * @param localPath The local path for which upload needs to be fetched.
     * @param serverUrl The server url for which upload needs to be fetched.
     * @return The upload model.
     */
    public UploadTask getUploadModelByPath(String userGUID, int clientId, String localPath,String serverUrl) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Null is returned only when an exception strikes before a model is assigned. Otherwise
        // the method returns an object, empty when no row matches.
        UploadTask upload = null;
        try{
            db = this.getReadableDatabase();
            // User, server, client id and local path together select the row, with the client id
            // bound as its decimal text. If several rows match, for example with different
            // upload_path values, only the first one the query returns is used.
            cursor = db.query("uploadlist",
                    null,
                    "user_guid=? and "
                            + "server_url=? and "
                            + "client_id =? and " +
                            "path_local =?",
                    new String[]{userGUID,
                            serverUrl,
                            Integer.toString(clientId),
                            localPath
                    },
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Rebuilds the cache key from the row. It equals clientId + localPath because the
                // WHERE clause matched both: client 12 and "/sdcard/b.mp4" give "12/sdcard/b.mp4".
                String key = cursor.getInt(cursor.getColumnIndex("client_id")) + cursor.getString(cursor.getColumnIndex("path_local"));
                // A cached instance takes precedence over the row. The caller gets the same object
                // that insertUpload, updateUpload or an earlier lookup stored under this key. Row
                // columns are copied only when the key is absent or holds another user's or
                // server's row, so the in-memory state can differ from the table.
                synchronized (uploadCache) { upload = uploadCache.get(key); }
                // The replacement is put into the cache before its fields are set, so an exception
                // while copying leaves a partly filled object both cached and returned.
                if(upload == null || !userGUID.equals(upload.getDestination()) || !serverUrl.equals(upload.getDescription())){
                    upload = new UploadTask();
                    synchronized (uploadCache) { uploadCache.put(key, upload); }
                    upload.setRetries(cursor.getInt(cursor.getColumnIndex("user_id")));
                    upload.setDestination(cursor.getString(cursor.getColumnIndex("user_guid")));

                    upload.setProgress(cursor.getInt(cursor.getColumnIndex("client_id")));
                    upload.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("client_name")));

                    upload.setMimeType(cursor.getString(cursor.getColumnIndex("download_path")));
                    upload.setFileName(cursor.getString(cursor.getColumnIndex("path_local")));
                    upload.setRemotePath(cursor.getString(cursor.getColumnIndex("display_name")));
                    upload.setPriority(cursor.getInt(cursor.getColumnIndex("version")));
                    upload.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
                    upload.setModifiedAt(cursor.getLong(cursor.getColumnIndex("modification_time")));
                    upload.setStatus(UploadTask.UploadStatus.fromValue(cursor.getInt(cursor.getColumnIndex("upload_progress"))));
                    upload.setErrorCode(cursor.getLong(cursor.getColumnIndex("upload_offset")));
                    upload.setCreatedAt(cursor.getLong(cursor.getColumnIndex("upload_time")));
                    upload.setErrorMessage(cursor.getString(cursor.getColumnIndex("upload_path")));

                    upload.setOffset(cursor.getInt(cursor.getColumnIndex("commcell_id")));
                    upload.setPosition(cursor.getInt(cursor.getColumnIndex("subclient_id")));

                    upload.setLocalPath(cursor.getString(cursor.getColumnIndex("md5_hash")));
                    upload.setEncrypted(cursor.getInt(cursor.getColumnIndex("is_folder")) != 0);
                    upload.setCompressed(cursor.getInt(cursor.getColumnIndex("is_recursive")) != 0);
                    upload.setResumable(cursor.getInt(cursor.getColumnIndex("moniker")) != 0);
                    upload.setReadOnly(cursor.getInt(cursor.getColumnIndex("from_downloads")) != 0);
                    upload.setShared(cursor.getInt(cursor.getColumnIndex("is_auto_upload")) != 0);
                    upload.setMediaType(UploadTask.MediaType.fromValue(cursor.getInt(cursor.getColumnIndex("file_type"))));
                    upload.setDescription(cursor.getString(cursor.getColumnIndex("server_url")));
                    upload.setDeleted(cursor.getInt(cursor.getColumnIndex("is_edge_drive")) != 0);
                    upload.setWidth(cursor.getInt(cursor.getColumnIndex("share_id")));
                    upload.setTag(cursor.getString(cursor.getColumnIndex("parent_guid")));
                    upload.setBitrate(cursor.getInt(cursor.getColumnIndex("number_of_failed_attempts")));
                    upload.setStarred(cursor.getInt(cursor.getColumnIndex("is_file_deleted")) != 0);
                }
            }
            // No stored upload: cache an empty model for this client and path
            String key = clientId + localPath;
            // The placeholder is non-null and holds only UploadTask's default field values, so a
            // caller cannot use a null check to learn that no row exists. It overwrites any entry
            // already cached under clientId + localPath.
            if(upload == null){
                upload = new UploadTask();
                synchronized (uploadCache) { uploadCache.put(key, upload); }
            }
        }
        catch (Exception e)
        {
            // This log text is shared with the other lookups, so the message alone does not say
            // which lookup failed.
            Log.e(TAG, "Exception in getUploadModel - " + e.getMessage());
        }
        finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return upload;
    }

    /**
     * Gets the upload model for a given client and local file path and upload path.
     * @param userGUID The user for which upload needs to be fetched.
     * @param clientId The client for which upload needs to be fetched.
     * @param localPath The local path for which upload needs to be fetched.
     * @param uploadPath The upload path for which upload needs to be fetched.
     * @param serverUrl The server url for which the upload needs to be fetched.
     * @return The upload model.
     */
    public UploadTask getUploadModelByPathAndUploadPath(String userGUID, int clientId, String localPath, String uploadPath,String serverUrl) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        UploadTask upload = null;
        try{
            db = this.getReadableDatabase();
            // Same lookup as getUploadModelByPath with upload_path added, so rows that share user,
            // server, client and local path but differ in upload_path are told apart.
            cursor = db.query("uploadlist",
                    null,
                    "user_guid=? and "
                            + "server_url=? and "
                            + "client_id =? and "
                            + "path_local =? and "
                            + "upload_path=? ",
                    new String[]{userGUID,
                            serverUrl,
                            Integer.toString(clientId),
                            localPath,
                            uploadPath},
                    null,
                    null,
                    null,
                    null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The cache key leaves out upload_path, user and server, so a cached object of
                // another row with the same client and local path is replaced by this row's.
                String key = cursor.getInt(cursor.getColumnIndex("client_id")) + cursor.getString(cursor.getColumnIndex("path_local"));
                synchronized (uploadCache) { upload = uploadCache.get(key); }
                // Adds the upload_path test, read through getErrorMessage because that accessor
                // carries the upload_path column. A cached object for the same row passes all four
                // checks and is returned unchanged, even if the table has changed since it was
                // cached.
                if(upload == null || !uploadPath.equals(upload.getErrorMessage()) || !userGUID.equals(upload.getDestination()) || !serverUrl.equals(upload.getDescription())){
                    upload = new UploadTask();
                    synchronized (uploadCache) { uploadCache.put(key, upload); }
                    upload.setRetries(cursor.getInt(cursor.getColumnIndex("user_id")));
                    upload.setDestination(cursor.getString(cursor.getColumnIndex("user_guid")));

                    upload.setProgress(cursor.getInt(cursor.getColumnIndex("client_id")));
                    upload.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("client_name")));

                    upload.setMimeType(cursor.getString(cursor.getColumnIndex("download_path")));
                    upload.setFileName(cursor.getString(cursor.getColumnIndex("path_local")));
                    upload.setRemotePath(cursor.getString(cursor.getColumnIndex("display_name")));
                    upload.setPriority(cursor.getInt(cursor.getColumnIndex("version")));
                    upload.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
                    upload.setModifiedAt(cursor.getLong(cursor.getColumnIndex("modification_time")));
                    upload.setStatus(UploadTask.UploadStatus.fromValue(cursor.getInt(cursor.getColumnIndex("upload_progress"))));
                    upload.setErrorCode(cursor.getLong(cursor.getColumnIndex("upload_offset")));
                    upload.setCreatedAt(cursor.getLong(cursor.getColumnIndex("upload_time")));
                    upload.setErrorMessage(cursor.getString(cursor.getColumnIndex("upload_path")));

                    upload.setOffset(cursor.getInt(cursor.getColumnIndex("commcell_id")));
                    upload.setPosition(cursor.getInt(cursor.getColumnIndex("subclient_id")));

                    upload.setLocalPath(cursor.getString(cursor.getColumnIndex("md5_hash")));
                    upload.setEncrypted(cursor.getInt(cursor.getColumnIndex("is_folder")) != 0);
                    upload.setCompressed(cursor.getInt(cursor.getColumnIndex("is_recursive")) != 0);
                    upload.setResumable(cursor.getInt(cursor.getColumnIndex("moniker")) != 0);
                    upload.setReadOnly(cursor.getInt(cursor.getColumnIndex("from_downloads")) != 0);
                    upload.setShared(cursor.getInt(cursor.getColumnIndex("is_auto_upload")) != 0);
                    upload.setMediaType(UploadTask.MediaType.fromValue(cursor.getInt(cursor.getColumnIndex("file_type"))));
                    upload.setDescription(cursor.getString(cursor.getColumnIndex("server_url")));
                    upload.setDeleted(cursor.getInt(cursor.getColumnIndex("is_edge_drive")) != 0);
                    upload.setWidth(cursor.getInt(cursor.getColumnIndex("share_id")));
                    upload.setTag(cursor.getString(cursor.getColumnIndex("parent_guid")));
                    upload.setBitrate(cursor.getInt(cursor.getColumnIndex("number_of_failed_attempts")));
                    upload.setStarred(cursor.getInt(cursor.getColumnIndex("is_file_deleted")) != 0);
                }
            }
            // No stored upload: cache an empty model for this client and path
            String key = clientId + localPath;
            // Same placeholder rule as in getUploadModelByPath. It is keyed only by clientId +
            // localPath, so it also replaces an entry cached for another upload_path of the same
            // file.
            if(upload == null){
                upload = new UploadTask();
                synchronized (uploadCache) { uploadCache.put(key, upload); }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in getUploadModel - " + e.getMessage());
        }
        finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return upload;
    }

    /**
     * Gets the upload model which is ready to be uploaded.
     * @param userGuid  The user for which upload to be fetched.
     * @param serverUrl The server url for which upload has to be fetched.
     * @return The upload model to be uploaded.
     */
    public UploadTask getNextUploadModelToUpload(String userGuid, String serverUrl) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        UploadTask upload = null;
        try{
            db = this.getReadableDatabase();
            // Selects pending rows, READY_TO_UPLOAD or UPLOAD_STARTED, for this user and server.
            // Ordering by is_auto_upload ASC puts manual rows (0) before auto rows (1), and within
            // each group the newest modification_time comes first. Example: a manual row at time
            // 100 and an auto row at time 500 give the manual row, although it is older.
            cursor = db.query("uploadlist",
                    null,
                    "user_guid=? and "
                            + "server_url=? and "
                            + "(" +
                            "upload_progress= ? or " +
                            "upload_progress= ? )"
                    ,
                    new String[]{userGuid,
                            serverUrl,
                            String.valueOf(UploadTask.UploadStatus.READY_TO_UPLOAD),
                            String.valueOf(UploadTask.UploadStatus.UPLOAD_STARTED)
                    },
                    null,
                    null,
                    "is_auto_upload ASC, modification_time DESC",
                    null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first ordered row is converted. The result is a fresh, uncached object,
                // so it is not the instance getUploadModelByPath would hand out for the same file.
                upload = new UploadTask();
                upload.setRetries(cursor.getInt(cursor.getColumnIndex("user_id")));
                upload.setDestination(cursor.getString(cursor.getColumnIndex("user_guid")));

                upload.setProgress(cursor.getInt(cursor.getColumnIndex("client_id")));
                upload.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("client_name")));

                upload.setMimeType(cursor.getString(cursor.getColumnIndex("download_path")));
                upload.setFileName(cursor.getString(cursor.getColumnIndex("path_local")));
                upload.setRemotePath(cursor.getString(cursor.getColumnIndex("display_name")));
                upload.setPriority(cursor.getInt(cursor.getColumnIndex("version")));
                upload.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
                upload.setModifiedAt(cursor.getLong(cursor.getColumnIndex("modification_time")));
                upload.setStatus(UploadTask.UploadStatus.fromValue(cursor.getInt(cursor.getColumnIndex("upload_progress"))));
                upload.setErrorCode(cursor.getLong(cursor.getColumnIndex("upload_offset")));
                upload.setCreatedAt(cursor.getLong(cursor.getColumnIndex("upload_time")));
                upload.setErrorMessage(cursor.getString(cursor.getColumnIndex("upload_path")));

                upload.setOffset(cursor.getInt(cursor.getColumnIndex("commcell_id")));
                upload.setPosition(cursor.getInt(cursor.getColumnIndex("subclient_id")));

                upload.setLocalPath(cursor.getString(cursor.getColumnIndex("md5_hash")));
                upload.setEncrypted(cursor.getInt(cursor.getColumnIndex("is_folder")) != 0);
                upload.setCompressed(cursor.getInt(cursor.getColumnIndex("is_recursive")) != 0);
                upload.setResumable(cursor.getInt(cursor.getColumnIndex("moniker")) != 0);
                upload.setReadOnly(cursor.getInt(cursor.getColumnIndex("from_downloads")) != 0);
                upload.setShared(cursor.getInt(cursor.getColumnIndex("is_auto_upload")) != 0);
                upload.setMediaType(UploadTask.MediaType.fromValue(cursor.getInt(cursor.getColumnIndex("file_type"))));
                upload.setDescription(cursor.getString(cursor.getColumnIndex("server_url")));
                upload.setDeleted(cursor.getInt(cursor.getColumnIndex("is_edge_drive")) != 0);
                upload.setWidth(cursor.getInt(cursor.getColumnIndex("share_id")));
                upload.setTag(cursor.getString(cursor.getColumnIndex("parent_guid")));
                upload.setBitrate(cursor.getInt(cursor.getColumnIndex("number_of_failed_attempts")));
                upload.setStarred(cursor.getInt(cursor.getColumnIndex("is_file_deleted")) != 0);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in getNextUploadModeltoUpload - " + e.getMessage());
        }
        finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return upload;
    }


    /**
     * Counts pending uploads, READY_TO_UPLOAD or UPLOAD_STARTED, for one user and server. With
     * auto true, the count covers auto and manual rows; with auto false, only rows with
     * is_auto_upload = 0. The status constants are concatenated into the SQL text, and user and
     * server go through String.valueOf, so null arguments are bound as the text "null".
     */
    public int countReadyToUpload(String userGuid, boolean auto, String serverUrl) {
        String countQuery = null;
        // Stays 0 when the query throws, so a failure returns the same value as an empty queue.
        int count = 0;
        if(auto){
            countQuery = "SELECT  * FROM uploadlist"
                    + " WHERE user_guid = ?"
                    + " AND server_url = ?"
                    + " AND (upload_progress="
                    + UploadTask.UploadStatus.READY_TO_UPLOAD
                    + " OR upload_progress=" + UploadTask.UploadStatus.UPLOAD_STARTED + ")";
        }
        else{
            countQuery = "SELECT  * FROM uploadlist"
                    + " WHERE user_guid = ?"
                    + " AND server_url = ?"
                    + " AND (upload_progress="
                    + UploadTask.UploadStatus.READY_TO_UPLOAD
                    + " OR upload_progress=" + UploadTask.UploadStatus.UPLOAD_STARTED + ")"
                    + " AND is_auto_upload = 0";
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, new String[]{String.valueOf(userGuid), String.valueOf(serverUrl)});
            // The count comes from the cursor's row count; no column of the selected rows is read.
            count = cursor.getCount();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in getReadyToUploadCount - " + e.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return count;
    }

    /**
     * Moves every auto-upload row of one user, server and media type from fromStatus to toStatus
     * in one UPDATE; rows with is_auto_upload = 0 are not touched. The status and media type
     * numbers come from the value fields and are concatenated into the SQL, while user and server
     * are bound, and a null in either becomes the text "null".
     */
    public void updateUploadProgress(String userId, UploadTask.UploadStatus toStatus, UploadTask.UploadStatus fromStatus, UploadTask.MediaType mediaType, String serverUrl) {
        Log.d("UploadDatabaseHandler", "The update upload models method is called !!!");
        String updateQuery = "UPDATE uploadlist"
                + " SET upload_progress=" + toStatus.value
                + " WHERE user_guid=?"
                + " AND server_url=?"
                + " AND file_type=" + mediaType.value
                + " AND upload_progress = " + fromStatus.value
                + " AND is_auto_upload = "+ 1;

        // Only table rows change. UploadTask objects already in uploadCache keep their old status,
        // and the path lookups go on returning them while user and server still match.
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // execSQL returns nothing, so the number of rows changed is not reported to the
            // caller.
            db.execSQL(updateQuery, new Object[]{String.valueOf(userId), String.valueOf(serverUrl)});
            db.close();
        }
    }

    /**
     * Gets the upload model for a given local path.
     * @param userGuid  The user for which upload to be fetched.
     * @param auto Whether the upload is an auto upload.
     * @return The upload model, or null if none found.
     */
    public UploadTask getUploadModelByAutoFlag(String userGuid, String path, String serverUrl, boolean auto) {
        // Looks up by user, server, local path and auto flag without a client id, so it finds the
        // row whatever client it was stored under. Returns a fresh, uncached object, or null when
        // no row matches or the query fails.
        SQLiteDatabase db = null;
        int autoUpload = auto ? 1 : 0;
        Cursor cursor = null;
        UploadTask upload = null;
        try{
            db = this.getReadableDatabase();
            cursor = db.query("uploadlist",
                    null,
                    "user_guid=? and "
                            + "server_url=? and "
                            + "path_local =? and "
                            + "is_auto_upload =?"
                    ,
                    new String[]{userGuid,
                            serverUrl,
                            path,
                            String.valueOf(autoUpload)
                    },
                    null,
                    null,
                    null,
                    null);
            if (cursor.getCount() > 0) {
                // There is no ORDER BY, so when several rows match, which one comes first is not
                // fixed.
                cursor.moveToFirst();
                upload = new UploadTask();
                upload.setRetries(cursor.getInt(cursor.getColumnIndex("user_id")));
                upload.setDestination(cursor.getString(cursor.getColumnIndex("user_guid")));

                upload.setProgress(cursor.getInt(cursor.getColumnIndex("client_id")));
                upload.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("client_name")));

                upload.setMimeType(cursor.getString(cursor.getColumnIndex("download_path")));
                upload.setFileName(cursor.getString(cursor.getColumnIndex("path_local")));
                upload.setRemotePath(cursor.getString(cursor.getColumnIndex("display_name")));
                upload.setPriority(cursor.getInt(cursor.getColumnIndex("version")));
                upload.setSize(cursor.getLong(cursor.getColumnIndex("file_size")));
                upload.setModifiedAt(cursor.getLong(cursor.getColumnIndex("modification_time")));
                upload.setStatus(UploadTask.UploadStatus.fromValue(cursor.getInt(cursor.getColumnIndex("upload_progress"))));
                upload.setErrorCode(cursor.getLong(cursor.getColumnIndex("upload_offset")));
                upload.setCreatedAt(cursor.getLong(cursor.getColumnIndex("upload_time")));
                upload.setErrorMessage(cursor.getString(cursor.getColumnIndex("upload_path")));

                upload.setOffset(cursor.getInt(cursor.getColumnIndex("commcell_id")));
                upload.setPosition(cursor.getInt(cursor.getColumnIndex("subclient_id")));

                upload.setLocalPath(cursor.getString(cursor.getColumnIndex("md5_hash")));
                upload.setEncrypted(cursor.getInt(cursor.getColumnIndex("is_folder")) != 0);
                upload.setCompressed(cursor.getInt(cursor.getColumnIndex("is_recursive")) != 0);
                upload.setResumable(cursor.getInt(cursor.getColumnIndex("moniker")) != 0);
                upload.setReadOnly(cursor.getInt(cursor.getColumnIndex("from_downloads")) != 0);
                upload.setShared(cursor.getInt(cursor.getColumnIndex("is_auto_upload")) != 0);
                upload.setMediaType(UploadTask.MediaType.fromValue(cursor.getInt(cursor.getColumnIndex("file_type"))));
                upload.setDescription(cursor.getString(cursor.getColumnIndex("server_url")));
                upload.setDeleted(cursor.getInt(cursor.getColumnIndex("is_edge_drive")) != 0);
                upload.setWidth(cursor.getInt(cursor.getColumnIndex("share_id")));
                upload.setTag(cursor.getString(cursor.getColumnIndex("parent_guid")));
                upload.setBitrate(cursor.getInt(cursor.getColumnIndex("number_of_failed_attempts")));
                upload.setStarred(cursor.getInt(cursor.getColumnIndex("is_file_deleted")) != 0);

            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in getUploadModel - " + e.getMessage());
        }
        finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return upload;
    }


    /**
     * Updates existing upload model.
     * @param upload The upload model to be updated.
     * @return Number of rows affected.
     */
    public int updateUpload(UploadTask upload) {

        // The lock order is dbLock first, then the task itself. Any code that nests these two
        // locks must take them in this order, or the two can deadlock.
        synchronized (EdgeDatabaseHelper.dbLock) {

            // updating row
            SQLiteDatabase db = this.getWritableDatabase();
            int count;
            // Locking on the task keeps its fields stable between copying them into values and
            // using the same fields in the WHERE clause, for code that also synchronizes on the
            // task.
            synchronized (upload){
                ContentValues values = new ContentValues();
                // Every column is rewritten from the object, key columns included, with the same
                // pairing insertUpload uses.
                values.put("user_id", upload.getRetries());
                values.put("user_guid", upload.getDestination());

                values.put("client_id", upload.getProgress());
                values.put("client_name", upload.getThumbnailUrl());
                values.put("download_path", upload.getMimeType());
                values.put("path_local", upload.getFileName());
                values.put("display_name", upload.getRemotePath());
                values.put("version", upload.getPriority());
                values.put("file_size", upload.getSize());
                values.put("modification_time", upload.getModifiedAt());
                values.put("commcell_id", upload.getOffset());
                values.put("subclient_id", upload.getPosition());
                values.put("upload_progress", upload.getStatus().getValue());
                values.put("upload_offset", upload.getErrorCode());
                values.put("upload_time", upload.getCreatedAt());
                values.put("upload_path", upload.getErrorMessage());
                values.put("md5_hash", upload.getLocalPath());
                values.put("is_folder", upload.isEncrypted());
                values.put("is_recursive", upload.isCompressed());
                values.put("moniker", upload.isResumable());
                values.put("from_downloads", upload.isReadOnly());
                values.put("is_auto_upload", upload.isShared() ? 1 : 0);
                values.put("file_type", upload.getMediaType().getValue());
                values.put("server_url",upload.getDescription());
                values.put("is_edge_drive", upload.isDeleted() ? 1 : 0);
                values.put("share_id", upload.getWidth());
                values.put("parent_guid", upload.getTag());
                values.put("number_of_failed_attempts", upload.getBitrate());
                values.put("is_file_deleted", upload.isStarred() ? 1 : 0);

                // The WHERE clause uses the object's current fields, so changing user, file name,
                // server, client id or upload path on a task before this call makes the update
                // target a different row, or none. Auto uploads are matched by user, file, server
                // and auto flag only, so the auto row for that file is found under any client id,
                // and its client_id is overwritten.
                if (upload.isShared()) {
                    count = db.update("uploadlist",
                            values,
                            "user_guid = ? and "
                                    + "path_local =? and "
                                    + "server_url =? and "
                                    + "is_auto_upload= ?",
                            new String[]{upload.getDestination(),
                                    upload.getFileName(),
                                    upload.getDescription(),
                                    String.valueOf(1)});
                } else {
                    // Manual uploads also match on client id and upload_path, because rows for the
                    // same file under one user and server may differ in those two columns.
                    count = db.update("uploadlist", values,
                            "user_guid = ? and "
                                    + "client_id= ? and "
                                    + "path_local =? and "
                                    + "upload_path =?"
                                    + "and " + "server_url =? ",
                            new String[]{upload.getDestination(),
                                    String.valueOf(upload.getProgress()),
                                    upload.getFileName(),
                                    upload.getErrorMessage(),
                                    upload.getDescription()
                            });
                }

                // The task is cached under its client id and file name even when count is 0,
                // meaning no row matched and nothing was written. A missing row is never inserted
                // here.
                synchronized (uploadCache) { uploadCache.put(upload.getProgress() + upload.getFileName(), upload); }
            }
            db.close(); // Closing database connection
            // The number of rows changed: 0 means no stored row matched; more than 1 means several
            // rows shared the matching columns and all received the same values.
            return count;
        }
    }

    /**
     * Deletes existingupload model.
     * @param upload The upload to be deleted.
     */
    public void deleteUpload(UploadTask upload) {
        // Uses the same two WHERE shapes as updateUpload, so the rows removed are chosen by the
        // task's current fields. The number of deleted rows is not returned.
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // isShared is the value stored in is_auto_upload; it selects the auto-row match that
            // ignores client id and upload_path.
            if (upload.isShared()) {
                db.delete("uploadlist",
                        "user_guid = ? and " +
                                "path_local =? and " +
                                "server_url =? and " +
                                "is_auto_upload= ?",
                        new String[]{upload.getDestination(),
                                upload.getFileName(),
                                upload.getDescription(),
                                String.valueOf(1)});
            }
            else {
                db.delete("uploadlist",
                        "user_guid = ? and " +
                                "client_id= ? and " +
                                "path_local =? and " +
                                "upload_path =?" +
                                "and " + "server_url =? ",
                        new String[]{upload.getDestination(), String.valueOf(upload.getProgress()), upload.getFileName(), upload.getErrorMessage(), upload.getDescription()});

            }
            // The task's cache entry is left in place. A later getUploadModelByPath for this
            // client and file finds no row and overwrites that entry with an empty placeholder,
            // while updateUpload would re-cache the task without recreating the row.
            db.close();
        }
    }


    /**
     * Clears uploads after logout.
     */
    public void clearUploads() {
        // Empties the static cache shared by all handler instances as well as the table, so path
        // lookups rebuild tasks from rows instead of returning ones cached before the wipe.
        synchronized (uploadCache) { uploadCache.clear(); }
        synchronized (EdgeDatabaseHelper.dbLock){
            SQLiteDatabase db = this.getWritableDatabase();
            // The constant condition 1 is true for every row, so the uploads of every user and
            // server are removed, not just the current account's.
            db.delete("uploadlist", "1", null);
            db.close(); // Closing database connection
        }
    }

}
