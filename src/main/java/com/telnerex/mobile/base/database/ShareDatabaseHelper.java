/*
 * Keeps share records in the "shareitems" table of the "cvedgedatabase" SQLite database and
 * converts each row to and from a ShareRequest. Column names and field names do not line up one to
 * one: for example, clientId is filled from rank, subclientId from offset and owner_id from kind,
 * and every reader uses that same pairing. Write methods hold the shared
 * EdgeDatabaseHelper.dbLock, while read methods take no lock. Every method opens the database
 * itself and closes it before it returns. Read methods catch any exception, log it, and return
 * whatever they have built so far: false, null, or an empty or partly filled collection.
 */
package com.telnerex.mobile.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareChange;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Has no instance state of its own beyond what SQLiteOpenHelper keeps, so callers can create it
 * wherever a Context is at hand and share one table through it.
 */
public class ShareDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Used as the log tag by every read method's catch block.
     */
    private final static String TAG = ShareDatabaseHelper.class.getSimpleName();

    /**
     * Passes schema version 21 to SQLiteOpenHelper, which compares it with the version stored in
     * the file the first time a database is opened.
     */
    public ShareDatabaseHelper(Context context){
        super(context, "cvedgedatabase", null, 21);
    }

    /**
     * Left empty, so when the database file is new this helper creates no tables; queries on
     * shareitems depend on the table already being present.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Also empty, so going from an older schema version to 21 changes nothing in the stored
     * schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes one new row that mirrors every ShareRequest field. model.access must be non-null
     * because getLevel is called on it unconditionally, and attachments go through
     * CVUtilMethods.serializeList before they are stored.
     */
    public void insertShareModel(ShareRequest model){
        // The same monitor guards every write in this helper, which keeps writes from different
        // threads from opening and closing the database at the same time.
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("userId", model.id);
            values.put("userGuid", model.title);
            values.put("syncId", model.version);
            values.put("sync_name", model.label);
            values.put("path", model.name);
            values.put("display_path", model.description);
            values.put("owner_id", model.kind);
            values.put("owner", model.summary);
            values.put("clientId", model.rank);
            values.put("clientName", model.message);
            values.put("instanceId", model.limit);
            values.put("backupsetId", model.order);
            values.put("subclientId", model.offset);
            values.put("applicationId", model.state);
            values.put("modifiedTime", model.deadline);
            // Booleans are stored as 1 or 0, and every reader maps only 1 back to true.
            values.put("is_visible", model.enabled? 1: 0);
            values.put("expirationTime", model.created);
            values.put("isPasswordSet", model.archived?1:0);
            values.put("isFile", model.priority);
            values.put("is_edge_drive", model.locked?1:0);
            values.put("cloud_id",model.weight);
            values.put("share_status",model.access.getLevel());
            // When accessLevel is null, user_permission is left out of the values, so the new row
            // gets that column's default from the table definition.
            if(model.accessLevel != null) {
                values.put("user_permission",model.accessLevel.getLevel());
            }
            values.put("public_share_url",model.note);
            // Stored as a blob, and readShareModel and the list readers turn it back with
            // CVUtilMethods.deserializeList.
            values.put("details_object",CVUtilMethods.serializeList(model.attachments));


            // Inserting Row
            db.insert("shareitems", null, values);
            // Closing inside the synchronized block means no other locked write can reopen the
            // database while this one is still closing it.
            db.close(); // Closing database connection
        }
    }

    /**
     * Returns true when at least one row has the given clientId, subclientId and path, and an
     * owner_id equal to isEdge. The share_status of those rows is not checked. An exception also
     * yields false.
     */
    public boolean shouldDisplaySharedIcon(final String componentPath, final int clientId, final int subclientId, final int isEdge, final int linkAccess){
        Cursor cursor=null;
        SQLiteDatabase db = null;
        try{
            db = this.getWritableDatabase();

            // The argument order must match the four placeholders in the selection below. The ints
            // are turned into strings because query binds every argument as text.
            String[] whereArgs={String.valueOf(clientId),String.valueOf(subclientId), componentPath, String.valueOf(isEdge)};
            cursor = db.query("shareitems", null, "clientId =? and subclientId =? and path =? and owner_id =?", whereArgs, null, null, null);
            if (cursor != null && cursor.getCount()>0) {
                return true;
            }
        }catch(Exception e){
            Log.e(TAG, "Exception in shouldDisplaySharedIcon " + e.getMessage());
        }finally {
            if(cursor!=null)
                cursor.close();
            if(db!=null)
                db.close();
        }

        return false;
    }

    /**
     * Uses the same four conditions as shouldDisplaySharedIcon, plus share_status equal to
     * linkAccess. It returns the first matching row as a ShareRequest, or null when no row matches
     * or the query fails.
     */
    public ShareRequest getShareModel(final String componentPath, final int clientId, final int subclientId, final int isEdge, final int linkAccess){
        ShareRequest model = null;
        Cursor cursor=null;
        SQLiteDatabase db = null;
        try{
            db = this.getWritableDatabase();

            String[] whereArgs={String.valueOf(clientId),String.valueOf(subclientId), componentPath, String.valueOf(isEdge), String.valueOf(linkAccess)};
            cursor = db.query("shareitems", null, "clientId =? and subclientId =? and path =? and owner_id =? and share_status=?", whereArgs, null, null, null);
            if (cursor != null && cursor.getCount()>0) {
                model = readShareModel(cursor);
            }
        }catch(Exception e){
            Log.e(TAG, "Exception in getShareModel " + e.getMessage());
        }finally {
            if(cursor!=null)
                cursor.close();
            if(db!=null)
                db.close();
        }

        return model;
    }

    /**
     * Moves the cursor to its first row and reads only that row, so callers get a single model
     * even when several rows match. Each column goes back into the field it was written from in
     * insertShareModel.
     */
    private ShareRequest readShareModel(Cursor cursor){
        cursor.moveToFirst();
        ShareRequest model = new ShareRequest();
        model.id = cursor.getInt(cursor.getColumnIndex("userId"));
        model.title = cursor.getString(cursor.getColumnIndex("userGuid"));
        model.version = cursor.getInt(cursor.getColumnIndex("syncId"));
        model.label = cursor.getString(cursor.getColumnIndex("sync_name"));
        model.name = cursor.getString(cursor.getColumnIndex("path"));
        model.description = cursor.getString(cursor.getColumnIndex("display_path"));
        model.kind = cursor.getInt(cursor.getColumnIndex("owner_id"));
        model.summary = cursor.getString(cursor.getColumnIndex("owner"));
        model.rank = cursor.getInt(cursor.getColumnIndex("clientId"));
        model.message=cursor.getString(cursor.getColumnIndex("clientName"));
        model.limit=cursor.getInt(cursor.getColumnIndex("instanceId"));
        model.order = cursor.getInt(cursor.getColumnIndex("backupsetId"));
        model.offset = cursor.getInt(cursor.getColumnIndex("subclientId"));
        model.state = cursor.getInt(cursor.getColumnIndex("applicationId"));
        model.deadline = cursor.getLong(cursor.getColumnIndex("modifiedTime"));
        model.enabled = cursor.getInt(cursor.getColumnIndex("is_visible")) == 1;
        model.created = cursor.getLong(cursor.getColumnIndex("expirationTime"));
        model.archived = cursor.getInt(cursor.getColumnIndex("isPasswordSet")) == 1;
        model.priority = cursor.getInt(cursor.getColumnIndex("isFile"));
        model.locked = cursor.getInt(cursor.getColumnIndex("is_edge_drive")) == 1;
        // The stored integer codes are turned back into enum values through fromCode, the reverse
        // of the getLevel calls used when writing.
        model.access= Permissions.LinkAccess.fromCode(cursor.getInt(cursor.getColumnIndex("share_status")));
        model.accessLevel = Permissions.AccessLevel.fromCode(cursor.getInt(cursor.getColumnIndex("user_permission")));
        model.weight = cursor.getInt(cursor.getColumnIndex("cloud_id"));
        model.note = cursor.getString(cursor.getColumnIndex("public_share_url"));

        // getBlob gives null for a NULL column. In that case attachments keeps whatever value a
        // new ShareRequest starts with.
        byte[] blob = cursor.getBlob(cursor.getColumnIndex("details_object"));
        if(blob!=null){
            model.attachments = CVUtilMethods.deserializeList(blob);
        }

        return model;
    }


    /**
     * Picks the query by linkAccess. At 10 or below there is no share_status condition. Above 10,
     * rows whose share_status equals the PUBLIC level are excluded. For example, linkAccess 5 can
     * return a PUBLIC row, while 11 cannot.
     */
    public ShareRequest getNonPublicShareModel(final String componentPath, final int clientId, final int subclientId, final int isEdge, final int linkAccess){
        ShareRequest model = null;
        Cursor cursor=null;
        SQLiteDatabase db = null;
        try{
            db = this.getWritableDatabase();

            if(linkAccess <= 10) {
                String[] whereArgs = {String.valueOf(clientId), String.valueOf(subclientId), componentPath, String.valueOf(isEdge)};
                cursor = db.query("shareitems", null, "clientId =? and subclientId =? and path =? and owner_id =?", whereArgs, null, null, null);
            }else {
                String[] whereArgs = {String.valueOf(clientId), String.valueOf(subclientId), componentPath, String.valueOf(isEdge), String.valueOf(Permissions.LinkAccess.PUBLIC.getLevel())};
                cursor = db.query("shareitems", null, "clientId =? and subclientId =? and path =? and owner_id =?  and share_status!=?", whereArgs, null, null, null);
            }

            if (cursor != null && cursor.getCount()>0) {
                // readShareModel repeats this move, so either call alone is enough to place the
                // cursor on the first row.
                cursor.moveToFirst();
                model = readShareModel(cursor);
            }
        }catch(Exception e){
            Log.e(TAG, "Exception in getShareModel " + e.getMessage());
        }finally {
            if(cursor!=null)
                cursor.close();
            if(db!=null)
                db.close();
        }

        return model;
    }

    /**
     * Loads every row whose owner_id equals count.getCount() and nests them two levels deep. The
     * outer key is "Private" or "Public", and the TreeMap puts "Private" first. The inner key is
     * path|clientId, and each inner value is a ShareChange that pairs up the rows sharing that
     * key.
     */
    public Map<String, Map<String,ShareChange>> getAllShareModelsGrouped(ViewOptions count){
        Map<String, Map<String,ShareChange>> allShareModels = new TreeMap<>();
        Cursor cursor=null;
        SQLiteDatabase db = null;
        try{
            db = this.getReadableDatabase();
            String whereArgs[] = {String.valueOf(count.getCount())};
            // Sorting by share_status in ascending order decides which row wins when two rows with
            // the same key fill the same slot. The row with the higher code is processed later and
            // overwrites the earlier one.
            cursor = db.query("shareitems", null, "owner_id= ?", whereArgs, null, null, "share_status ASC");

            // moveToFirst is checked as well, so the do/while loop only starts when a first row
            // really exists.
            if (cursor != null  && cursor.getCount()>0 && cursor.moveToFirst()) {
               do {
                ShareRequest model = new ShareRequest();
                model.id = cursor.getInt(cursor.getColumnIndex("userId"));
                model.title = cursor.getString(cursor.getColumnIndex("userGuid"));
                model.version = cursor.getInt(cursor.getColumnIndex("syncId"));
                model.label = cursor.getString(cursor.getColumnIndex("sync_name"));
                model.name = cursor.getString(cursor.getColumnIndex("path"));
                model.description = cursor.getString(cursor.getColumnIndex("display_path"));
                model.kind = cursor.getInt(cursor.getColumnIndex("owner_id"));
                model.summary = cursor.getString(cursor.getColumnIndex("owner"));
                model.rank = cursor.getInt(cursor.getColumnIndex("clientId"));
                model.message = cursor.getString(cursor.getColumnIndex("clientName"));
                model.limit = cursor.getInt(cursor.getColumnIndex("instanceId"));
                model.order = cursor.getInt(cursor.getColumnIndex("backupsetId"));
                model.offset = cursor.getInt(cursor.getColumnIndex("subclientId"));
                model.state = cursor.getInt(cursor.getColumnIndex("applicationId"));
                model.deadline = cursor.getLong(cursor.getColumnIndex("modifiedTime"));
                model.enabled = cursor.getInt(cursor.getColumnIndex("is_visible")) == 1;
                model.created = cursor.getLong(cursor.getColumnIndex("expirationTime"));
                model.archived = cursor.getInt(cursor.getColumnIndex("isPasswordSet")) == 1;
                model.priority = cursor.getInt(cursor.getColumnIndex("isFile"));
                model.locked = cursor.getInt(cursor.getColumnIndex("is_edge_drive")) == 1;
                model.weight = cursor.getInt(cursor.getColumnIndex("cloud_id"));
                model.access = Permissions.LinkAccess.fromCode(cursor.getInt(cursor.getColumnIndex("share_status")));
                model.accessLevel = Permissions.AccessLevel.fromCode(cursor.getInt(cursor.getColumnIndex("user_permission")));
                model.note = cursor.getString(cursor.getColumnIndex("public_share_url"));

                byte[] blob = cursor.getBlob(cursor.getColumnIndex("details_object"));
                if(blob!=null){
                    model.attachments = CVUtilMethods.deserializeList(blob);
                }

                // Group by visibility first, then by path and client
                String key = "Private";
                // Any access value other than PRIVATE, including null, lands in the Public group.
                if (model.access != Permissions.LinkAccess.PRIVATE) {
                    key = "Public";
                }
                // The group map is fetched, or a new one is created. The puts at the end of the
                // loop store newly created maps, which a plain get would otherwise lose.
                Map<String,ShareChange> modelMap = allShareModels.get(key);
                if (modelMap == null){
                    modelMap = new TreeMap<>();
                }

                // The inner key is the path, a '|' and the clientId, so path "/docs" on client
                // 7 gives "/docs|7". The TreeMap orders each group's entries by this string.
                ShareChange modelChanges = modelMap.get(""+model.name+"|"+model.rank);
                if (modelChanges == null) {
                    modelChanges = new ShareChange();
                }

                // Suppose a PUBLIC row and a PUBLICUPLOAD row both exist for "/docs|7". They share
                // one ShareChange in the Public group, with previous set to the PUBLIC row,
                // current set to the PUBLICUPLOAD row, and changed set to true. A Private entry
                // always has changed set to false and only previous filled.
                if (model.access == Permissions.LinkAccess.PRIVATE) {
                    modelChanges.changed = false;
                    modelChanges.previous = model;
                } else {
                    modelChanges.changed = true;
                    if (model.access == Permissions.LinkAccess.PUBLICUPLOAD) {
                        modelChanges.current = model;
                    } else {
                        modelChanges.previous = model;
                    }
                }
                // Putting the value back is needed for entries created in this pass. For entries
                // that already existed, it stores the same object again.
                modelMap.put(""+model.name+"|"+model.rank, modelChanges);
                allShareModels.put(key, modelMap);
            } while (cursor.moveToNext());
            }
        }catch(Exception e){
            Log.e(TAG, "Exception in getAllShareModels " + e.getMessage());
        }finally {
            if(cursor!=null)
                cursor.close();
            if(db!=null)
                db.close();
        }
        return allShareModels;
    }

    /**
     * Flattens the result of getAllShareModelsGrouped. Each "Private" or "Public" key maps to a
     * list of its ShareChange values in the inner TreeMap's key order, so within a group they are
     * sorted by the path|clientId string.
     */
    public Map<String,List<ShareChange>> getAllShareModelLists(ViewOptions count){
        Map<String,List<ShareChange>> modelsList = new TreeMap<>();
        Map<String,Map<String,ShareChange>> modelsGrouped =  getAllShareModelsGrouped(count);
        for (String key : modelsGrouped.keySet()) {
            List<ShareChange> currentModels = modelsList.get(key);
            if (currentModels == null) {
                currentModels = new ArrayList<>();
            }
            Map<String,ShareChange> groupedModels = modelsGrouped.get(key);
            // Each outer key appears once in keySet, so every list is built in a single pass and
            // then stored.
            for (String sharePath : groupedModels.keySet()) {
                currentModels.add(groupedModels.get(sharePath));
            }
            modelsList.put(key, currentModels);
        }
        return modelsList;
    }

    /**
     * When ownerFlag is true, returns every row whose owner_id equals count.getCount(). When it is
     * false, returns rows with any other owner_id that also have is_visible set to 1. No order is
     * requested, so the list follows the order SQLite returns. The list is empty when nothing
     * matches, and a failure partway through leaves the rows read so far.
     */
    public List<ShareRequest> getShareModels(boolean ownerFlag,ViewOptions count){
        List<ShareRequest> shareModels = new ArrayList<>();
        Cursor cursor=null;
        SQLiteDatabase db = null;
        try{
            db = this.getReadableDatabase();

            if(ownerFlag){
                String whereArgs[] = {String.valueOf(count.getCount())};
                cursor = db.query("shareitems", null, "owner_id= ?", whereArgs, null, null, null);
            }else{
                String whereArgs[] = {String.valueOf(count.getCount()),String.valueOf(1)};
                cursor = db.query("shareitems", null, "owner_id!= ? and is_visible= ?", whereArgs, null, null, null);
            }

            if (cursor != null && cursor.getCount()>0 && cursor.moveToFirst()){
                do {
                    ShareRequest model = new ShareRequest();
                    model.id = cursor.getInt(cursor.getColumnIndex("userId"));
                    model.title = cursor.getString(cursor.getColumnIndex("userGuid"));
                    model.version = cursor.getInt(cursor.getColumnIndex("syncId"));
                    model.label = cursor.getString(cursor.getColumnIndex("sync_name"));
                    model.name = cursor.getString(cursor.getColumnIndex("path"));
                    model.description = cursor.getString(cursor.getColumnIndex("display_path"));
                    model.kind = cursor.getInt(cursor.getColumnIndex("owner_id"));
                    model.summary = cursor.getString(cursor.getColumnIndex("owner"));
                    model.rank = cursor.getInt(cursor.getColumnIndex("clientId"));
                    model.message = cursor.getString(cursor.getColumnIndex("clientName"));
                    model.limit = cursor.getInt(cursor.getColumnIndex("instanceId"));
                    model.order = cursor.getInt(cursor.getColumnIndex("backupsetId"));
                    model.offset = cursor.getInt(cursor.getColumnIndex("subclientId"));
                    model.state = cursor.getInt(cursor.getColumnIndex("applicationId"));
                    model.deadline = cursor.getLong(cursor.getColumnIndex("modifiedTime"));
                    model.enabled = cursor.getInt(cursor.getColumnIndex("is_visible")) == 1;         //Visibility
                    model.created = cursor.getLong(cursor.getColumnIndex("expirationTime"));
                    model.archived = cursor.getInt(cursor.getColumnIndex("isPasswordSet")) == 1; // Password Protected
                    model.priority = cursor.getInt(cursor.getColumnIndex("isFile"));
                    model.locked = cursor.getInt(cursor.getColumnIndex("is_edge_drive")) == 1;
                    model.weight = cursor.getInt(cursor.getColumnIndex("cloud_id"));
                    model.access = Permissions.LinkAccess.fromCode(cursor.getInt(cursor.getColumnIndex("share_status")));
                    model.accessLevel = Permissions.AccessLevel.fromCode(cursor.getInt(cursor.getColumnIndex("user_permission")));
                    model.note = cursor.getString(cursor.getColumnIndex("public_share_url"));
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex("details_object"));
                    if(blob!=null){
                        model.attachments = CVUtilMethods.deserializeList(blob);
                    }
                    shareModels.add(model);
                } while (cursor.moveToNext());
            }
        }catch(Exception e){
            Log.e(TAG, "Exception in getShareModels " + e.getMessage());
        }finally {
            if(cursor!=null)
                cursor.close();
            if(db!=null)
                db.close();
        }

        return shareModels;
    }


    /**
     * Deletes rows whose userId equals count.getCount(), then inserts every given model. Each
     * insert reopens the database and takes EdgeDatabaseHelper.dbLock on its own, so the delete and the
     * inserts are separate writes, not one transaction.
     */
    public void replaceShareModels(List<ShareRequest> shareModels, ViewOptions count){
        // The lock is held across the delete and the whole insert loop. insertShareModel takes the
        // same monitor again, which Java allows because intrinsic locks are reentrant, so this
        // does not deadlock.
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Matches on the userId column, which insertShareModel fills from model.id. Only rows
            // whose id equals count.getCount() are removed before the new rows are inserted.
            db.delete("shareitems", "userId = ?", new String[]{String.valueOf(count.getCount())});
            // Closed before the loop because each insertShareModel call opens and closes its own
            // database.
            db.close();

            for (ShareRequest model : shareModels) {
                insertShareModel(model);
            }
        }
    }

    /**
     * The selection "1" is true for every row, so the entire table is emptied while the lock is
     * held.
     */
    public void clearShareModels(){
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("shareitems", "1", null);
            db.close();
        }
    }

    /**
     * Rewrites every column of the rows whose syncId equals model.version and whose userGuid
     * equals viewOptions.getLabel(), and returns the number of rows changed (0 when none match).
     * Because userGuid is written from model.title, the label must hold the stored userGuid for
     * the match to succeed.
     */
    public int updateShareModel(ShareRequest model, ViewOptions viewOptions){
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("userId", model.id);
            values.put("userGuid", model.title);
            values.put("syncId", model.version);
            values.put("sync_name", model.label);
            values.put("path", model.name);
            values.put("display_path", model.description);
            values.put("owner_id", model.kind);
            values.put("owner", model.summary);
            values.put("clientId", model.rank);
            values.put("clientName", model.message);
            values.put("instanceId", model.limit);
            values.put("backupsetId", model.order);
            values.put("subclientId", model.offset);
            values.put("applicationId", model.state);
            values.put("modifiedTime", model.deadline);
            values.put("is_visible", model.enabled? 1: 0);
            values.put("expirationTime", model.created);
            values.put("isPasswordSet", model.archived?1:0);
            values.put("isFile", model.priority);
            values.put("is_edge_drive", model.locked?1:0);
            values.put("cloud_id",model.weight);
            values.put("share_status",model.access.getLevel());
            // As in insertShareModel, leaving user_permission out when accessLevel is null means
            // an update keeps that column's current value instead of clearing it.
            if(model.accessLevel != null) {
                values.put("user_permission",model.accessLevel.getLevel());
            }
            values.put("public_share_url",model.note);
            values.put("details_object",CVUtilMethods.serializeList(model.attachments));

            // The match uses the row's stored syncId and userGuid, so a model whose title differs
            // from the label still updates the row named by the label, and userGuid is rewritten
            // with model.title.
            int count = db.update("shareitems", values, "syncId = ? and "
                    + "userGuid = ?",
                    new String[] { String.valueOf(model.version), viewOptions.getLabel()});
            db.close();
            return count;
        }
    }

    /**
     * Removes rows whose userId equals count.getCount() and whose syncId equals
     * shareModel.version. It returns the number of rows deleted, which is 0 when nothing matches.
     */
    public int deleteShareModel(ShareRequest shareModel,ViewOptions count){
        synchronized (EdgeDatabaseHelper.dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Both values are bound as text arguments, and only those two columns decide the
            // match. All other fields of shareModel are ignored.
            int rowsaffected=db.delete("shareitems", "userId = ? and syncId= ?", new String[]{String.valueOf(count.getCount()), String.valueOf(shareModel.version)});
            db.close();
            return rowsaffected;
        }
    }

}
