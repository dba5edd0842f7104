/*
 * Keeps the downloader's SQLite file behind one shared helper and wraps its raw operations.
 * onCreate builds seven tables: download rows, statistics, per-section downloads, sent comments,
 * gift codes and two caches. onUpgrade either adds what a known old version lacks or drops and
 * rebuilds everything. The generic insert, delete, update and query methods catch SQLiteException
 * and return -1 or null instead of throwing. queryStatus, queryFileName and the no-argument query
 * read the config table by package name or in full. Each data method opens the database itself
 * through getWritableDatabase, so callers need only getInstance.
 */
package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.welleto.market.util.PBLog;

public class ArchiveMonitorDownloadDatabase extends SQLiteOpenHelper {

    private static final String TAG = "ArchiveDownloadDatabase";
    public static final String CONFIG_TABLE_NAME = "config";

    /**
     * Column names shared with callers; they must match the literal names in the CREATE statements
     * below, because the SQL strings do not use these constants.
     */
    public static final String CONFIG_FIELD_ID = "_id";
    public static final String CONFIG_FIELD_FILENAME = "filename";
    public static final String CONFIG_FIELD_TARGET_FILENAME = "target";
    public static final String CONFIG_FIELD_PACKAGE_NAME = "packagename";
    public static final String CONFIG_FIELD_FILEPATH = "filepath";
    public static final String CONFIG_FIELD_APPNAME = "appname";
    public static final String CONFIG_FIELD_STATUS = "status";
    public static final String CONFIG_FIELD_TOTALSIZE = "totalsize";
    /**
     * Same column as CONFIG_FIELD_TOTALSIZE, so either constant reads the totalsize column.
     */
    public static final String CONFIG_FIELD_TOTAL_SIZE = "totalsize";
    /**
     * Names the downloaded column, which only the subConfig table defines.
     */
    public static final String CONFIG_FIELD_DOWNLOAD_SIZE = "downloaded";
    public static final String CONFIG_FIELD_APKURL = "apkurl";
    public static final String CONFIG_FIELD_RANGE = "range";
    public static final String Config_FIELD_ICONURL = "iconurl"; // 图标url
    public static final String CONFIG_FIELD_MULTITHREAD = "multithread";
    public static final String CONFIG_FIELD_LAST_NETTYPE = "lastnettype";
    public static final String CONFIG_FIELD_COMBID = "combid";

    public static final String APP_GIFTCODE_TABLE = "gift";

    /**
     * These section columns are defined only in the subConfig table.
     */
    public static final String CONFIG_FIELD_SECTIONID = "sid";
    public static final String CONFIG_FIELD_SECTION_START = "start";
    public static final String CONFIG_FIELD_SECTION_END = "end";

    public static final String STATISTIC_TABLE_NAME = "statistic";
    public static final String SUBCONFIG_TABLE_NAME = "subConfig";
    public static final String CONFIG_FIELD_NOTIFICATIONID = "notificationId";
    public static final String CONFIG_FIELD_ADTYPE = "adtype";

    public static final String GIFT_CODE = "code";
    public static final String GIFT_APP_PKG = "package";
    public static final String GIFT_CODE_TIME = "timestamp";

    // 已发送的评论
    public static final String SENDED_COMMENT_TABLE = "comment";
    public static final String COMMENT_CONTENT = "content";
    public static final String COMMENT_LEVEL = "level";
    public static final String COMMENT_TIME = "timestamp";
    public static final String COMMENT_APP_ID = "app_id";

    // 缓存 表名
    public static final String CACHE_LIST_TABLE = "list_cache"; //列表
    public static final String CACHE_CATEGORY_TABLE = "category_cache"; //分类
    public static final String CACHE_SPECIAL_TABLE = "special_cache"; //专题
    public static final String CACHE_GIFT_TABLE = "gift_cache"; //礼包

    /**
     * Drop statements for the full rebuild in onUpgrade; IF EXISTS keeps them from failing when an
     * older schema never had that table.
     */
    private static final String DELETE_TABLE_CONFIG = "DROP TABLE IF EXISTS config";
    private static final String DELETE_TABLE_STATISTIC = "DROP TABLE IF EXISTS statistic";
    private static final String DELETE_TABLE_SUBCONFIG = "DROP TABLE IF EXISTS subConfig";
    private static final String DELETE_TABLE_COMMENT = "DROP TABLE IF EXISTS comment";
    private static final String DELETE_TABLE_CODES = "DROP TABLE IF EXISTS gift";
    private static final String DELETE_LISTCACHE_TABLE = "DROP TABLE IF EXISTS list_cache";
    private static final String DELETE_CATEGORYCACHE_TABLE = "DROP TABLE IF EXISTS category_cache";

