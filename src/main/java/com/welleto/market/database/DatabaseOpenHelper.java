/*
 * Opens the download database at version 1 through one lazily created helper, and on first
 * creation builds the download and download_detail tables and a trigger inside a single
 * transaction. The url column is UNIQUE, so a second insert with the same url fails, which is the
 * case BaseDatabase.insertOrThrow handles. Deleting a download row makes the trigger delete every
 * download_detail row whose download_id equals its id.
 */
package com.welleto.market.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welleto.market.util.PBLog;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "download.db";

	private static DatabaseOpenHelper g_DBOpenHelper = null;

	private DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the helper on the first call and returns that same instance afterwards; later
	 * context arguments are ignored.
	 */
	public static DatabaseOpenHelper getInstance(Context context) {
		if (null == g_DBOpenHelper) {
			g_DBOpenHelper = new DatabaseOpenHelper(context);
		}
		return g_DBOpenHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// If any statement throws, setTransactionSuccessful is skipped, so endTransaction rolls
		// everything back and the SQLException reaches whoever opened the database.
		try {
			db.beginTransaction();
			PBLog.d("create database");
			for (String s : SQLScript.TABLE_SQL) {
				db.execSQL(s);
			}

			for (String s : SQLScript.TRIGGER_SQL)
				db.execSQL(s);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException("create database failed...");
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * SQL text that onCreate runs in order: both tables first, then the trigger that refers to
	 * both.
	 */
	private static class SQLScript {

		private static final String DOWNLOAD_TABLE = "CREATE TABLE IF NOT EXISTS download "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "file_name TEXT NOT NULL,"
				+ "file_path TEXT NOT NULL,"
				+ "url TEXT UNIQUE NOT NULL,"
				+ "pkg_name TEXT,"
				+ "version TEXT,"
				+ "total_size INTEGER DEFAULT 0,"
				+ "network_type INTEGER,"
				+ "request_time INTEGER,"
				+ "download_status INTEGER DEFAULT 0,"
				+ "extra_data TEXT , "
				+ "app_name TEXT , "
				+ "icon_url TEXT , "
				+ "auto_download INTEGER DEFAULT 1 , "
				+ "dispatcher_count INTEGER DEFAULT 1 , " + "failed_count INTEGER DEFAULT 0"
				+ ");";

		private static final String DOWNLOAD_DETAIL_TABLE = "CREATE TABLE IF NOT EXISTS download_detail"
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "download_id INTEGER NOT NULL,"
				+ "download_index INTEGER NOT NULL,"
				+ "from_position INTEGER NOT NULL,"
				+ "to_position INTEGER NOT NULL,"
				+ "buffer_received INTEGER NOT NULL);";

		private static final String DOWNLOAD_TRIGGER = "CREATE TRIGGER IF NOT EXISTS "
				+ "download_trigger DELETE ON download BEGIN "
				+ "DELETE FROM download_detail where download_id = old.id;END;";

		private static final String[] TABLE_SQL = { DOWNLOAD_TABLE,
				DOWNLOAD_DETAIL_TABLE, };

		private static final String[] TRIGGER_SQL = { DOWNLOAD_TRIGGER };

	}

}
