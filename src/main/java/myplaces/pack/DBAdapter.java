/*
 * Stores a places app's data in one SQLite file: a places table of named, typed, rated locations
 * with coordinates, plus side tables for tags, tag privacy flags, one saved request,
 * category/element/value settings, a password record and fsq ids. A caller builds the adapter with
 * a Context, calls open() before anything else because every method goes through the db field that
 * open() sets, and calls close() when done. Places arrive from local edits or from a server JSON
 * sync that matches rows by id_server and rebuilds their tags from the type text. Query methods
 * assemble WHERE clauses from arrays of ids, qualities, prices, cities and tags, and return
 * cursors already moved to the first row.
 */
package myplaces.pack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one DatabaseHelper and one open database handle, so a fresh instance must be
 * opened before use.
 */
public class DBAdapter {
    //place variables
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_QUALITY = "quality";
    public static final String KEY_PRICE = "price";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_COMMENTS = "comments";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_CITY = "address_city";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_IDSERVER = "id_server";
    public static final String KEY_TIMESTAMP = "time_stamp";

    //setting variables
    public static final String KEY_SETTING_CATEGORY = "category";
    public static final String KEY_SETTING_ELEMENT = "element";
    public static final String KEY_SETTING_VALUE = "value";

    private static final String TAG = "DBAdapter";
    /**
     * SQLiteOpenHelper uses this name for the database file inside the app's private storage.
     */
    static final String DATABASE_NAME = "places_db";
    private static final String DATABASE_TABLE_places = "places";
    private static final String DATABASE_TABLE_Types = "types";
    private static final String DATABASE_TABLE_Tags = "tags";
    private static final String DATABASE_TABLE_TagsSettings = "tagsSettings";
    private static final String DATABASE_TABLE_Request = "request";
    private static final String DATABASE_TABLE_FsqTable = "fsqTable";
    private static final String DATABASE_TABLE_Settings = "settings";
    /**
     * In tagsSettings each tag name carries a private flag; getTagsSettings and testTag read these
     * two columns.
     */
    private static final String DATABASE_CREATE_TagsSettings = "create table tagsSettings (_id integer primary key autoincrement, tag text not null, private boolean not null);";
    /**
     * The id column of tags holds a places _id, not the tag row's own key; tagsInBound joins on it
     * and deleteTagsPlace deletes by it.
     */
    private static final String DATABASE_CREATE_Tags = "create table tags (_id integer primary key autoincrement, id integer not null, tag text not null);";
    /**
     * Each setting is a category/element pair with a flag. Some readers use element itself as the
     * stored value, for example the sync timing and the version string.
     */
    private static final String DATABASE_CREATE_Settings = "create table settings (_id integer primary key autoincrement, category text not null, element text not null, value boolean not null);";
    /**
     * The request table is used as a single row with _id 1, inserted by onCreate and rewritten by
     * updateRequest.
     */
    private static final String DATABASE_CREATE_Request = "create table request (_id integer primary key autoincrement, request text not null);";
    private static final String DATABASE_CREATE_Types = "create table types (_id integer primary key autoincrement, Types text not null);";
    private static final String DATABASE_CREATE_FsqTab = "create table fsqTable (_id integer primary key autoincrement, fsq_id text not null);";
    private static final String DATABASE_CREATE_PassCode = "create table password (_id integer primary key autoincrement, username text not null, useremail text not null, password text not null);";
    /**
     * Column order here fixes the column indexes of SELECT * cursors such as getAllPlaces and
     * getSyncPlaces. Columns added later by addColum are appended after phone.
     */
    private static final String DATABASE_CREATE = "create table places (_id integer primary key autoincrement, name text not null, type text not null, quality float not null, price float not null, longitude real not null, latitude real not null, comments text not null, address text not null, address_city text not null, id_server integrer not null , time_stamp text not null, phone text);";
    private static final String DATABASE_CREATE_FriendsPlaces = "create table placesFriends (_id integer primary key autoincrement, name text not null, type text not null, quality float not null, price float not null, longitude real not null, latitude real not null, comments text not null, address text not null, address_city text not null, usermail text not null);";
    private static final String DELETE_TagsSettings = "drop table tagsSettings";
    private static final String DELETE_Tags = "drop table tags;";
    private static final String DELETE_Settings = "drop table settings;";
    private static final String DELETE_Password = "drop table password;";

    private static final String TABLE_EMPTY = "delete from places;";
    /**
     * SQLiteOpenHelper runs onUpgrade only when this number is higher than the version stored in
     * the file.
     */
    private static final int DATABASE_VERSION = 1;


    private DatabaseHelper DBHelper;
    /**
     * Stays null until open() runs. Every public method except close() goes through it.
     */
    private SQLiteDatabase db;
    private final Context context;

