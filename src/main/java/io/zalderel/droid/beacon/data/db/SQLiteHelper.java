/*
 * Defines the SQLite schema of the app's local database: table and column names as shared
 * constants, plus the statements that build each table. The Android SQLiteOpenHelper base class
 * opens the file named by DATABASE_NAME. It calls onCreate when the file is new, and onUpgrade
 * when the stored version is lower than DATABASE_VERSION. The managers in this package build their
 * ContentValues and queries from these constants, so renaming a constant changes both the schema
 * and those calls. Column names typed as literals inside query strings elsewhere do not follow
 * such a rename.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Handles DB Creation, updates, and handles DB types declaration.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an existing
     * file, and onUpgrade drops and rebuilds every table, losing all stored rows. Lowering it
     * below the stored version makes the base class call onDowngrade instead, which is not
     * overridden here and whose base implementation throws.
     */
    private static final int DATABASE_VERSION = 18;
    /**
     * File name inside the app's database directory. A different name opens a separate, empty
     * database and does not carry the old data over.
     */
    private static final String DATABASE_NAME = "beacon.db";

    // Table Names
    public static final String TABLE_GEOFENCE = "geofences";
    /**
     * Table names are spliced unquoted into the CREATE, DROP and SELECT strings, so each must be
     * distinct. There are fifteen tables, and onCreate and onUpgrade each list all of them, so a
     * new table needs a create statement and a line in both methods.
     */
    public static final String TABLE_POINT = "points";
    public static final String TABLE_MESSAGE = "messages";
    public static final String TABLE_TEMPORAL = "temporal";
    public static final String TABLE_CONTACT = "contacts";
    /**
     * location and user_location are two separate tables with overlapping column names. Only
     * location restricts rows to one per user.
     */
    public static final String TABLE_LOCATION = "location";
    public static final String TABLE_TEAM = "teams";
    public static final String TABLE_USER = "users";
    /**
     * The only table built without the common KEY_ID column. Its rows are identified by the
     * composite key declared in CREATE_TABLE_USER_X_TEAM.
     */
    public static final String TABLE_USER_X_TEAM = "user_x_team";
    public static final String TABLE_CHAT = "chats";
    public static final String TABLE_LAYER = "layers";
    public static final String TABLE_USER_LOCATION = "user_location";
    public static final String TABLE_NOTIFICATION = "notification";
    public static final String TABLE_UNREAD = "unread";
    public static final String TABLE_MASS_NOTIFICATION = "mass_notification";

    // Common column names
    public static final String KEY_ID = "id";

    // GEOFENCE Columns
    public static final String KEY_GEOFENCE_ID = "geofence_id";
    /**
     * Geofence rows have the numeric KEY_ID plus geofence_id as a NOT NULL UNIQUE text key. Their
     * report column is also NOT NULL, so an insert without it fails. tripped is an INTEGER column
     * because SQLite has no boolean type.
     */
    public static final String KEY_GEOFENCE_TYPE = "type";
    public static final String KEY_GEOFENCE_TRIPPED = "tripped";
    public static final String KEY_GEOFENCE_TITLE = "title";
    public static final String KEY_GEOFENCE_REPORT = "report";
    public static final String KEY_GEOFENCE_NOTES = "notes";

    // POINT columns
    public static final String KEY_POINT_ID = "point_id";
    /**
     * Same column name as KEY_GEOFENCE_ID. A point refers to its geofence by that text id, but no
     * foreign key is declared, so the database neither blocks points for unknown geofences nor
     * removes points when a geofence row is deleted.
     */
    public static final String KEY_POINT_GEOFENCE = "geofence_id";
    public static final String KEY_POINT_TRIPPED = "tripped";
    public static final String KEY_POINT_LATITUDE = "latitude";
    public static final String KEY_POINT_LONGITUDE = "longitude";

    // MESSAGE columns
    public static final String KEY_MESSAGE_ID = "message_id";
    /**
     * MessageDBManager writes chat_id and timestamp as literals in its select query. Renaming
     * KEY_MESSAGE_CHAT_ID or KEY_MESSAGE_TIMESTAMP therefore also needs that query changed.
     */
    public static final String KEY_MESSAGE_TEXT = "message";
    /**
     * Stored as REAL and read back with Cursor.getDouble, so ORDER BY on it sorts numerically
     * rather than as text.
     */
    public static final String KEY_MESSAGE_TIMESTAMP = "timestamp";
    public static final String KEY_MESSAGE_AUTHOR_ID = "author_id";
    public static final String KEY_MESSAGE_AUTHOR_NAME = "author_name";
    public static final String KEY_MESSAGE_CHAT_ID = "chat_id";

    // CONTACT column
    public static final String KEY_CONTACT_PHONE = "phone";
    /**
     * Contact rows are unique by phone, not by contact_id or account_id. synced defaults to 0 when
     * an insert leaves it out.
     */
    public static final String KEY_CONTACT_NAME = "name";
    public static final String KEY_CONTACT_SYNCED = "synced";
    public static final String KEY_CONTACT_CONTACT_ID = "contact_id";
    public static final String KEY_CONTACT_ACCOUNT_ID = "account_id";

    // LOCATION column
    public static final String KEY_LOCATION_USER = "user_id";
    public static final String KEY_LOCATION_NAME = "name";
    /**
     * ghosted and emergency are INTEGER flag columns; the same column names appear again in
     * user_location.
     */
    public static final String KEY_LOCATION_GHOSTED = "ghosted";
    public static final String KEY_LOCATION_EMERGENCY = "emergency";
    public static final String KEY_LOCATION_TRIGGER = "trigger";
    public static final String KEY_LOCATION_STALE_ON = "stale_on";
    /**
     * The column is named created_on, the same column name that KEY_USER_LOCATION_TIMESTAMP uses
     * in the other location table.
     */
    public static final String KEY_LOCATION_TIMESTAMP = "created_on";
    public static final String KEY_LOCATION_LATITUDE = "latitude";
    public static final String KEY_LOCATION_LONGITUDE = "longitude";

    // TEAM column
    public static final String KEY_TEAM_ID = "team_id";
    /**
     * Several tables use the plain column name "name". A query that joins two of them has to
     * qualify it with the table name.
     */
    public static final String KEY_TEAM_NAME = "name";

    // Users column
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "name";

    // USER X TEAM column
    public static final String KEY_USER_X_TEAM_TEAM = "team_id";
    /**
     * team_id and user_id are the same column names used by the teams and users keys. No foreign
     * keys link the tables, so membership rows can name ids that have no team or user row.
     */
    public static final String KEY_USER_X_TEAM_USER = "user_id";

    //CHATS column
    public static final String KEY_CHAT_ID = "chat_id";
    /**
     * participant is UNIQUE but nullable. Two chats cannot share a participant value, yet any
     * number of chats may leave it NULL, because SQLite does not count NULLs as duplicates.
     */
    public static final String KEY_CHAT_PARTICIPANT = "participant";
    public static final String KEY_CHAT_NAME = "name";
    /**
     * last_message holds text only. Nothing in this schema links it to a row of the messages
     * table.
     */
    public static final String KEY_CHAT_MESSAGE = "last_message";
    public static final String KEY_CHAT_TIMESTAMP = "timestamp";

    //LAYERS column
    public static final String KEY_LAYER_ID = "layer_id";
    public static final String KEY_LAYER_NAME = "name";
    public static final String KEY_LAYER_TYPE = "type";

    //USER_LOCATION columns
    public static final String KEY_USER_LOCATION_GHOSTED = "ghosted";
    public static final String KEY_USER_LOCATION_EMERGENCY = "emergency";
    public static final String KEY_USER_LOCATION_STATE = "state";
    public static final String KEY_USER_LOCATION_BATTERY = "battery";
    public static final String KEY_USER_LOCATION_ACCURACY = "accuracy";
    public static final String KEY_USER_LOCATION_TIMESTAMP = "created_on";
    public static final String KEY_USER_LOCATION_STALE = "stale_on";
    public static final String KEY_USER_LOCATION_TRIGGER = "trigger";
    public static final String KEY_USER_LOCATION_LATITUDE = "latitude";
    public static final String KEY_USER_LOCATION_LONGITUDE = "longitude";

    //NOTIFICATION columns
    public static final String KEY_NOTIFICATION_ID = "message_id";
    /**
     * The notification table reuses the column names message_id, message, chat_id and timestamp
     * from the messages table. KEY_NOTIFICATION_ID maps to message_id, and NotificationDBManager
     * fills it from Notification.messageId.
     */
    public static final String KEY_NOTIFICATION_NAME = "name";
    public static final String KEY_NOTIFICATION_MESSAGE = "message";
    public static final String KEY_NOTIFICATION_CHAT = "chat_id";
    public static final String KEY_NOTIFICATION_TIMESTAMP = "timestamp";

    //UNREAD columns
    public static final String KEY_CHAT_UNREAD_CHAT = "unread_chat_id";
    /**
     * One counter row per chat, keyed by unread_chat_id. The total starts at 0 when an insert
     * leaves it out.
     */
    public static final String KEY_CHAT_UNREAD_TOTAL = "unread_chat_total";

    //MASS NOTIFICATION columns
    public static final String KEY_MASS_NOTIFICATION_ID = "mn_id";
    public static final String KEY_MASS_NOTIFICATION_CONTENT = "mn_content";
    /**
     * Queries must use this constant, because the column is created under exactly the spelling
     * written here.
     */
    public static final String KEY_MASS_NOTIFICATION_TITLE = "mn_tittle";
    public static final String KEY_MASS_NOTIFICATION_AUTHOR = "mn_author";
    public static final String KEY_MASS_NOTIFICATION_AUTHOR_NAME = "mn_author_name";
    /**
     * Dates are kept as REAL, like the other time columns in this schema.
     */
    public static final String KEY_MASS_NOTIFICATION_DATE = "mn_date";

    // Table Create Statements
    private static final String CREATE_TABLE_GEOFENCE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_GEOFENCE
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_GEOFENCE_ID + " TEXT NOT NULL UNIQUE, "
                    + KEY_GEOFENCE_TYPE + " TEXT, "
                    + KEY_GEOFENCE_TRIPPED + " INTEGER, "
                    + KEY_GEOFENCE_TITLE + " TEXT, "
                    + KEY_GEOFENCE_REPORT + " TEXT NOT NULL, "
                    + KEY_GEOFENCE_NOTES + " TEXT "
                    + ");";

    /**
     * Every create statement uses IF NOT EXISTS. Running onCreate against a database that already
     * has some of these tables only adds the missing ones and leaves the existing ones unchanged.
     */
    private static final String CREATE_TABLE_POINT =
            "CREATE TABLE IF NOT EXISTS " + TABLE_POINT
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_POINT_ID + " TEXT NOT NULL UNIQUE, "
                    + KEY_POINT_GEOFENCE + " TEXT NOT NULL, "
                    + KEY_POINT_TRIPPED + " INTEGER, "
                    + KEY_POINT_LATITUDE + " REAL, "
                    + KEY_POINT_LONGITUDE + " REAL "
                    + ");";

    /**
     * message_id is NOT NULL UNIQUE. This is why MessageDBManager's CONFLICT_REPLACE insert
     * replaces an earlier row with the same message_id instead of adding a second one. An insert
     * without a message_id is rejected.
     */
    private static final String CREATE_TABLE_MESSAGE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_MESSAGE_ID + " TEXT NOT NULL UNIQUE, "
                    + KEY_MESSAGE_TEXT + " TEXT, "
                    + KEY_MESSAGE_AUTHOR_ID + " TEXT, "
                    + KEY_MESSAGE_AUTHOR_NAME + " TEXT, "
                    + KEY_MESSAGE_CHAT_ID + " TEXT, "
                    + KEY_MESSAGE_TIMESTAMP + " REAL "
                    + ");";

    /**
     * temporal reuses the message column names but has no message_id and no UNIQUE column.
     * Identical rows can therefore be stored any number of times, each with its own KEY_ID.
     */
    private static final String CREATE_TABLE_TEMPORAL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_TEMPORAL
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_MESSAGE_TEXT + " TEXT, "
                    + KEY_MESSAGE_AUTHOR_ID + " TEXT, "
                    + KEY_MESSAGE_CHAT_ID + " TEXT, "
                    + KEY_MESSAGE_TIMESTAMP + " REAL "
                    + ");";

    private static final String CREATE_TABLE_CONTACT =
            "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_CONTACT_PHONE + " TEXT NOT NULL UNIQUE, "
                    + KEY_CONTACT_NAME + " TEXT, "
                    + KEY_CONTACT_SYNCED + " INTEGER DEFAULT 0, "
                    + KEY_CONTACT_CONTACT_ID + " TEXT, "
                    + KEY_CONTACT_ACCOUNT_ID + " TEXT "
                    + ");";

    /**
     * user_id is NOT NULL UNIQUE, so this table holds at most one row per user. A CONFLICT_REPLACE
     * insert for a known user would replace that user's previous row.
     */
    private static final String CREATE_TABLE_LOCATION =
            "CREATE TABLE IF NOT EXISTS " + TABLE_LOCATION
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_LOCATION_USER + " TEXT NOT NULL UNIQUE, "
                    + KEY_LOCATION_NAME + " TEXT, "
                    + KEY_LOCATION_GHOSTED + " INTEGER, "
                    + KEY_LOCATION_EMERGENCY + " INTEGER, "
                    + KEY_LOCATION_TRIGGER + " TEXT, "
                    + KEY_LOCATION_STALE_ON + " REAL, "
                    + KEY_LOCATION_TIMESTAMP + " REAL, "
                    + KEY_LOCATION_LATITUDE + " REAL, "
                    + KEY_LOCATION_LONGITUDE + " REAL "
                    + ");";

    /**
     * Like users below, teams pairs the numeric KEY_ID with a NOT NULL UNIQUE text id, so the same
     * team id cannot be stored twice.
     */
    private static final String CREATE_TABLE_TEAM =
            "CREATE TABLE IF NOT EXISTS " + TABLE_TEAM
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_TEAM_ID + " TEXT NOT NULL UNIQUE, "
                    + KEY_TEAM_NAME + " TEXT "
                    + ");";

    private static final String CREATE_TABLE_USER =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USER
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_USER_ID + " TEXT NOT NULL UNIQUE, "
                    + KEY_USER_NAME + " TEXT "
                    + ");";

    /**
     * The composite primary key on team_id and user_id rejects a repeated pair. One user can still
     * belong to many teams, and one team can hold many users.
     */
    private static final String CREATE_TABLE_USER_X_TEAM =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USER_X_TEAM
                    + "(" + KEY_USER_X_TEAM_TEAM + " TEXT NOT NULL, "
                    + KEY_USER_X_TEAM_USER + " TEXT NOT NULL, "
                    + " PRIMARY KEY (" + KEY_USER_X_TEAM_TEAM + ", " + KEY_USER_X_TEAM_USER + ")"
                    + ");";

    /**
     * chats are unique by chat_id, and also by participant whenever one is set.
     */
    private static final String CREATE_TABLE_CHAT =
            "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_CHAT_ID + " TEXT NOT NULL UNIQUE, "
                    + KEY_CHAT_PARTICIPANT + " TEXT UNIQUE, "
                    + KEY_CHAT_NAME + " TEXT, "
                    + KEY_CHAT_MESSAGE + " TEXT, "
                    + KEY_CHAT_TIMESTAMP + " REAL"
                    + ");";

    private static final String CREATE_TABLE_LAYER =
            "CREATE TABLE IF NOT EXISTS " + TABLE_LAYER
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_LAYER_ID + " TEXT NOT NULL UNIQUE, "
                    + KEY_LAYER_NAME + " TEXT, "
                    + KEY_LAYER_TYPE + " TEXT "
                    + ");";

    /**
     * user_location has no user column and no UNIQUE key. Every insert adds a new row identified
     * only by KEY_ID, unlike the location table.
     */
    private static final String CREATE_TABLE_USER_LOCATION =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USER_LOCATION
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_USER_LOCATION_GHOSTED + " INTEGER, "
                    + KEY_USER_LOCATION_EMERGENCY + " INTEGER, "
                    + KEY_USER_LOCATION_STATE + " INTEGER, "
                    + KEY_USER_LOCATION_BATTERY + " REAL, "
                    + KEY_USER_LOCATION_ACCURACY + " REAL, "
                    + KEY_USER_LOCATION_TIMESTAMP + " REAL, "
                    + KEY_USER_LOCATION_STALE + " REAL, "
                    + KEY_USER_LOCATION_TRIGGER + " TEXT, "
                    + KEY_USER_LOCATION_LATITUDE + " REAL, "
                    + KEY_USER_LOCATION_LONGITUDE + " REAL "
                    + ");";

    /**
     * message_id is NOT NULL UNIQUE here too. NotificationDBManager's CONFLICT_REPLACE insert
     * therefore keeps at most one notification per message_id.
     */
    private static final String CREATE_TABLE_NOTIFICATION =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_NOTIFICATION_ID + " TEXT NOT NULL UNIQUE, "
                    + KEY_NOTIFICATION_NAME + " TEXT, "
                    + KEY_NOTIFICATION_MESSAGE + " TEXT, "
                    + KEY_NOTIFICATION_CHAT + " TEXT, "
                    + KEY_NOTIFICATION_TIMESTAMP + " REAL "
                    + ");";

    /**
     * unread_chat_id is NOT NULL UNIQUE, which gives one counter row per chat id.
     */
    private static final String CREATE_TABLE_UNREAD =
            "CREATE TABLE IF NOT EXISTS " + TABLE_UNREAD
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_CHAT_UNREAD_CHAT + " TEXT NOT NULL UNIQUE, "
                    + KEY_CHAT_UNREAD_TOTAL + " INTEGER DEFAULT 0 "
                    + ");";

    /**
     * mn_id is NOT NULL UNIQUE, so each mass notification id is stored at most once.
     */
    private static final String CREATE_TABLE_MN =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MASS_NOTIFICATION
                    + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_MASS_NOTIFICATION_ID + " TEXT NOT NULL UNIQUE, "
                    + KEY_MASS_NOTIFICATION_CONTENT + " TEXT, "
                    + KEY_MASS_NOTIFICATION_TITLE + " TEXT, "
                    + KEY_MASS_NOTIFICATION_AUTHOR + " TEXT, "
                    + KEY_MASS_NOTIFICATION_AUTHOR_NAME + " TEXT, "
                    + KEY_MASS_NOTIFICATION_DATE + " REAL "
                    + ");";

    /**
     * No file is opened here. SQLiteOpenHelper opens the file on the first getReadableDatabase or
     * getWritableDatabase call, creating or upgrading it as needed. The null argument selects the
     * default cursor factory.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist. SQLiteOpenHelper runs it inside a
     * transaction, so if any statement throws, all tables are rolled back and the version is not
     * recorded. No foreign keys are declared, so the order of these statements does not matter to
     * SQLite.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_GEOFENCE);
        db.execSQL(CREATE_TABLE_POINT);
        db.execSQL(CREATE_TABLE_MESSAGE);
        db.execSQL(CREATE_TABLE_TEMPORAL);
        db.execSQL(CREATE_TABLE_CONTACT);
        db.execSQL(CREATE_TABLE_LOCATION);
        db.execSQL(CREATE_TABLE_TEAM);
        db.execSQL(CREATE_TABLE_USER);
        db.execSQL(CREATE_TABLE_USER_X_TEAM);
        db.execSQL(CREATE_TABLE_CHAT);
        db.execSQL(CREATE_TABLE_LAYER);
        db.execSQL(CREATE_TABLE_USER_LOCATION);
        db.execSQL(CREATE_TABLE_NOTIFICATION);
        db.execSQL(CREATE_TABLE_UNREAD);
        db.execSQL(CREATE_TABLE_MN);
    }

    /**
     * oldVersion and newVersion are ignored: any upgrade drops all fifteen tables, losing every
     * row, and then rebuilds them through onCreate. DROP TABLE IF EXISTS lets this run even when
     * an older schema lacked some of these tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POINT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPORAL + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEAM + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_X_TEAM + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAYER + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_LOCATION + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_UNREAD + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MASS_NOTIFICATION + ";");

        // create new tables
        onCreate(db);
    }
}
