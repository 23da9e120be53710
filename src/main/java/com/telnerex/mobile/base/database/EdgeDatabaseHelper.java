/*
 * Defines the app's local SQLite schema, upgrades older schemas to it, and reads and writes the
 * userlogin table. SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the
 * stored version is lower than 21. Both run on the first getReadableDatabase or
 * getWritableDatabase call. Each user method opens the database, runs one statement or query, then
 * closes it, and all six of them and onUpgrade hold the shared dbLock monitor. ViewOptions carries
 * a userlogin row: saveUser and updateUser map its getters to columns, and getUserLogin maps
 * columns back through the matching setters.
 */
package com.telnerex.mobile.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnerex.mobile.base.model.ViewOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the table definitions in two forms: the full current layout in onCreate, and the ordered
 * ALTER/CREATE steps in onUpgrade that must produce the same column names from any older version.
 */
public class EdgeDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept from the constructor argument; none of the methods shown here read it.
     */
    private Context context;
    private static Logger logger = LoggerFactory.getLogger(EdgeDatabaseHelper.class);

    // Database Name
	private static final String DATABASE_NAME = "cvedgedatabase";

    // Database Version
    private static final int DATABASE_VERSION = 21;

    /**
     * A public static monitor that other classes can also synchronize on. intern() returns the
     * canonical instance of "db_lock", so code that locks on that literal elsewhere shares this
     * same monitor.
     */
    public static final String dbLock = "db_lock".intern();

    public EdgeDatabaseHelper(Context context) {
		// Passing DATABASE_VERSION (21) makes the helper compare it with the version stored in the
		// file when the database is first opened. A lower stored version triggers onUpgrade and a
		// missing file triggers onCreate.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

    @Override
	public void onCreate(SQLiteDatabase db) {
			// userlogin is created without IF NOT EXISTS, so this relies on onCreate running only
			// against an empty file. The column set here must match what onUpgrade builds step by
			// step from version 1 to 21.
			String CREATE_LOGIN_TABLE = "CREATE TABLE userlogin(user_id TEXT,name TEXT,canonical_name TEXT,password TEXT,server_url TEXT," +
                    "is_secure INTEGER,last_timestamp INTEGER,token TEXT," +
					"is_active INTEGER,user_guid TEXT,ccn INTEGER,cs_version INTEGER,sp_version INTEGER, policy_bit INTEGER, android_id TEXT )";
			db.execSQL(CREATE_LOGIN_TABLE);

        // This layout already includes is_indexing_v2, which the upgrade path adds separately in
        // the version 18 step.
        String CREATE_CLIENTLIST_TABLE = "CREATE TABLE IF NOT EXISTS clientlist(user_id INTEGER,client_id INTEGER,client_name TEXT," +
                                "host_name TEXT,cs_id INTEGER,cs_name TEXT,subclient_id INTEGER," +
                                "subclient_name TEXT,instance_id INTEGER,instance_name TEXT," +
                                "application_id INTEGER,application_name TEXT," +
                                "backupset_id INTEGER,backupset_name TEXT,type_id INTEGER," +
                                "last_IP TEXT,last_latitude TEXT,last_longitude TEXT," +
                                "next_backup_time INTEGER,last_geo_time INTEGER," +
                                "last_online_time INTEGER,last_offline_time INTEGER," +
                                "last_backup_time INTEGER," +
                                "last_succ_backup_time INTEGER," +
                                "total_backup INTEGER,is_decoupled INTEGER,backup_size INTEGER," +
                                "is_ci_enabled INTEGER,is_indexing_v2 INTEGER, is_vm_arch INTEGER," +
                                "geo_mode INTEGER,delimitor TEXT,is_owner INTEGER," +
                                "capabilities INTEGER,mailbox_id INTEGER,mailbox_email TEXT," +
                                "mailbox_alias TEXT,mailbox_display_name TEXT," +
                                "mailbox_guid TEXT,mailbox_path TEXT," +
                                "web_folder_id INTEGER,web_folder_name TEXT," +
                                "cloud_id INTEGER," +
                                "client_status INTEGER," +
                                "is_client_edge_drive INTEGER" +
                                ")";
        db.execSQL(CREATE_CLIENTLIST_TABLE);

        // Holds download bookkeeping such as progress, offsets and retry counts. The columns added
        // by upgrade steps 4, 6, 9, 10, 13, 14 and 18 all appear here directly.
        String CREATE_DOWNLOADLIST_TABLE = "CREATE TABLE downloadlist(user_id INTEGER,user_guid TEXT,client_id INTEGER," +
				"client_name TEXT,path TEXT,path_local TEXT,display_name TEXT," +
				"version INTEGER,file_size INTEGER," +
					"modification_time INTEGER,backup_time INTEGER," +
					"afile_id INTEGER,agroup_id INTEGER, machine_password_needed INTEGER, afile_offset INTEGER, guid TEXT, download_progress INTEGER," +
					"download_offset INTEGER, download_time INTEGER, commcell_id INTEGER, subclient_id INTEGER, client_backup_time INTEGER," +
					" live_browse_enabled INTEGER," +
                    "is_edge_drive INTEGER," +
                    "share_id INTEGER,is_password_set INTEGER,background_attempts INTEGER," +
                    "edge_drive_path TEXT," +
                    "commcell_number INTEGER)";
        db.execSQL(CREATE_DOWNLOADLIST_TABLE);

        // Matches the version 8 favorites layout plus favoritedFromEdgeDrive and edge_drive_path,
        // which the version 9 step adds on upgraded databases.
        String CREATE_FAVORITESTABLE = "CREATE TABLE IF NOT EXISTS favorites(displayName TEXT,path TEXT,clientName TEXT,clientId INTEGER," +
                "isFile INTEGER,objectGuid TEXT,commcellId INTEGER,subclientId INTEGER,modifiedTime INTEGER," +
                "itemSize INTEGER,afid INTEGER,afOffset INTEGER, commcellNumber INTEGER," +
                "favoritedFromEdgeDrive INTEGER," +
                "edge_drive_path TEXT," +
                "user_id INTEGER,user_guid TEXT)";
        db.execSQL(CREATE_FAVORITESTABLE);

        // Column order differs from the upgraded table, where later columns are appended at the
        // end, but the names are the same. Reads must therefore look columns up by name.
        String CREATE_UPLOADLIST_TABLE = "CREATE TABLE uploadlist(user_id INTEGER,user_guid TEXT,client_id INTEGER," +
                "client_name TEXT,download_path TEXT,path_local TEXT,display_name TEXT," +
                "version INTEGER,file_size INTEGER," +
                "modification_time INTEGER,upload_progress INTEGER," +
                "upload_offset INTEGER, upload_time INTEGER, upload_path TEXT, " +
                "server_url TEXT, parent_guid TEXT, commcell_id INTEGER, subclient_id INTEGER, " +
                "number_of_failed_attempts INTEGER, is_file_deleted INTEGER, md5_hash TEXT," +
                "is_folder INTEGER, is_recursive INTEGER, moniker INTEGER," +
                "from_downloads INTEGER,is_auto_upload INTEGER,is_edge_drive INTEGER," +
                " share_id INTEGER,file_type INTEGER )";
		db.execSQL(CREATE_UPLOADLIST_TABLE);

        // is_visible defaults to 1 and public_share_url to an empty non-null string. Inserts that
        // omit these columns get a visible share with a blank URL.
        String CREATE_SHAREITEMS_TABLE = "CREATE TABLE IF NOT EXISTS shareitems(userId INTEGER,userGuid TEXT," +
                "clientId INTEGER,clientName TEXT," +
                "is_visible INTEGER DEFAULT 1," +
                "instanceId INTEGER,backupsetId INTEGER," +
                "user_permission INTEGER," +
                "applicationId INTEGER,subclientId INTEGER," +
                "modifiedTime INTEGER,expirationTime INTEGER,isPasswordSet INTEGER," +
                "is_edge_drive INTEGER," +
                "cloud_id INTEGER,syncId INTEGER,sync_name TEXT,path TEXT, " +
                "display_path TEXT, " +
                "public_share_url TEXT NOT NULL DEFAULT ''," +
                " share_status INTEGER," +
                "isFile INTEGER,owner TEXT, owner_id INTEGER, details_object BLOB )";
		db.execSQL(CREATE_SHAREITEMS_TABLE);

        // user_profile_name is NOT NULL with no default, so every insert into this table must
        // supply it.
        String CREATE_USERPROFILES_TABLE = "CREATE TABLE IF NOT EXISTS ClientUserProfiles(client_id INTEGER, user_profile_name TEXT NOT NULL," +
                " is_selected INTEGER DEFAULT 0)";
        db.execSQL(CREATE_USERPROFILES_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs both versions before any migration step runs, which helps trace which blocks below
        // should have executed.
        logger.debug("onUpgrade(0 called - old version - " + oldVersion + " and new version is - " + newVersion);

        // Holds dbLock so the user methods cannot run their statements in the middle of a
        // migration.
        synchronized (dbLock) {

            // The blocks are independent if statements, not else-if, so one upgrade runs every
            // step above the old version in ascending order. For example, going from 7 to 21 runs
            // the fourteen blocks for versions 8 through 21. This block alone requires oldVersion
            // to be exactly 1.
            if (oldVersion == 1 && newVersion >= 2) {

                db.execSQL("ALTER TABLE userlogin ADD cs_version INTEGER");
                db.execSQL("ALTER TABLE userlogin ADD sp_version INTEGER");
                db.execSQL("ALTER TABLE userlogin ADD policy_bit INTEGER");


                // Dropping clientlist discards all stored client rows. The version 9 block drops
                // and rebuilds the table again later in the same pass.
                db.execSQL(" DROP TABLE IF EXISTS clientlist");

                String CREATE_CLIENTLIST_TABLE = "CREATE TABLE IF NOT EXISTS clientlist(user_id INTEGER,client_id INTEGER,client_name TEXT," +
                        "host_name TEXT,cs_id INTEGER,cs_name TEXT,subclient_id INTEGER," +
                        "subclient_name TEXT,instance_id INTEGER,instance_name TEXT," +
                        "application_id INTEGER,application_name TEXT," +
                        "backupset_id INTEGER,backupset_name TEXT,type_id INTEGER," +
                        "last_IP TEXT,last_latitude TEXT,last_longitude TEXT," +
                        "next_backup_time INTEGER,last_geo_time INTEGER," +
                        "last_online_time INTEGER,last_offline_time INTEGER," +
                        "last_backup_time INTEGER," +
                        "last_succ_backup_time INTEGER," +
                        "total_backup INTEGER,is_decoupled INTEGER,backup_size INTEGER," +
                        "is_ci_enabled INTEGER,is_vm_arch INTEGER," +
                        "geo_mode INTEGER,delimitor TEXT,is_owner INTEGER," +
                        "capabilities INTEGER,mailbox_id INTEGER,mailbox_email TEXT," +
                        "mailbox_alias TEXT,mailbox_display_name TEXT," +
                        "mailbox_guid TEXT,mailbox_path TEXT)";
                db.execSQL(CREATE_CLIENTLIST_TABLE);
            }

            // Creates uploadlist with its early columns only. The blocks for versions 7, 8, 9, 10,
            // 11, 15 and 16 then append is_auto_upload, file_type, server_url, is_edge_drive,
            // share_id, parent_guid, number_of_failed_attempts and is_file_deleted.
            if (oldVersion < 3) {
                String CREATE_UPLOADLIST_TABLE = "CREATE TABLE uploadlist(user_id INTEGER,user_guid TEXT,client_id INTEGER," +
                        "client_name TEXT,download_path TEXT,path_local TEXT,display_name TEXT," +
                        "version INTEGER,file_size INTEGER," +
                        "modification_time INTEGER,upload_progress INTEGER," +
                        "upload_offset INTEGER, upload_time INTEGER, upload_path TEXT, " +
                        "commcell_id INTEGER, subclient_id INTEGER, md5_hash TEXT," +
                        "is_folder INTEGER, is_recursive INTEGER, moniker INTEGER," +
                        "from_downloads INTEGER )";
                db.execSQL(CREATE_UPLOADLIST_TABLE);
            }

            if (oldVersion < 4) {
                // Guards the ALTER with a probe of the column. If the probe returns false while
                // the column already exists, for example because the table has no rows, the ALTER
                // fails with a duplicate column error and the empty catch lets the upgrade
                // continue.
                if (!columnExists("live_browse_enabled")) {
                    try {
                        db.execSQL("ALTER TABLE downloadlist ADD live_browse_enabled INTEGER DEFAULT 0");
                    } catch (Exception ex) {
                    }
                }
            }

            if (oldVersion < 5) {
                // Brings userlogin's columns up to the set onCreate defines. Rows saved before
                // this step read back a null android_id.
                db.execSQL("ALTER TABLE userlogin ADD android_id TEXT");
            }

            if (oldVersion < 6) {
                // The DEFAULT 0 fills commcell_number for every download row that already exists.
                db.execSQL("ALTER TABLE downloadlist ADD commcell_number INTEGER DEFAULT 0");
            }

            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE uploadlist ADD is_auto_upload INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE uploadlist ADD file_type INTEGER DEFAULT 0");
            }

            if (oldVersion < 8) {
                // Dropping favorites loses every stored favorite for devices upgrading from below
                // version 8. The recreated table still lacks the two edge-drive columns, which the
                // version 9 block adds.
                db.execSQL(" DROP TABLE IF EXISTS favorites");
                String CREATE_FAVORITESTABLE = "CREATE TABLE IF NOT EXISTS favorites(displayName TEXT,path TEXT,clientName TEXT,clientId INTEGER," +
                        "isFile INTEGER,objectGuid TEXT,commcellId INTEGER,subclientId INTEGER,modifiedTime INTEGER," +
                        "itemSize INTEGER,afid INTEGER,afOffset INTEGER, commcellNumber INTEGER," +
                        "user_id INTEGER,user_guid TEXT)";
                db.execSQL(CREATE_FAVORITESTABLE);
                // Assumes uploadlist already exists, which holds either from onCreate in an older
                // release or from the version 3 block above.
                db.execSQL("ALTER TABLE uploadlist ADD server_url TEXT ");
            }

            if (oldVersion < 9) {
                // Rebuilds clientlist in its version 9 layout and discards rows again. This layout
                // lacks is_indexing_v2, which the version 18 block adds afterwards.
                db.execSQL(" DROP TABLE IF EXISTS clientlist");

                String CREATE_CLIENTLIST_TABLE = "CREATE TABLE IF NOT EXISTS clientlist(user_id INTEGER,client_id INTEGER,client_name TEXT," +
                        "host_name TEXT,cs_id INTEGER,cs_name TEXT,subclient_id INTEGER," +
                        "subclient_name TEXT,instance_id INTEGER,instance_name TEXT," +
                        "application_id INTEGER,application_name TEXT," +
                        "backupset_id INTEGER,backupset_name TEXT,type_id INTEGER," +
                        "last_IP TEXT,last_latitude TEXT,last_longitude TEXT," +
                        "next_backup_time INTEGER,last_geo_time INTEGER," +
                        "last_online_time INTEGER,last_offline_time INTEGER," +
                        "last_backup_time INTEGER," +
                        "last_succ_backup_time INTEGER," +
                        "total_backup INTEGER,is_decoupled INTEGER,backup_size INTEGER," +
                        "is_ci_enabled INTEGER,is_vm_arch INTEGER," +
                        "geo_mode INTEGER,delimitor TEXT,is_owner INTEGER," +
                        "capabilities INTEGER,mailbox_id INTEGER,mailbox_email TEXT," +
                        "mailbox_alias TEXT,mailbox_display_name TEXT," +
                        "mailbox_guid TEXT,mailbox_path TEXT," +
                        "web_folder_id INTEGER,web_folder_name TEXT," +
                        "cloud_id INTEGER," +
                        "client_status INTEGER," +
                        "is_client_edge_drive INTEGER" +
                        ")";
                db.execSQL(CREATE_CLIENTLIST_TABLE);

                // These ALTERs extend the tables created or rebuilt earlier in this pass. Existing
                // rows get 0 for the integer flags and null for edge_drive_path.
                db.execSQL("ALTER TABLE uploadlist ADD is_edge_drive INTEGER DEFAULT 0");

                db.execSQL("ALTER TABLE favorites ADD favoritedFromEdgeDrive INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE favorites ADD edge_drive_path TEXT");

                db.execSQL("ALTER TABLE downloadlist ADD is_edge_drive INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE downloadlist ADD edge_drive_path TEXT");

            }

            if (oldVersion < 10) {

                // Creates shareitems without the columns that the version 12, 13, 19 and 20 blocks
                // append: share_status, public_share_url, expirationTime, isPasswordSet,
                // display_path, user_permission and is_visible.
                String CREATE_SHAREITEMS_TABLE = "CREATE TABLE IF NOT EXISTS shareitems(userId INTEGER,userGuid TEXT," +
                        "clientId INTEGER,clientName TEXT," +
                        "instanceId INTEGER,backupsetId INTEGER," +
                        "applicationId INTEGER,subclientId INTEGER," +
                        "modifiedTime INTEGER," +
                        "is_edge_drive INTEGER," +
                        "cloud_id INTEGER,syncId INTEGER,sync_name TEXT,path TEXT, " +
                        "isFile INTEGER,owner TEXT, owner_id INTEGER, details_object BLOB )";
                db.execSQL(CREATE_SHAREITEMS_TABLE);

                db.execSQL("ALTER TABLE uploadlist ADD share_id INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE downloadlist ADD share_id INTEGER DEFAULT 0");

            }

            if (oldVersion < 11) {
                // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given.
                // The empty-string default fills parent_guid for existing upload rows.
                db.execSQL("ALTER TABLE uploadlist ADD parent_guid TEXT NOT NULL DEFAULT ''");
            }

            if (oldVersion < 12) {
                db.execSQL("ALTER TABLE shareitems ADD share_status INTEGER DEFAULT 0");
                // Uses the same NOT NULL plus empty default pattern as parent_guid, so existing
                // shares get a blank public_share_url.
                db.execSQL("ALTER TABLE shareitems ADD public_share_url TEXT NOT NULL DEFAULT ''");
            }

            if (oldVersion < 13) {
                db.execSQL("ALTER TABLE shareitems ADD expirationTime INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE shareitems ADD isPasswordSet INTEGER DEFAULT 0");

                db.execSQL("ALTER TABLE downloadlist ADD is_password_set INTEGER DEFAULT 0");
            }

            if (oldVersion < 14) {
                db.execSQL("ALTER TABLE downloadlist ADD background_attempts INTEGER DEFAULT 0");
            }

            if (oldVersion < 15) {
                db.execSQL("ALTER TABLE uploadlist ADD number_of_failed_attempts INTEGER DEFAULT 0");
            }
            if (oldVersion < 16) {
                db.execSQL("ALTER TABLE uploadlist ADD is_file_deleted INTEGER DEFAULT 0");
            }
            if (oldVersion < 17) {
                // Existing login rows receive an empty canonical_name rather than null, because
                // the NOT NULL column needs a default.
                db.execSQL("ALTER TABLE userlogin ADD canonical_name TEXT NOT NULL DEFAULT ''");
            }
            if (oldVersion < 18) {
                logger.debug("Database upgraded to version 18");
                // Only this step gives an upgraded clientlist its is_indexing_v2 column, because
                // the rebuild at version 9 did not include it.
                db.execSQL("ALTER TABLE clientlist ADD is_indexing_v2 INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE downloadlist ADD machine_password_needed INTEGER DEFAULT 0");

            }
            if (oldVersion < 19) {
                logger.debug("Database upgraded to version 19");
                // network_shares exists only between versions 19 and 20. Devices upgrading from
                // below 19 create it here, and the version 20 block drops it in the same pass.
                // onCreate never creates it.
                db.execSQL("CREATE TABLE IF NOT EXISTS network_shares(network_share_path TEXT," +
                        "user_name TEXT,client_name TEXT," +
                        "user_guid TEXT,server_url TEXT," +
                        "backupset_id INTEGER, application_id INTEGER," +
                        "instance_id INTEGER, subclient_id INTEGER," +
                        "client_id INTEGER)");

                db.execSQL("ALTER TABLE shareitems ADD display_path TEXT");
                // Existing share rows get user_permission 1 through this default. The
                // fresh-install definition declares no default for this column.
                db.execSQL("ALTER TABLE shareitems ADD user_permission INTEGER DEFAULT 1");
            }
            if (oldVersion < 20) {
                logger.debug("Database upgraded to version 20");
                // The default of 1 marks every share already stored as visible.
                db.execSQL("ALTER TABLE shareitems ADD is_visible INTEGER DEFAULT 1");
                db.execSQL(" DROP TABLE IF EXISTS network_shares");
            }
            if (oldVersion < 21) {
                // IF NOT EXISTS keeps this step harmless if the table is already present.
                db.execSQL("CREATE TABLE IF NOT EXISTS ClientUserProfiles(client_id INTEGER, user_profile_name TEXT NOT NULL," +
                        " is_selected INTEGER DEFAULT 0)");
            }
        }
	}

    /**
     * Checks whether the live_browse_enabled column of the download list can be read.
     */
    private boolean columnExists(String columnName) {

        // Stays false unless a row is actually read back. A missing column makes rawQuery throw,
        // and an empty downloadlist gives a count of 0; both cases return false.
        boolean result = false;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Opens the database through this helper rather than using the handle passed to
            // onUpgrade. The finally block then closes that connection.
            db = this.getReadableDatabase();
            String query = "SELECT live_browse_enabled FROM downloadlist LIMIT 1 ";

            cursor = db.rawQuery(query, null);

            // LIMIT 1 caps the count at 1, so this test checks for at least one row from which the
            // column could be read.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();

                // Reading the value confirms the column can be accessed; the value itself is
                // discarded.
                cursor.getInt(0);

                result = true;
            }
        } catch (Exception ce) {
            Log.e("LoginDatabaseHandler", "Exception in columnExists - " + ce.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }

        return result;
    }

    /**
     * Adding user details
     *
     * @param options
     */
    public void saveUser(ViewOptions options) {
        synchronized (dbLock) {
            // Runs under dbLock so the insert and close do not interleave with other helper
            // methods that open and close the same database.
            SQLiteDatabase db = this.getWritableDatabase();
            // Builds a full row and inserts it without checking for an existing row, so duplicate
            // name and server_url pairs are not rejected here; userExists is the separate check
            // for that.
            ContentValues values = new ContentValues();
            values.put("user_id", options.getCount());
            values.put("name", options.getColor());
            values.put("canonical_name", options.getIcon());
            values.put("password", options.getTooltip());
            values.put("server_url", options.getCategory());
            values.put("is_secure", options.isVisible() ? 1 : 0);
            // The stored timestamp is always the time of this call, not a value taken from
            // options.
            values.put("last_timestamp", System.currentTimeMillis());
            values.put("token", options.getUrl());
            values.put("is_active", options.isActive() ? 1 : 0);
            values.put("user_guid", options.getLabel());
            values.put("ccn", options.getRank());
            values.put("cs_version", options.getColumns());
            values.put("sp_version", options.getSpacing());
            values.put("policy_bit", options.getPadding());
            values.put("android_id", options.getNote());

            // Inserting Row
            db.insert("userlogin", null, values);
            // The connection is closed on every call, so each method reopens it on its next use.
            db.close(); // Closing database connection
        }

    }

    /**
     * Get the active user's details
     */
    public ViewOptions getUserLogin() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Returned unchanged, with no fields set, when no row is active or when the query throws.
        ViewOptions userLoginDetails = new ViewOptions();
        synchronized (dbLock) {
            try {
                db = this.getReadableDatabase();

                // Passing null as the column list selects every column, which the getColumnIndex
                // lookups below depend on.
                cursor = db.query("userlogin", null, "is_active=?",
                        new String[]{String.valueOf(1)}, null, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    // Without an ORDER BY, if several rows have is_active = 1, only the first one
                    // the cursor returns is read. Values are looked up by column name, so the
                    // different column orders of fresh and upgraded tables do not matter.
                    cursor.moveToFirst();

                    // Set UserLogin description details from cursor
                    userLoginDetails.setColor(cursor.getString(cursor.getColumnIndex("name")));
                    userLoginDetails.setIcon(cursor.getString(cursor.getColumnIndex("canonical_name")));
                    userLoginDetails.setTooltip(cursor.getString(cursor.getColumnIndex("password")));
                    userLoginDetails.setCategory(cursor.getString(cursor.getColumnIndex("server_url")));
                    // is_secure becomes true for any non-zero value, while is_active below counts
                    // only the exact value 1.
                    userLoginDetails.setVisible(cursor.getInt(cursor.getColumnIndex("is_secure")) != 0);
                    userLoginDetails.setCount(cursor.getInt(cursor.getColumnIndex("user_id")));
                    userLoginDetails.setLabel(cursor.getString(cursor.getColumnIndex("user_guid")));
                    userLoginDetails.setRank(cursor.getInt(cursor.getColumnIndex("ccn")));
                    // Only this getter fills the timestamp, which saveUser and updateUser always
                    // overwrite with the current time.
                    userLoginDetails.setTimestamp(cursor.getLong(cursor.getColumnIndex("last_timestamp")));
                    userLoginDetails.setActive(cursor.getInt(cursor.getColumnIndex("is_active")) == 1);
                    userLoginDetails.setUrl(cursor.getString(cursor.getColumnIndex("token")));
                    userLoginDetails.setColumns(cursor.getInt(cursor.getColumnIndex("cs_version")));
                    userLoginDetails.setSpacing(cursor.getInt(cursor.getColumnIndex("sp_version")));
                    userLoginDetails.setPadding(cursor.getInt(cursor.getColumnIndex("policy_bit")));
                    userLoginDetails.setNote(cursor.getString(cursor.getColumnIndex("android_id")));
                }

            } catch (Exception e) {
                // Errors are logged and swallowed, so callers cannot tell a failure apart from
                // having no active user.
                Log.e("LoginDatabaseHandler", "Exception in getUserLogin - " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
        return userLoginDetails;
    }

    /**
     * Update single user details
     */
    public int updateUser(ViewOptions options) {
        synchronized (dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Writes the same column mapping as saveUser, including a fresh last_timestamp, to
            // every row the WHERE clause matches.
            values.put("user_id", options.getCount());
            values.put("name", options.getColor());
            values.put("canonical_name", options.getIcon());
            values.put("password", options.getTooltip());
            values.put("server_url", options.getCategory());
            values.put("is_secure", options.isVisible() ? 1 : 0);
            values.put("last_timestamp", System.currentTimeMillis());
            values.put("token", options.getUrl());
            values.put("is_active", options.isActive() ? 1 : 0);
            values.put("user_guid", options.getLabel());
            values.put("ccn", options.getRank());
            values.put("cs_version", options.getColumns());
            values.put("sp_version", options.getSpacing());
            values.put("policy_bit", options.getPadding());
            values.put("android_id", options.getNote());

            // Rows are matched on name and server_url, taken from getColor and getCategory. The
            // return value is the number of rows changed, which is 0 when no stored user matches.
            int success = db.update("userlogin", values, "name = ? and server_url = ?",
                    new String[]{String.valueOf(options.getColor()), String.valueOf(options.getCategory())});
            db.close();
            return success;
        }
    }

    /**
     * Sets is_active to 0 on every userlogin row, because the WHERE clause is null. Returns the
     * number of rows updated, so an empty table gives 0.
     */
    public int deactivateAllUsers() {
        synchronized (dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("is_active", 0);

            int success = db.update("userlogin", values, null, null);
            db.close();
            return success;
        }
    }

    /**
     * Checks whether a user with the same name and server URL is stored
     *
     * @param options
     */
    public boolean userExists(ViewOptions options) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean result = false;
        synchronized (dbLock) {
            try {
                db = this.getReadableDatabase();
                // Selects only the name column, because the result depends only on whether any row
                // matches name and server_url.
                cursor = db.query("userlogin", new String[]{"name"}, "name=?  and server_url = ?",
                        new String[]{String.valueOf(options.getColor()), String.valueOf(options.getCategory())}, null, null, null, null);

                // Any matching row count above zero means the user exists. Query errors are caught
                // below and leave the result false.
                if (cursor != null && cursor.getCount() > 0)
                    result = true;

            } catch (Exception e) {
                Log.e("LoginDatabaseHandler", "Exception in isUserExisting - " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
        return result;
    }

    /**
     * Delete all user accounts
     */
    public void deleteAllUsers() {
        synchronized (dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // A WHERE clause of "1" matches every row, so all stored logins are removed. The count
            // that delete returns is not used.
            db.delete("userlogin", "1", null);
            db.close();
        }
    }

}