    /**
     * Schemas created by onCreate; range and totalsize are declared Long, which SQLite's type
     * affinity rules give NUMERIC affinity.
     */
    private static final String CREATE_TABLE_CONFIG = "CREATE TABLE config (_id INTEGER PRIMARY KEY,filename TEXT,packagename TEXT,filepath TEXT,appname TEXT,apkurl TEXT,iconurl TEXT,status INTEGER,range Long,totalsize Long,lastnettype INTEGER,combid TEXT);";
    private static final String CREATE_TABLE_STATISTIC = "CREATE TABLE statistic (_id INTEGER PRIMARY KEY,filename TEXT,packagename TEXT,status INTEGER,notificationId INTEGER);";
    private static final String CREATE_TABLE_SUBCONFIG = "CREATE TABLE subConfig (_id INTEGER PRIMARY KEY,filename TEXT,filepath TEXT,apkurl TEXT,target TEXT,sid INTEGER,start INTEGER,end INTEGER,downloaded INTEGER,status INTEGER,lastnettype INTEGER);";
    private static final String CREATE_TABLE_COMMENT = "CREATE TABLE comment (_id INTEGER PRIMARY KEY,app_id INTEGER,content TEXT,level TEXT,timestamp TEXT);";
    private static final String CREATE_TABLE_CODES = "CREATE TABLE gift (_id INTEGER PRIMARY KEY,package TEXT,code TEXT,timestamp TEXT);";
    private static final String CREATE_LISTCACHE_TABLE = "CREATE TABLE list_cache (_id INTEGER PRIMARY KEY,type INTEGER,id INTEGER,name TEXT,icon TEXT,url TEXT,packagename TEXT,size TEXT,ver TEXT,min_sdk_version TEXT," +
          "desc TEXT,dateline TEXT,status INTEGER,category_id INTEGER,level INTEGER,corner INTEGER,has_video INTEGER,is_official INTEGER,cname TEXT,banner TEXT);";
    private static final String CREATE_CATEGORYCACHE_TABLE = "CREATE TABLE category_cache (_id INTEGER PRIMARY KEY,n TEXT,category_id INTEGER,name TEXT,icon TEXT,id INTEGER);";

    /**
     * Single shared helper, created lazily by getInstance.
     */
    private static ArchiveMonitorDownloadDatabase mInstance = null;

