/*
 * Keeps the local SQLite database of devices per user and of file paths per device. Every public
 * method goes through db(), which builds one SQLiteOpenHelper for the application context and
 * returns a writable database. values() and devices() map device rows to and from DeviceVO. The
 * device table is keyed by (user_id, did) and the file table by (did, path), so adding an existing
 * key replaces that row instead of adding a second one.
 */
package com.welteren.gcd10000.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.FileVO;

import java.util.ArrayList;
import java.util.List;

/**
 * The local database: the devices of each user and the files saved for the devices.
 */
public class DBManager {
    private static final String DB_NAME = "welteren.db";
    private static final int DB_VERSION = 1;
    private static DBHelper helper;
    private static Context helperContext;

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE device (user_id TEXT NOT NULL, did TEXT NOT NULL, id INTEGER, username TEXT, "
                    + "password TEXT, name TEXT, PRIMARY KEY (user_id, did))");
            db.execSQL("CREATE TABLE file (did TEXT NOT NULL, path TEXT NOT NULL, PRIMARY KEY (did, path))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db(Context context) {
        // The helper is rebuilt only when the application context differs from the one it was
        // built with. Comparing application contexts lets every activity and fragment of the app
        // share one helper.
        if (helper == null || helperContext != context.getApplicationContext()) {
            helperContext = context.getApplicationContext();
            helper = new DBHelper(helperContext);
        }
        // getWritableDatabase creates the file and runs onCreate on first use, so the tables exist
        // before any query below.
        return helper.getWritableDatabase();
    }

    private static ContentValues values(DeviceVO vo) {
        ContentValues values = new ContentValues();
        values.put("user_id", vo.getUserId());
        values.put("did", vo.getDid());
        // id is an Integer, so a null id is stored as SQL NULL, and devices() reads it back as
        // null.
        values.put("id", vo.getId());
        values.put("username", vo.getUsername());
        values.put("password", vo.getPassword());
        values.put("name", vo.getName());
        return values;
    }

    public static void addDevice(Context context, DeviceVO vo) {
        // CONFLICT_REPLACE removes any row with the same user_id and did before inserting, so
        // adding a device twice updates it.
        db(context).insertWithOnConflict("device", null, values(vo), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void updateDevice(Context context, DeviceVO vo) {
        // Matches on the primary key. Unlike addDevice, this writes nothing when no such row
        // exists.
        db(context).update("device", values(vo), "user_id = ? AND did = ?", new String[] {vo.getUserId(), vo.getDid()});
    }

    /** Deletes the device of vo's user with vo's DID. */
    public static void deleteDevices(Context context, DeviceVO vo) {
        db(context).delete("device", "user_id = ? AND did = ?", new String[] {vo.getUserId(), vo.getDid()});
    }

    /** The devices of vo's user. */
    public static List<DeviceVO> findDevices(Context context, DeviceVO vo) {
        return devices(db(context).query("device", null, "user_id = ?", new String[] {vo.getUserId()}, null, null, "rowid"));
    }

    /** At most limit devices of vo's user, from the start-th on. */
    public static List<DeviceVO> findBatchDevices(Context context, DeviceVO vo, int start, int limit) {
        // Rows come in rowid order, which is insertion order. With start 10 and limit 10 this
        // returns the 11th to 20th device; an offset past the end gives an empty list.
        return devices(db(context).rawQuery("SELECT * FROM device WHERE user_id = ? ORDER BY rowid LIMIT ? OFFSET ?",
                new String[] {vo.getUserId(), String.valueOf(limit), String.valueOf(start)}));
    }

    private static List<DeviceVO> devices(Cursor cursor) {
        List<DeviceVO> list = new ArrayList<DeviceVO>();
        try {
            // Reads every row. The finally block closes the cursor even when getColumnIndexOrThrow
            // throws for a missing column.
            while (cursor.moveToNext()) {
                DeviceVO vo = new DeviceVO(cursor.getString(cursor.getColumnIndexOrThrow("user_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("did")));
                int id = cursor.getColumnIndexOrThrow("id");
                // isNull is checked first because getInt does not report NULL, and that difference
                // would otherwise be lost.
                vo.setId(cursor.isNull(id) ? null : cursor.getInt(id));
                vo.setUsername(cursor.getString(cursor.getColumnIndexOrThrow("username")));
                vo.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
                vo.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                list.add(vo);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public static void addFileInfo(Context context, FileVO vo) {
        ContentValues values = new ContentValues();
        values.put("did", vo.getDid());
        values.put("path", vo.getPath());
        // Same replace-on-conflict rule as addDevice, here on the (did, path) key.
        db(context).insertWithOnConflict("file", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteFileInfo(Context context, FileVO vo) {
        db(context).delete("file", "did = ? AND path = ?", new String[] {vo.getDid(), vo.getPath()});
    }
}