    /**
     * Constructor
     */
    public DBAdapter(Context ctx) {
        context = ctx;

        // The helper does not touch the file yet. The file is created or opened on the first
        // getWritableDatabase call in open().
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Open the database connection.
     *
     * @return this
     * @throws SQLException
     */
    public DBAdapter open() throws SQLException {
        // On the first call for a new file this runs DatabaseHelper.onCreate. If the file cannot
        // be opened for writing, it throws an SQLiteException.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //complete types table creation
    public void CreateTypes() {
        // The create statement has no IF NOT EXISTS, so calling this a second time throws before
        // any seed row is added. Callers must know the table is absent.
        db.execSQL(DATABASE_CREATE_Types);

        ContentValues initialValues = new ContentValues();
        initialValues.put("Types", "Café");
        db.insert(DATABASE_TABLE_Types, null, initialValues);

        // Reusing the same ContentValues needs the clear, so that the second insert carries only
        // the new Types value.
        initialValues.clear();
        initialValues.put("Types", "Restaurant");
        db.insert(DATABASE_TABLE_Types, null, initialValues);
    }

    //create placesFriends table for the first time use
    public void createFriendsPlacesTable(){
        // Throws SQLException if placesFriends already exists. Nothing in this class checks for it
        // first.
        db.execSQL(DATABASE_CREATE_FriendsPlaces);
    }

    public void createFsqTable()
    {
        // onCreate already makes fsqTable, so on a fresh database this throws. testFsqTable lets a
        // caller check first.
        db.execSQL(DATABASE_CREATE_FsqTab);
    }

    //close database
    public void close() {
        // Closes the helper's database. The db field still points at the closed handle, so open()
        // must be called again before any further query.
        DBHelper.close();
    }

    //delete all the elements of the places table
    public void Clear() {
        // Empties places through execSQL and reports no count. deleteAllPlaces does the same job
        // and returns the number of rows removed.
        DeleteTable(db);
    }

    //empty the places table
    private void DeleteTable(SQLiteDatabase db) {
        db.execSQL(TABLE_EMPTY);
    }

    //create a new place and if successful return the new rowId, return 0 if the place is already recorded
    public long insertPlace(String name, String type, float quality, float price, double longitude, double latitude, String comments, String address, String address_city, int id_server, String timestamp, String phone) {

        // Stays 0 when a matching place is found, so a return of 0 means a duplicate was skipped.
        // db.insert returns -1 on an insert error and the new row id on success.
        long test = 0;

        //test if the place is already in the database and returns the cursor
        Cursor mCursor = null;
        try {
            // A duplicate means the same name plus exactly the same longitude and latitude,
            // written into the SQL through Java's double-to-text form. Single quotes are doubled
            // so a name such as Joe's stays inside the literal. A null name throws
            // NullPointerException here.
            String SQL = "SELECT * from places where name = '" + name.replace("'", "''") + "' and longitude=" + longitude + " and latitude=" + latitude + ";";
            mCursor = db.rawQuery(SQL, null);
        } catch (SQLException mSQLException) {
            // After a failed check mCursor stays null, and the condition below still lets the
            // insert go ahead.
            Log.e("BDA", mSQLException.toString());
        }

        //checks that the place has not been already recorded
        if (mCursor == null || mCursor.getCount() <= 0) {

            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_NAME, name);
            initialValues.put(KEY_TYPE, type);
            initialValues.put(KEY_QUALITY, quality);
            initialValues.put(KEY_PRICE, price);
            initialValues.put(KEY_LONGITUDE, longitude);
            initialValues.put(KEY_LATITUDE, latitude);
            initialValues.put(KEY_COMMENTS, comments);
            initialValues.put(KEY_ADDRESS, address);
            initialValues.put(KEY_CITY, address_city);
            initialValues.put(KEY_IDSERVER, id_server);
            initialValues.put(KEY_TIMESTAMP, timestamp);
            initialValues.put(KEY_PHONE, phone);

            // Fills every places column, including id_server and time_stamp. A local place with an
            // empty timestamp is what getSyncPlaces later returns.
            test = db.insert(DATABASE_TABLE_places, null, initialValues);
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return test;
    }

    //delete a particular row of the database
    public boolean deletePlace(long rowId) {

        // _id is the primary key, so at most one row matches. The result is true only when that
        // row existed.
        return db.delete(DATABASE_TABLE_places, KEY_ROWID + "="
                + rowId, null) > 0;
    }

    //delete all the elements of the places table
    public int deleteAllPlaces() {
        // The clause "1" is true for every row, so all rows are deleted and the count of removed
        // rows is returned.
        return db.delete(DATABASE_TABLE_places, "1", null);
    }

    //return the cursor with all the places sort by name
    public Cursor getPlaces() {
        Cursor mCursor = null;
        try {
            // The explicit column list fixes the indexes callers read: 0 _id, 1 name, 2 type, 3
            // quality, 4 price, 5 longitude, 6 latitude, 7 comments, 8 address, 9 city, 10
            // id_server, 11 time_stamp, 12 phone. NOCASE sorts "apple" before "Bakery".
            String SQL = "SELECT " + KEY_ROWID + ", " + KEY_NAME + ", " + KEY_TYPE + ", " +
                    KEY_QUALITY + ", " + KEY_PRICE + ", " + KEY_LONGITUDE + ", " +
                    KEY_LATITUDE + ", " + KEY_COMMENTS + ", " + KEY_ADDRESS + ", " +
                    KEY_CITY + ", " + KEY_IDSERVER + ", " + KEY_TIMESTAMP + ", " + KEY_PHONE + " " +
                    "FROM " + DATABASE_TABLE_places + " ORDER BY " + KEY_NAME + " COLLATE NOCASE;";

            mCursor = db.rawQuery(SQL, null);
        } catch (SQLException mSQLException) {
            Log.e("BDA", mSQLException.toString());
        }
        if (mCursor != null) {
            // On an empty result moveToFirst returns false and the cursor stays before the first
            // row. Callers must check getCount before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //return the cursor with all the places
    public Cursor getAllPlaces() {
        Cursor mCursor = null;
        try {
            // SELECT * follows the table's physical column order, so columns appended by addColum
            // come last.
            String SQL = "SELECT * FROM " + DATABASE_TABLE_places + ";";

            mCursor = db.rawQuery(SQL, null);
        } catch (SQLException mSQLException) {
            Log.e("BDA", mSQLException.toString());
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //return the cursor with all the places which have no server id or time stamp
    public Cursor getSyncPlaces() {

        Cursor mCursor = null;
        try {
            // Picks up places not yet acknowledged by the server: a null or empty id_server, or a
            // null or empty time_stamp. Rows that existed before addColum added those columns hold
            // null there, so they are included.
            String SQL = "SELECT * FROM " + DATABASE_TABLE_places + " WHERE " + KEY_IDSERVER + " is null" + " or  " + KEY_IDSERVER + " = '' " + "or " + KEY_TIMESTAMP + " is null or " + KEY_TIMESTAMP + " = '';";

            mCursor = db.rawQuery(SQL, null);
        } catch (SQLException mSQLException) {
            Log.e("BDA", mSQLException.toString());
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //insert new type
    public long insertType(String type) {
        ContentValues initialValues = new ContentValues();
        // The column is spelled "Types" with a capital, as in DATABASE_CREATE_Types.
        initialValues.put("Types", type);
        return db.insert(DATABASE_TABLE_Types, null, initialValues);
    }

    //return the type table
    public Cursor getTypes() throws SQLException {
        // Sorted by Types with the default binary collation, so capitalised names come before
        // lowercase ones.
        Cursor mCursor = db.query(DATABASE_TABLE_Types, new String[]
                        {"_id", "Types"},
                null, null, null, null, "Types");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //return the non-duplicated type from the places table
    public Cursor getUsedTypes() throws SQLException {

        // GROUP BY type returns one row per distinct type text. SQLite takes _id from some row in
        // each group, so it names one place of that type, not the type itself.
        String SQL = "SELECT DISTINCT _id, type FROM places GROUP BY type ORDER BY type COLLATE NOCASE;";

        Cursor mCursor = db.rawQuery(SQL, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //return the cursor with all the informations on place
    public Cursor getPlace(long rowId) throws SQLException {
        // _id is unique, so the cursor holds one row or none. Its columns are in the same order as
        // in getPlaces, phone included.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_places, new String[]
                                {KEY_ROWID,
                                        KEY_NAME,
                                        KEY_TYPE,
                                        KEY_QUALITY,
                                        KEY_PRICE,
                                        KEY_LONGITUDE,
                                        KEY_LATITUDE,
                                        KEY_COMMENTS,
                                        KEY_ADDRESS,
                                        KEY_CITY,
                                        KEY_IDSERVER,
                                        KEY_TIMESTAMP,
                                        KEY_PHONE},
                        KEY_ROWID + "=" + rowId,
                        null,
                        null,
                        null,
                        null,
                        null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //return a list of all the places satisfying the request order by name
    public Cursor getSelectPlaces(String request) throws SQLException {
        // request is used unchanged as the WHERE clause, so the caller must pass valid SQL with
        // its values already quoted. The phone column is not selected, so this cursor has indexes
        // 0 to 11, and name is sorted case-sensitively.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_places, new String[]
                                {KEY_ROWID,
                                        KEY_NAME,
                                        KEY_TYPE,
                                        KEY_QUALITY,
                                        KEY_PRICE,
                                        KEY_LONGITUDE,
                                        KEY_LATITUDE,
                                        KEY_COMMENTS,
                                        KEY_ADDRESS,
                                        KEY_CITY,
                                        KEY_IDSERVER,
                                        KEY_TIMESTAMP},
                        request,
                        null,
                        null,
                        null,
                        KEY_NAME,
                        null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //return the list of places of a particular type
    public Cursor selectByType(String type) throws SQLException {
        // Matches the whole type text exactly, so a place typed "café, bar" is not returned for
        // "café". String.valueOf turns a null type into the text "null".
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_places, new String[]
                                {KEY_ROWID,
                                        KEY_NAME,
                                        KEY_TYPE,
                                        KEY_QUALITY,
                                        KEY_PRICE,
                                        KEY_LONGITUDE,
                                        KEY_LATITUDE,
                                        KEY_COMMENTS,
                                        KEY_ADDRESS,
                                        KEY_CITY,
                                        KEY_IDSERVER,
                                        KEY_TIMESTAMP},
                        KEY_TYPE + "=?",
                        new String[]{String.valueOf(type)},
                        null,
                        null,
                        KEY_NAME,
                        null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    //check that the type exist
    public boolean testType(String type) throws SQLException {
        // Looks in places, not in the types table, so it is true only while at least one place has
        // exactly this type text.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_places, new String[]
                                {KEY_ROWID,
                                        KEY_NAME,
                                        KEY_TYPE,
                                        KEY_QUALITY,
                                        KEY_PRICE,
                                        KEY_LONGITUDE,
                                        KEY_LATITUDE,
                                        KEY_COMMENTS,
                                        KEY_ADDRESS,
                                        KEY_CITY,
                                        KEY_IDSERVER,
                                        KEY_TIMESTAMP},
                        KEY_TYPE + "=?",
                        new String[]{String.valueOf(type)},
                        null,
                        null,
                        KEY_NAME,
                        null);
        mCursor.moveToFirst();
        if (mCursor.getCount() == 0) {
            return false;
        } else {
            return true;
        }
    }

    //return the list of place according to particular conditions on quality and price
    public Cursor selectByRating(String request) throws SQLException {
        // As in getSelectPlaces, request is a raw WHERE clause placed into the query without
        // changes.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_places, new String[]
                                {KEY_ROWID,
                                        KEY_NAME,
                                        KEY_TYPE,
                                        KEY_QUALITY,
                                        KEY_PRICE,
                                        KEY_LONGITUDE,
                                        KEY_LATITUDE,
                                        KEY_COMMENTS,
                                        KEY_ADDRESS,
                                        KEY_CITY,
                                        KEY_IDSERVER,
                                        KEY_TIMESTAMP},
                        request,
                        null,
                        null,
                        null,
                        KEY_NAME,
                        null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //to update a particular place
    public boolean updatePlace(long rowId, String name, String type,
                               float quality, float price, double longitude, double latitude,
                               String comments, String address, String address_city, String phone) {
        // id_server and time_stamp are left untouched, so an edited place keeps its server link
        // and is not listed again by getSyncPlaces.
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_TYPE, type);
        args.put(KEY_QUALITY, quality);
        args.put(KEY_PRICE, price);
        args.put(KEY_LONGITUDE, longitude);
        args.put(KEY_LATITUDE, latitude);
        args.put(KEY_COMMENTS, comments);
        args.put(KEY_ADDRESS, address);
        args.put(KEY_CITY, address_city);
        args.put(KEY_PHONE, phone);
        return db.update(DATABASE_TABLE_places, args,
                KEY_ROWID + "=" + rowId, null) > 0;
    }

    //record the last request done on the table
    public boolean updateRequest(String request) {
        ContentValues args = new ContentValues();
        args.put("request", request);
        // Writes only the row with _id 1, which onCreate seeds with "none". If that row is
        // missing, nothing is stored and false is returned.
        return db.update(DATABASE_TABLE_Request, args,
                "_id=1", null) > 0;
    }

    //get the last request recorded
    public Cursor getRequest() throws SQLException
    {
        // Normally yields the single seeded row. Column 1 holds the last recorded request text.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_Request, new String[]
                                {"_id",
                                        "request"},
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    //check the existence of the password table
    public boolean TestPassCode() {
        // A missing password table makes the query throw an SQLiteException, a subclass of
        // SQLException, which becomes false. An empty but existing table still gives true.
        try {
            Cursor mCursor = db.query("password", new String[]
                            {"_id",
                                    "username",
                                    "useremail",
                                    "password"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (mCursor == null) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    //create the password table
    public boolean createPassword() {
        try {
            // If the table already exists, the thrown error is swallowed, so the method returns
            // true whether or not the table was created.
            db.execSQL(DATABASE_CREATE_PassCode);
        } catch (SQLException e) {
        }
        return true;
    }

    //add the password
    public void AddPassword(String username, String email, String password) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("username", username);
        initialValues.put("useremail", email);
        initialValues.put("password", password);
        // The three values are inserted as given, with no check for an earlier row, so repeated
        // calls add more rows.
        db.insert("password", null, initialValues);
    }

    //return the password from the table
    public Cursor getPassword() {
        // Returns null when the table does not exist. The cursor is not positioned, so callers
        // must move it before reading.
        try {
            Cursor mCursor = db.query("password", new String[]
                            {"_id",
                                    "username",
                                    "useremail",
                                    "password"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (mCursor == null) {
                return null;
            } else {
                return mCursor;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    //remove the password table
    public boolean deletePassword() {
        try {
            // An error such as a missing table is caught and not passed on, so the result is true
            // in every case.
            db.execSQL(DELETE_Password);
        } catch (SQLException e) {
            e.getMessage().toString();
        }
        return true;
    }

    //check the existence of the settings table
    public boolean TestSettings() {
        // Same existence test as TestPassCode, applied to the settings table, which onCreate does
        // not create.
        try {
            Cursor mCursor = db.query(DATABASE_TABLE_Settings, new String[]
                            {"_id",
                                    "category",
                                    "element",
                                    "value"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (mCursor == null) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    //creates the settings table
    public boolean createSettings() {
        try {
            // The settings table is made only here, so the sharing, sync, version and type setting
            // methods depend on this having run.
            db.execSQL(DATABASE_CREATE_Settings);
        } catch (SQLException e) {
            e.getMessage().toString();
        }
        return true;
    }

    //delete the settings table
    public boolean deleteSettings() {
        try {
            db.execSQL(DELETE_Settings);
        } catch (SQLException e) {
            e.getMessage().toString();
        }
        return true;
    }

    //add a new boolean setting
    public long addSetting(String category, String element, boolean value) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SETTING_CATEGORY, category);
        initialValues.put(KEY_SETTING_ELEMENT, element);
        initialValues.put(KEY_SETTING_VALUE, value);
        // Adds a row even when the same category and element already exist, so readers that take
        // the first match may see an older row.
        return db.insert(DATABASE_TABLE_Settings, null, initialValues);
    }


    //delete a particular boolean setting
    public int deleteSetting(String type) {
        // Matches on element alone, in any category. deleteSetting("share") also removes the
        // sharing/share row. Returns the number of rows removed.
        return db.delete(DATABASE_TABLE_Settings,
                KEY_SETTING_ELEMENT + "=?", new String[]{String.valueOf(type)});
    }

    //check the status of the sharing settings
    public boolean TestSharing() {
        try {
            // The result is false for a missing table, a missing row, or a stored value of 0. Only
            // a stored 1 gives true.
            Cursor mCursor = db.query(DATABASE_TABLE_Settings, new String[]
                            {"_id",
                                    "category",
                                    "element",
                                    "value"},
                    "category='sharing' and element='share'",
                    null,
                    null,
                    null,
                    null,
                    null);

            if (mCursor == null) {
                return false;
            } else {
                if (mCursor.getCount() != 0) {
                    mCursor.moveToFirst();
                    // If several rows match, only the first one decides the result.
                    return mCursor.getString(3).equals("1");
                } else {
                    return false;
                }
            }
        } catch (SQLException e) {
            return false;
        }
    }

    //check the status of the sharing menu setting
    public boolean TestMenuSharing() {
        try {
            // Same lookup as TestSharing for the menu/sharing pair. A missing settings table
            // throws inside the query and returns false through the catch.
            Cursor mCursor = db.query(DATABASE_TABLE_Settings, new String[]
                            {"_id",
                                    "category",
                                    "element",
                                    "value"},
                    "category='menu' and element='sharing'",
                    null,
                    null,
                    null,
                    null,
                    null);

            if (mCursor == null) {
                return false; //cursor null
            } else {
                if (mCursor.getCount() != 0) {
                    mCursor.moveToFirst();
                    return mCursor.getString(3).equals("1");
                } else {
                    return false; //retour false
                }
            }
        } catch (SQLException e) {
            return false; //exception
        }
    }

    //update the sharing menu setting, or add it if missing
    public boolean updateMenuSharing(boolean value) {
        try {
            // Works as update-or-insert: the query only decides which branch runs. The update's
            // clause matches on category alone, so every row in category 'menu' receives these
            // three values.
            Cursor mCursor = db.query(DATABASE_TABLE_Settings, new String[]
                            {"_id",
                                    "category",
                                    "element",
                                    "value"},
                    "category='menu' and element='sharing'",
                    null,
                    null,
                    null,
                    null,
                    null);
            if (mCursor == null) {
                return false;
            } else {
                Boolean test;
                if (mCursor.getCount() != 0) {
                    ContentValues args = new ContentValues();
                    args.put("category", "menu");
                    args.put("element", "sharing");
                    args.put("value", value);
                    test = db.update(DATABASE_TABLE_Settings, args,
                            "category='menu'", null) > 0;
                } else {
                    ContentValues args = new ContentValues();
                    args.put("category", "menu");
                    args.put("element", "sharing");
                    args.put("value", value);
                    // Reached on first use, when no menu/sharing row exists yet. db.insert returns
                    // -1 on failure, which makes the result false.
                    test = db.insert(DATABASE_TABLE_Settings, null, args) > 0;
                }
                return test;
            }


        } catch (SQLException e) {
            return false;
        }
    }

    //update the sharing settings
    public boolean updateSharing(boolean share) {
        try {
            // Same update-or-insert pattern as updateMenuSharing, keyed on the sharing/share row.
            Cursor mCursor = db.query(DATABASE_TABLE_Settings, new String[]
                            {"_id",
                                    "category",
                                    "element",
                                    "value"},
                    "category='sharing' and element='share'",
                    null,
                    null,
                    null,
                    null,
                    null);
            if (mCursor == null) {

                return false;
            } else {
                Boolean test;
                if (mCursor.getCount() != 0) {
                    ContentValues args = new ContentValues();
                    args.put("category", "sharing");
                    args.put("element", "share");
                    args.put("value", share);
                    // Matches by category only, so every 'sharing' row takes element 'share' and
                    // the new value.
                    test = db.update(DATABASE_TABLE_Settings, args,
                            "category='sharing'", null) > 0;
                } else {
                    ContentValues args = new ContentValues();
                    args.put("category", "sharing");
                    args.put("element", "share");
                    args.put("value", share);
                    test = db.insert(DATABASE_TABLE_Settings, null, args) > 0;
                }
                return test;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    //update sync setting
    public boolean updateSyncTiming(String time) {
        try {
            // The timing text is stored in the element column with value 1. updateSyncTiming("30")
            // followed by getSyncTiming() returns "30".
            Cursor mCursor = db.query(DATABASE_TABLE_Settings, new String[]
                            {"_id",
                                    "category",
                                    "element",
                                    "value"},
                    "category='sync'",
                    null,
                    null,
                    null,
                    null,
                    null);
            if (mCursor == null) {
                ContentValues args = new ContentValues();
                args.put(KEY_SETTING_CATEGORY, "sync");
                args.put(KEY_SETTING_ELEMENT, time);
                args.put(KEY_SETTING_VALUE, true);
                return db.insert(DATABASE_TABLE_Settings, null, args) > 0;
            } else {
                if (mCursor.getCount() != 0) {
                    ContentValues args = new ContentValues();
                    args.put(KEY_SETTING_CATEGORY, "sync");
                    args.put(KEY_SETTING_ELEMENT, time);
                    args.put(KEY_SETTING_VALUE, true);
                    // Every row in category 'sync' is rewritten to the new timing, so a single
                    // timing remains after the update.
                    return db.update(DATABASE_TABLE_Settings, args,
                            "category='sync'", null) > 0;
                } else {
                    ContentValues args = new ContentValues();
                    args.put(KEY_SETTING_CATEGORY, "sync");
                    args.put(KEY_SETTING_ELEMENT, time);
                    args.put(KEY_SETTING_VALUE, true);
                    return db.insert(DATABASE_TABLE_Settings, null, args) > 0;
                }
            }

        } catch (SQLException e) {
            return false;
        }
    }

    //get sync setting
    public String getSyncTiming() {
        try {
            // Column 2 is element, where updateSyncTiming keeps the timing text. Only rows with
            // value 1 count. A missing row or table gives null.
            Cursor mCursor = db.query(DATABASE_TABLE_Settings, new String[]
                            {"_id",
                                    "category",
                                    "element",
                                    "value"},
                    "category='sync' and value=1",
                    null,
                    null,
                    null,
                    null,
                    null);
            if (mCursor == null) {
                return null;
            } else {
                if (mCursor.getCount() != 0) {
                    mCursor.moveToFirst();
                    return mCursor.getString(2);
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            return null;
        }
    }

    //update the search all setting stored in row 3
    public boolean updateSearchAll(boolean search) {
        // Targets the settings row whose _id is 3, whatever that row currently holds. If the table
        // has fewer rows, nothing changes and false is returned.
        ContentValues args = new ContentValues();
        args.put("category", "search");
        args.put("element", "all");
        args.put("value", search);
        return db.update(DATABASE_TABLE_Settings, args,
                "_id=3", null) > 0;
    }

    //get the search all setting
    public Cursor getSearchAll() {
        try {
            // Returns every 'search' row. With none, moveToFirst leaves the cursor before the
            // first row, so callers need getCount.
            Cursor mCursor =
                    db.query(true, DATABASE_TABLE_Settings, new String[]
                                    {"_id",
                                            "category",
                                            "element",
                                            "value"},
                            "category='search'",
                            null,
                            null,
                            null,
                            null,
                            null);

            if (mCursor != null) {
                mCursor.moveToFirst();
                return mCursor;
            } else {
                return null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    //check the sharing status for a particular type
    public boolean testSharedType(String type) {
        // Only the presence of a 'type' row for this element counts; its value column is not read.
        // A missing settings table throws here, since there is no catch.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_Settings, new String[]
                                {"_id",
                                        "category",
                                        "element",
                                        "value"},
                        "category='type' and element=?",
                        new String[]{String.valueOf(type)},
                        null,
                        null,
                        null,
                        null);

        return mCursor.getCount() != 0;
    }

    //test the version of the application has been run before
    public String testVersion() {
        // Column 2 holds the version string written by updateVersion. "0" stands for no recorded
        // version. This throws if the settings table does not exist.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_Settings, new String[]
                                {"_id",
                                        "category",
                                        "element",
                                        "value"},
                        "category='version'",
                        null,
                        null,
                        null,
                        null,
                        null);
        if (mCursor.getCount() != 0) {
            mCursor.moveToFirst();
            return mCursor.getString(2);
        } else {
            return "0";
        }
    }

    //update the version of the application
    public boolean updateVersion(String version) {
        ContentValues args = new ContentValues();
        args.put("category", "version");
        args.put("element", version);
        args.put("value", true);
        // Update first, and insert only when no row changed. The first call therefore creates the
        // version row and later calls rewrite it.
        Boolean test = db.update(DATABASE_TABLE_Settings, args,
                "category='version'", null) > 0;

        if (!test) {
            test = db.insert(DATABASE_TABLE_Settings, null, args) > 0;

        }
        return test;
    }

    //get sharing status for all types
    public Cursor getSharedTypes() {
        // Each row's element column is a type name. The cursor is returned unpositioned.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_Settings, new String[]
                                {"_id",
                                        "category",
                                        "element",
                                        "value"},
                        "category='type'",
                        null,
                        null,
                        null,
                        null,
                        null);
        if (mCursor == null) {
            return null;
        } else {
            return mCursor;
        }
    }

    //add a tag according to a particular type
    public boolean addTagfromType(String type, String tags[]) {
        // Every place whose type equals the argument gets one tags row per entry of tags. With
        // three such places and tags {"coffee","wifi"}, six rows are inserted. Existing tag rows
        // are kept, so calling again duplicates them.
        String SQL = "SELECT " + KEY_ROWID + ", " + KEY_TYPE + " FROM " + DATABASE_TABLE_places + " WHERE " + KEY_TYPE + "=?";
        Cursor mCursor = db.rawQuery(SQL, new String[]{String.valueOf(type)});

        if (mCursor != null) {
            mCursor.moveToFirst();
            for (int i = 0; i < mCursor.getCount(); i++) {

                for (int j = 0; j < tags.length; j++) {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("id", mCursor.getInt(0));
                    initialValues.put("tag", tags[j]);
                    db.insert(DATABASE_TABLE_Tags, null, initialValues);
                }
                mCursor.moveToNext();
            }
            // Insert results are not checked, so both branches report true.
            return true;
        } else {
            return true;
        }
    }

    //update type from places table
    public boolean updateTypePlaces(String oldType, String tags[]) {
        // Joins the tags with ", ", so {"bar","pub"} becomes "bar, pub". cleanTags can split that
        // text back into the same lowercase array. tags must have at least one element, or tags[0]
        // throws.
        String newType = tags[0];
        for (int i = 1; i < tags.length; i++) {
            newType += ", " + tags[i];
        }

        ContentValues args = new ContentValues();
        args.put(KEY_TYPE, newType);

        // Rewrites the type of every place whose type equals oldType exactly. The result is true
        // when at least one place changed.
        return db.update(DATABASE_TABLE_places, args,
                KEY_TYPE + "=?", new String[]{String.valueOf(oldType)}) > 0;
    }

    //create tags table
    public boolean createTagsTab() {
        try {
            // onCreate already makes tags, so on a database it created this fails, and the error
            // is swallowed.
            db.execSQL(DATABASE_CREATE_Tags);
        } catch (SQLException e) {
            e.getMessage().toString();
        }
        return true;
    }

    //create tags setting table
    public boolean createTagsSettingsTab() {
        try {
            db.execSQL(DATABASE_CREATE_TagsSettings);
        } catch (SQLException e) {
            e.getMessage().toString();
        }
        return true;
    }

    //test the existence of the tags table
    public boolean TestTags() {
        // The query throws when the tags table is missing, and that becomes false. An empty table
        // still gives true.
        try {
            Cursor mCursor = db.query(DATABASE_TABLE_Tags, new String[]{
                            "id",
                            "tag"},
                    null,       //condition
                    null,       //cond arguments
                    null,       //group by
                    null,       //having
                    null,       //order by
                    null);
            if (mCursor == null) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    //return all the distinct tags for the list
    public Cursor getTags() throws SQLException {
        // GROUP BY tag returns each tag text once, in binary sort order.
        Cursor mCursor =
                db.query(DATABASE_TABLE_Tags, new String[]{
                                "tag"},
                        null,       //condition
                        null,       //cond arguments
                        "tag",      //group by
                        null,       //having
                        "tag",      //order by
                        null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //return the setting table
    public Cursor getTagsSettings() {
        // Grouping gives one row per tag. If a tag was added more than once, SQLite picks the
        // private value from one of its rows.
        Cursor mCursor =
                db.query(DATABASE_TABLE_TagsSettings, new String[]{
                                "tag",
                                "private"},
                        null,       //condition
                        null,       //cond arguments
                        "tag",       //group by
                        null,       //having
                        "tag",      //order by
                        null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    //remove the table
    public boolean deleteTags() {
        try {
            db.execSQL(DELETE_Tags);
        } catch (SQLException e) {
            e.getMessage().toString();
        }
        return true;
    }

    //remove the settings table
    public boolean deleteTagsSettings() {
        try {
            // Drops the table itself, unlike deleteAllTagsSettings, which only removes its rows. A
            // later addTagSetting fails until createTagsSettingsTab runs again.
            db.execSQL(DELETE_TagsSettings);
        } catch (SQLException e) {
        }
        return true;
    }


    //add a new tag according to a particular id
    public long addTag(int id, String tag) {
        // id is a places _id. There is no duplicate check, so the same tag can be linked to a
        // place twice.
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", id);
        initialValues.put("tag", tag);
        return db.insert(DATABASE_TABLE_Tags, null, initialValues);
    }

    //add a new tag setting
    public long addTagSetting(String tag, boolean priv) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tag", tag);
        initialValues.put("private", priv);
        return db.insert(DATABASE_TABLE_TagsSettings, null, initialValues);
    }

    //test that the sepcific tag exists
    public Cursor testTag(String tag) {
        // Returns a cursor rather than a boolean: a count of 0 means the tag has no settings row,
        // otherwise column 1 holds its private flag.
        Cursor mCursor =
                db.query(DATABASE_TABLE_TagsSettings, new String[]{
                                "tag",
                                "private"},
                        "tag=?",       //condition
                        new String[]{String.valueOf(tag)},       //cond arguments
                        "tag",       //group by
                        null,       //having
                        "tag",      //order by
                        null);
        if (mCursor != null) {
            mCursor.moveToFirst();

        } else {
            mCursor = null;
        }
        return mCursor;
    }

    //delete tags for a particular place according of its rank
    public int deleteTagsPlace(long rank) {

        // rank is a places _id. All of that place's tag rows are removed, and the count is
        // returned.
        return db.delete(DATABASE_TABLE_Tags,
                "id=" + rank, null);
    }

    //return all the tags according to an array of ranks
    public String[] getTagsSelection(int rank[]) {
        // rank {4,9} becomes "id=4 OR id=9". rank must be non-empty, or rank[0] throws.
        String SQL = "id=" + rank[0];
        for (int i = 1; i < rank.length; i++) {
            SQL += " OR id=" + rank[i];
        }

        Cursor mCursor =
                db.query(DATABASE_TABLE_Tags, new String[]{
                                "tag"},
                        SQL,       //condition
                        null,       //cond arguments
                        "tag",       //group by
                        null,       //having
                        "tag",      //order by
                        null);

        String[] tags = null;
        // tags stays null when no tag is linked to any of the ids. Otherwise it holds each
        // distinct tag once, sorted.
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();


            tags = new String[mCursor.getCount()];
            for (int i = 0; i < mCursor.getCount(); i++) {
                tags[i] = mCursor.getString(0);
                mCursor.moveToNext();
            }
        }
        mCursor.close();
        return tags;
    }

    //return the ranks according to a list of tags
    public int[] getPlacesIdsOnTags(String[] tag) {
        // LIKE without added wildcards compares the whole tag, ignoring case for ASCII letters. A
        // % or _ inside a tag still acts as a wildcard.
        String SQL = "tag LIKE ?";

        Cursor mCursor =
                db.query(DATABASE_TABLE_Tags, new String[]{
                                "id"},
                        SQL,       //condition
                        new String[]{tag[0]},       //cond arguments
                        "id",       //group by
                        null,       //having
                        "id",      //order by
                        null);

        // null is returned only when the first tag matches nothing, and an empty array when a
        // later tag leaves no place. tag must hold at least one element.
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            int[] ids = new int[mCursor.getCount()];

            for (int i = 0; i < mCursor.getCount(); i++) {
                ids[i] = mCursor.getInt(0);
                mCursor.moveToNext();
            }

            //loops throught all the tags, until no place is left
            for (int i = 1; i < tag.length && ids.length > 0; i++) {
                SQL = "tag LIKE ? AND (id=" + ids[0];
                for (int j = 1; j < ids.length; j++) {
                    SQL += " OR id=" + ids[j];
                }
                SQL += ")";

                mCursor =
                        db.query(DATABASE_TABLE_Tags, new String[]{
                                        "id"},
                                SQL,       //condition
                                new String[]{tag[i]},       //cond arguments
                                "id",       //group by
                                null,       //having
                                "id",      //order by
                                null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    int[] ids2 = new int[mCursor.getCount()];
                    for (int j = 0; j < mCursor.getCount(); j++) {
                        ids2[j] = mCursor.getInt(0);
                        mCursor.moveToNext();
                    }
                    // Replacing ids with the narrower set lets the loop condition stop at once
                    // when no place remains.
                    ids = ids2;
                }

            }

            return ids;
        } else {
            return null;
        }
    }

    //return the places according to the rank and all the quality, price and city
    public Cursor getPlacesOnIds(int[] ids_rank, int[] quality, int[] price, String[] city) {
        // ids_rank must be non-empty. Quality and price arrays of length 5 or more mean any value
        // and add no clause. A first city of "***all***" disables the city filter.
        String request = "(" + KEY_ROWID + "=" + ids_rank[0];

        for (int i = 1; i < ids_rank.length; i++) {
            request += " OR " + KEY_ROWID + "=" + ids_rank[i];
        }
        request += ")";

        //looks for quality
        if (quality.length < 5) {
            // quality {4,5} adds " AND (quality=4 OR quality=5)". An empty array is shorter than
            // 5, so quality[0] throws.
            request += " AND (" + KEY_QUALITY + "=" + quality[0];
            for (int i = 1; i < quality.length; i++) {
                request += " OR " + KEY_QUALITY + "=" + quality[i];
            }
            request += ")";
        }

        //looks for the price
        if (price.length < 5) {
            request += " AND (" + KEY_PRICE + "=" + price[0];
            for (int i = 1; i < price.length; i++) {
                request += " OR " + KEY_PRICE + "=" + price[i];
            }
            request += ")";
        }

        //looks for the city
        String[] cityArgs = null;
        if (!city[0].equals("***all***")) {
            request += " AND (" + KEY_CITY + " LIKE ?";
            for (int i = 1; i < city.length; i++) {
                request += " OR " + KEY_CITY + " LIKE ?";
            }
            request += ")";
            // The city array is passed as the bind arguments, one per LIKE placeholder, so their
            // counts always agree.
            cityArgs = city;
        }

        // The selected columns stop at the city column: indexes 0 to 9, without id_server,
        // time_stamp or phone.
        String SQL = "SELECT " + KEY_ROWID + ", " + KEY_NAME + ", " + KEY_TYPE + ", " +
                KEY_QUALITY + ", " + KEY_PRICE + ", " + KEY_LONGITUDE + ", " +
                KEY_LATITUDE + ", " + KEY_COMMENTS + ", " + KEY_ADDRESS + ", " +
                KEY_CITY + " " +
                "FROM " + DATABASE_TABLE_places + " WHERE " + request + " ORDER BY " + KEY_NAME + " COLLATE NOCASE;";

        Cursor mCursor = db.rawQuery(SQL, cityArgs);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //return the non duplicated cities
    public Cursor getCities() {
        // A distinct query over one column returns each city text once. No order is given.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_places, new String[]{KEY_CITY},
                        null,   //selection
                        null,   //selectionArgs
                        null,   //groupby
                        null,   //having
                        null,   //orderby
                        null);  //limit
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //return the places according to the quality, price and city
    public Cursor getPlacesOnQualityPriceCity(int[] quality, int[] price, String[] city) {
        //creates the request to sort the quality
        String request = "";

        //goes through to returns quality according to the range
        if (quality.length < 5) {
            // Same filter rules as getPlacesOnIds, without the id list. Here the WHERE clause can
            // end up empty.
            request += "(" + KEY_QUALITY + "=" + quality[0];
            for (int i = 1; i < quality.length; i++) {
                request += " OR " + KEY_QUALITY + "=" + quality[i];
            }
            request += ")";
        }

        //returns price according the range
        if (price.length < 5) {
            // Adds AND only when the quality clause above was written, so the request never starts
            // with AND.
            if (quality.length < 5) {
                request += " AND ";
            }
            request += "(" + KEY_PRICE + "=" + price[0];

            for (int i = 1; i < price.length; i++) {
                request += " OR " + KEY_PRICE + "=" + price[i];
            }
            request += ")";
        }

        //test the city
        String[] cityArgs = null;
        if (!city[0].equals("***all***")) {
            // Adds AND only if an earlier clause exists, so a city-only filter becomes just
            // "(address_city LIKE ?)".
            if (!request.equals("")) {
                request += " AND ";
            }
            request += "(" + KEY_CITY + " LIKE ?";

            for (int i = 1; i < city.length; i++) {
                request += " OR " + KEY_CITY + " LIKE ?";
            }
            request += ")";
            cityArgs = city;
        }

        String SQL = "SELECT " + KEY_ROWID + ", " + KEY_NAME + ", " + KEY_TYPE + ", " +
                KEY_QUALITY + ", " + KEY_PRICE + ", " + KEY_LONGITUDE + ", " +
                KEY_LATITUDE + ", " + KEY_COMMENTS + ", " + KEY_ADDRESS + ", " +
                KEY_CITY + " " +
                "FROM " + DATABASE_TABLE_places + (request.equals("") ? "" : " WHERE " + request) + " ORDER BY " + KEY_NAME + " COLLATE NOCASE;";

        Cursor mCursor = db.rawQuery(SQL, cityArgs);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    //delete all the tags settings
    public void deleteAllTagsSettings() {
        // Removes every row but keeps the table, so addTagSetting works right afterwards.
        db.delete(DATABASE_TABLE_TagsSettings, null, null);
    }

    //return the number of the place according to the bounds of the map
    public int numberPlacesBound(Double nelat, Double nelng, Double swlat, Double swlng) {
        // BETWEEN includes its bounds and needs the low value first. A box whose swlng is greater
        // than nelng, one crossing the 180th meridian, counts 0.
        String SQL = "Select * FROM " + DATABASE_TABLE_places + " WHERE " + KEY_LATITUDE + " between " + swlat + " and " + nelat + " and " + KEY_LONGITUDE + " between " + swlng + " and " + nelng + ";";
        Cursor mCursor = db.rawQuery(SQL, null);

        if (mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    //return the tags present on the visible map
    public String[] tagsInBound(Double nelat, Double nelng, Double swlat, Double swlng) {
        String[] tags = null;

        // Joins tags.id to places._id and keeps each tag of a place inside the box once. The
        // bounds follow the same rule as numberPlacesBound.
        String SQL = "Select distinct tags." +
                "tag" + " FROM " + DATABASE_TABLE_places + " inner join " + DATABASE_TABLE_Tags + " on " + DATABASE_TABLE_Tags + "." + "id" + " = " + DATABASE_TABLE_places + "." + KEY_ROWID + " WHERE " + DATABASE_TABLE_places + "." + KEY_LATITUDE + " between " + swlat + " and " + nelat + " and " + DATABASE_TABLE_places + "." + KEY_LONGITUDE + " between " + swlng + " and " + nelng + ";";
        Cursor mCursor = db.rawQuery(SQL, null);

        if (mCursor != null && mCursor.getCount() > 0) {
            tags = new String[mCursor.getCount()];

            mCursor.moveToFirst();
            for (int i = 0; i < mCursor.getCount(); i++) {
                tags[i] = mCursor.getString(0);
                mCursor.moveToNext();
            }

            // Both branches return tags, which is still null when nothing matched.
            return tags;
        } else {
            return tags;
        }
    }

    //record a foursquare id
    public void addFsqId(String id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("fsq_id", id);
        // No duplicate check is done here. testFsqPlace reports whether an id is already stored.
        db.insert(DATABASE_TABLE_FsqTable, null, initialValues);
    }

    //test that the foursquare place has already been recorded
    public boolean testFsqPlace(String id) {
        Cursor mCursor =
                db.query(DATABASE_TABLE_FsqTable, new String[]{
                                "fsq_id"},
                        "fsq_id=?",       //condition
                        new String[]{String.valueOf(id)},       //cond arguments
                        null,       //group by
                        null,       //having
                        null,      //order by
                        null);
        boolean test = false;

        // True when at least one row holds this exact fsq id.
        if (mCursor != null && mCursor.getCount() > 0) {
            test = true;
        }

        return test;
    }

    //test the existence of the foursquare table
    public boolean testFsqTable() {
        // sqlite_master lists every schema object, so a row named fsqTable shows that the table
        // exists.
        String SQL = "SELECT name FROM sqlite_master WHERE name ='fsqTable';";

        Cursor mCursor = db.rawQuery(SQL, null);

        boolean test = false;

        if (mCursor != null && mCursor.getCount() > 0) {
            test = true;
        }

        return test;
    }

    //add a column to the places table according to the name
    public void addColum(String name) {
        // Only "server", "time" and "phone" change the schema; any other name does nothing. Adding
        // a column that already exists throws SQLException. Existing rows get null in the new
        // column.
        if (name.equals("server")) {
            String queryId = "ALTER TABLE places ADD COLUMN " + KEY_IDSERVER + " INTEGER;";
            db.execSQL(queryId);
        } else if (name.equals("time")) {
            String queryTime = "ALTER TABLE places ADD COLUMN " + KEY_TIMESTAMP + " TEXT";
            db.execSQL(queryTime);
        } else if (name.equals("phone")) {
            String queryTime = "ALTER TABLE places ADD COLUMN " + KEY_PHONE + " TEXT";
            db.execSQL(queryTime);
        }
    }

    //update the table by adding all the id from the servers
    public boolean addIds(JSONObject ids, String timestamp) throws JSONException {
        // Keys are local row ids as text and values are server ids. {"12": 340} sets id_server 340
        // and the timestamp on _id 12. An empty object skips the loop and returns true.
        JSONArray dataColumns = ids.names();

        Boolean test = true;
        for (int i = 0; i < ids.length(); i++) {
            ContentValues args = new ContentValues();
            // A key that is not a decimal number throws NumberFormatException and ends the whole
            // pass.
            int row_database = Integer.parseInt(dataColumns.getString(i));
            args.put(KEY_IDSERVER, ids.getInt(dataColumns.getString(i)));
            args.put(KEY_TIMESTAMP, timestamp);
            // A key with no matching row makes the result false, but the remaining keys are still
            // written.
            test &= db.update(DATABASE_TABLE_places, args,
                    KEY_ROWID + "=" + row_database, null) > 0;
        }

        return test;
    }

    //insert new places from the server array
    public boolean updateServer(JSONArray array, String timestamp) throws JSONException {
        Boolean test = true;
        for (int i = 0; i < array.length(); i++) {

            JSONObject new_place = array.getJSONObject(i);

            // Each JSON "_id" is a server id. testIdServer maps it to a local _id, with 0 meaning
            // the place is new here.
            int idLocal = testIdServer(new_place.getInt(KEY_ROWID));
            if (idLocal > 0) {
                // Each place is updated and retagged even after an earlier one failed; test then
                // stays false.
                test = updatePlaceServer(new_place.getInt(KEY_ROWID),
                        new_place.getString(KEY_NAME),
                        new_place.getString(KEY_TYPE),
                        new_place.getInt(KEY_QUALITY),
                        new_place.getInt(KEY_PRICE),
                        new_place.getDouble(KEY_LONGITUDE),
                        new_place.getDouble(KEY_LATITUDE),
                        new_place.getString(KEY_COMMENTS),
                        new_place.getString(KEY_ADDRESS),
                        new_place.getString(KEY_CITY),
                        new_place.getString(KEY_PHONE),
                        timestamp) && test;
                // Tags are rebuilt under the local id, since the tags table links to places _id
                // and not to id_server.
                String[] tagsPlace = cleanTags(new_place.getString(KEY_TYPE));
                test = updateTags(idLocal, tagsPlace) && test;

            } else {
                // The server's "_id" becomes id_server. insertPlace returns 0 when a place with
                // the same name and coordinates already exists, and that counts as a failure
                // below.
                long rowId = insertPlace(new_place.getString(KEY_NAME),
                        new_place.getString(KEY_TYPE),
                        new_place.getInt(KEY_QUALITY),
                        new_place.getInt(KEY_PRICE),
                        new_place.getDouble(KEY_LONGITUDE),
                        new_place.getDouble(KEY_LATITUDE),
                        new_place.getString(KEY_COMMENTS),
                        new_place.getString(KEY_ADDRESS),
                        new_place.getString(KEY_CITY),
                        new_place.getInt(KEY_ROWID),
                        timestamp,
                        new_place.getString(KEY_PHONE));

                if (rowId > 0) {
                    //add the tags
                    String[] tagsPlace = cleanTags(new_place.getString(KEY_TYPE));
                    // In this branch the result of the tag update does not affect test.
                    updateTags((int) rowId, tagsPlace);
                } else {
                    test = false;
                }
            }

        }

        return test;
    }

    //test if the id is already present
    public int testIdServer(int id_server) {
        // Returns the first local _id linked to this server id, or 0. AUTOINCREMENT ids start at
        // 1, so 0 never names a real row.
        Cursor mCursor =
                db.query(DATABASE_TABLE_places, new String[]{KEY_ROWID},
                        KEY_IDSERVER + "=" + id_server,   //selection
                        null,   //selectionArgs
                        null,   //groupby
                        null,   //having
                        null,   //orderby
                        null);  //limit

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                int idLocal = mCursor.getInt(0);
                mCursor.close();
                return idLocal;
            } else {
                mCursor.close();
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Rows are matched by id_server, so Id is a server id. Unlike updatePlace, this also
     * overwrites time_stamp.
     */
    public boolean updatePlaceServer(long Id, String name, String type,
                                     float quality, float price, double longitude, double latitude,
                                     String comments, String address, String address_city,
                                     String phone, String time) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_TYPE, type);
        args.put(KEY_QUALITY, quality);
        args.put(KEY_PRICE, price);
        args.put(KEY_LONGITUDE, longitude);
        args.put(KEY_LATITUDE, latitude);
        args.put(KEY_COMMENTS, comments);
        args.put(KEY_ADDRESS, address);
        args.put(KEY_CITY, address_city);
        args.put(KEY_PHONE, phone);
        args.put(KEY_TIMESTAMP, time);

        return db.update(DATABASE_TABLE_places, args,
                KEY_IDSERVER + "=" + Id, null) > 0;
    }

    //delete the tags according to ID and add the new ones
    public boolean updateTags(int id, String[] tags) {
        Boolean test = true;
        // The old tags of the place are deleted before any new ones are added, so a place can be
        // left with fewer tags than given.
        deleteTagsPlace(id);

        for (int i = 0; i < tags.length; i++) {
            // Once one insert fails, test is false and the && stops evaluating, so addTag is not
            // called for the remaining tags.
            if (!(test && addTag(id, tags[i]) > 0)) {
                test = false;
            }
        }
        return test;
    }

    //cleans the tags from the types
    public String[] cleanTags(String type) {
        // Lowercases, trims trailing spaces and commas, splits on commas, then trims leading
        // spaces from each part. "Café, Bar , " becomes "café, bar" and then {"café","bar"}.
        // Java's split drops trailing empty parts, but "a,,b" keeps an empty middle tag.
        String type_place = type.toLowerCase();

        for (int i = 0; i < type_place.length(); i++) {
            int length = type_place.length();
            String lastChar = type_place.substring(length - 1, length);
            if (lastChar.equals(" ") || lastChar.equals(",")) {
                type_place = type_place.substring(0, length - 1);
            } else {
                break;
            }
        }

        String[] placeTags = type_place.split(",");

        for (int i = 0; i < placeTags.length; i++) {
            for (int j = 0; j < placeTags[i].length(); j++) {
                if (placeTags[i] != " " && placeTags[i].startsWith(" ")) {
                    placeTags[i] = placeTags[i].substring(1);
                } else {
                    break;
                }
            }
        }
        return placeTags;
    }


    /**
     * SQLiteOpenHelper calls this class on the first getWritableDatabase. It decides whether the
     * schema must be created or upgraded.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once for a new file. Only places, tags, tagsSettings, request and fsqTable are
            // made here; settings, types, password and placesFriends come from the explicit create
            // methods.
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE_Tags);
            db.execSQL(DATABASE_CREATE_TagsSettings);
            db.execSQL(DATABASE_CREATE_Request);
            db.execSQL(DATABASE_CREATE_FsqTab);

            ContentValues initialValues = new ContentValues();
            // Seeds the row with _id 1 that updateRequest rewrites and getRequest returns.
            initialValues.put("request", "none");
            db.insert(DATABASE_TABLE_Request, null, initialValues);
        }

        /**
         * Called only when DATABASE_VERSION is higher than the version recorded in the file. At
         * version 1 it does not run for a file this helper created.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS titles");
            onCreate(db);
        }
    }
}