    /**
     * Returns the one helper; the context passed on the first call builds it, and later calls
     * ignore their argument.
     */
    public static ArchiveMonitorDownloadDatabase getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ArchiveMonitorDownloadDatabase(context);
        }
        return mInstance;
    }

    private static final String DATABASE_NAME = "dlconfig.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
     * as oldVersion and this value as newVersion.
     */
    private static final int DATABASE_VERSION = 10;

    private ArchiveMonitorDownloadDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        PBLog.i(TAG, "onCreate");
        db.execSQL(CREATE_TABLE_CONFIG);
        db.execSQL(CREATE_TABLE_STATISTIC);
        db.execSQL(CREATE_TABLE_SUBCONFIG);
        db.execSQL(CREATE_TABLE_COMMENT);
        db.execSQL(CREATE_TABLE_CODES);
        db.execSQL(CREATE_LISTCACHE_TABLE);
        db.execSQL(CREATE_CATEGORYCACHE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PBLog.i(TAG, "onUpgrade");

        if (oldVersion == 6) {
            db.execSQL(DELETE_TABLE_COMMENT);
            db.execSQL(CREATE_TABLE_COMMENT);
            createCacheTable(db, newVersion);
        } else if (oldVersion == 7) {
            db.execSQL(CREATE_TABLE_CODES);
            createCacheTable(db, newVersion);
        } else if (oldVersion == 8) {
            createCacheTable(db, newVersion);
        } else {
            db.execSQL(DELETE_TABLE_COMMENT);
            db.execSQL(DELETE_TABLE_CONFIG);
            db.execSQL(DELETE_TABLE_STATISTIC);
            db.execSQL(DELETE_TABLE_SUBCONFIG);
            db.execSQL(DELETE_TABLE_CODES);
            db.execSQL(DELETE_LISTCACHE_TABLE);
            db.execSQL(DELETE_CATEGORYCACHE_TABLE);
            onCreate(db);
        }
    }

    private void createCacheTable(SQLiteDatabase db, int newVersion) {
        // Creates the cache tables when the target version is 9 or later; for older targets
        // nothing is created.
        if (newVersion >= 9) {  // 升级后的版本号
            db.execSQL(CREATE_LISTCACHE_TABLE);
            db.execSQL(CREATE_CATEGORYCACHE_TABLE);
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails or SQLiteException is caught; failures
     * are only printed, never rethrown.
     */
    public long insert(String tableName, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        long result = -1;
        try {
            result = db.insert(tableName, nullColumnHack, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the number of rows removed, or -1 if SQLiteException was caught, so callers can tell
     * a failure from zero matches.
     */
    public int delete(String tableName, String whereClause, String[] whereArgs) {
        int count = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            count = db.delete(tableName, whereClause, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Same contract as delete: the affected-row count, 0 when nothing matched, and -1 on a caught
     * SQLiteException.
     */
    public int update(String tableName, ContentValues values, String whereClause,
            String[] whereArgs) {
        int count = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            count = db.update(tableName, values, whereClause, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Passes its arguments straight to SQLiteDatabase.query and returns null on SQLiteException;
     * otherwise the caller owns the cursor and must close it.
     */
    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = null;

        try {
            c = db.query(table, columns, selection, selectionArgs, groupBy,
                    having, orderBy);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Returns the status of the first config row whose packagename equals the argument, or -1 for
     * a null or empty name or no matching row. With no ORDER BY, SQLite decides which of several
     * duplicate rows comes first.
     */
    public int queryStatus(String packageName) {
        int status = -1;
        if (TextUtils.isEmpty(packageName)) {
            return status;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        String where = String.format("%s = ? ",
                CONFIG_FIELD_PACKAGE_NAME);
        String[] args = new String[] {
                packageName
        };

        // Selects all columns; the cursor is closed on every path, including the early return for
        // zero rows.
        Cursor cursor = db.query(CONFIG_TABLE_NAME, null, where, args, null, null,
                null);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return status;
        }
        try {
            cursor.moveToFirst();

            int index = cursor.getColumnIndex(CONFIG_FIELD_STATUS);

            status = cursor.getInt(index);
        } finally {
            cursor.close();
        }

        return status;
    }

    /**
     * Same lookup as queryStatus but reads the filename column; returns null for an empty name or
     * no match.
     */
    public String queryFileName(String packagename) {
        String filename = null;
        if (TextUtils.isEmpty(packagename)) {
            return filename;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        String where = String.format("%s = ? ",
                CONFIG_FIELD_PACKAGE_NAME);
        String[] args = new String[] {
                packagename
        };

        Cursor cursor = db.query(CONFIG_TABLE_NAME, null, where, args, null, null,
                null);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return filename;
        }
        try {
            cursor.moveToFirst();

            int index = cursor.getColumnIndex(CONFIG_FIELD_FILENAME);

            filename = cursor.getString(index);
        } finally {
            cursor.close();
        }

        return filename;
    }

    /**
     * Loads every config row, ordered by ascending _id, into an array of exactly getCount()
     * entries. Returns null when there are no rows or the query yields no cursor.
     */
    public ArchiveMonitorDownloadConfig[] query() {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = null;
        ArchiveMonitorDownloadConfig[] dlArray = null;

        try {

            c = db.query(CONFIG_TABLE_NAME, new String[] {
                "*"
            }, null, null, null, null, CONFIG_FIELD_ID + " ASC");
            if (c == null) {
                return dlArray;
            }
            if (c.getCount() == 0) {
                c.close();
                return dlArray;
            }
            // The array length is fixed from the count first, and i advances once per moveToNext,
            // so index i always matches the cursor position.
            dlArray = new ArchiveMonitorDownloadConfig[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                dlArray[i] = new ArchiveMonitorDownloadConfig();
                // getColumnIndexOrThrow throws IllegalArgumentException rather than returning -1
                // when a column is absent, so every column read here must exist in the config
                // schema.
                dlArray[i]
                        .setFilename(c.getString(c.getColumnIndexOrThrow(CONFIG_FIELD_FILENAME)));
                dlArray[i]
                        .setFilePath(c.getString(c.getColumnIndexOrThrow(CONFIG_FIELD_FILEPATH)));
                dlArray[i].setAppName(c.getString(c.getColumnIndexOrThrow(CONFIG_FIELD_APPNAME)));
                dlArray[i].setPackageName(c.getString(c
                        .getColumnIndexOrThrow(CONFIG_FIELD_PACKAGE_NAME)));
                dlArray[i].setDownloadUrl(c.getString(c.getColumnIndexOrThrow(CONFIG_FIELD_APKURL)));
                dlArray[i].setDownloadStatus(c.getInt(c.getColumnIndexOrThrow(CONFIG_FIELD_STATUS)));
                dlArray[i]
                        .setFileSize(c.getLong(c.getColumnIndexOrThrow(CONFIG_FIELD_TOTALSIZE)));
                dlArray[i].setIconUrl(c.getString(c.getColumnIndexOrThrow(Config_FIELD_ICONURL)));
                dlArray[i].setRange(c.getLong(c.getColumnIndexOrThrow(CONFIG_FIELD_RANGE)));
                dlArray[i].setLastNetType(c.getInt(c
                        .getColumnIndexOrThrow(CONFIG_FIELD_LAST_NETTYPE)));
                dlArray[i].setCombID(c.getString(c
                        .getColumnIndexOrThrow(CONFIG_FIELD_COMBID)));
                i++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        c.close();
        return dlArray;
    }
}
