/*
 * Wraps the shared SQLite database in helpers for query, insert, update, delete and transactions,
 * so subclasses only fill in a DatabaseInfo and call them. Every call fetches the database again
 * through getRDB or getWDB, and both use the single DatabaseOpenHelper instance built from the
 * application context. Failures are logged and turned into sentinel results instead of being
 * thrown: a null cursor, a count of 0 or -1, or a row id of -1. Callers pair each begin with an
 * end and call the matching set...Successful method between them, since Android rolls back a
 * transaction that ends without it.
 */
package com.welleto.market.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welleto.market.MarketApplication;
import com.welleto.market.util.PBLog;

public abstract class BaseDatabase {
	
	/**
	 * Passes every DatabaseInfo field straight to SQLiteDatabase.query and selects all columns;
	 * returns null when no database is available or the query throws, so callers must null-check
	 * and close the cursor.
	 */
	protected final Cursor query(DatabaseInfo dbInfo) {
		Cursor cursor = null;
		if (null != getRDB()) {
			try {
				cursor = getRDB().query(dbInfo.tableName, null, dbInfo.whereClause, dbInfo.selectionArgs, dbInfo.groupBy, dbInfo.having,
						dbInfo.orderBy, dbInfo.limit);
			} catch (Exception e) {
				PBLog.e("query record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
			}
		}
		return cursor;
	}
	
	/**
	 * Returns the number of rows changed, 0 when the database is unavailable, and -1 when the
	 * update throws, so 0 and -1 mark different outcomes.
	 */
	protected final int update(DatabaseInfo dbInfo, ContentValues values) {
		int count = 0;
		if (null == getWDB()) {
			count = 0;
		} else {
			try {
				count = getWDB().update(dbInfo.tableName, values, dbInfo.whereClause, dbInfo.selectionArgs);
			} catch (Exception e) {
				PBLog.e("update record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
				count = -1;
			}
		}
		return count;
	}
	
	protected final void delete(DatabaseInfo dbInfo) {
		if (null != getWDB()) {
			try {
				int deleteCount = getWDB().delete(dbInfo.tableName, dbInfo.whereClause, dbInfo.selectionArgs);
				PBLog.d(dbInfo.tableName + " " + dbInfo.whereClause + " " + dbInfo.selectionArgs);
				PBLog.d("delete: " + deleteCount + " rows deleted");
			} catch (Exception e) {
				PBLog.e("delete record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
			}
		}
	}
	
	/**
	 * Removes every row of the named table with one raw statement; the table name is concatenated
	 * into the SQL, not bound.
	 */
	protected final void deleteAll(String tableName) {
		if (null != getWDB()) {
			try {
				getWDB().execSQL("delete from " + tableName);
			} catch (Exception e) {
				PBLog.d("delete record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
			}
		}
	}
	
	protected final long insert(DatabaseInfo dbInfo, ContentValues values) {
		long rowId = -1;
		if (null == getWDB()) {
			rowId = -1;
		} else {
			try {
				rowId = getWDB().insert(dbInfo.tableName, null, values);
			} catch (Exception e) {
				PBLog.d("insert record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
				rowId = -1;
			}
		}
		return rowId;
	}
	
	/**
	 * When the insert throws (for the download table, a repeated url breaks its UNIQUE
	 * constraint), scans the whole table for the row whose url equals the new one. The result is
	 * then the 1-based position of that row in cursor order, not its id: if the match is the third
	 * row read, 3 comes back. Returns -1 if the cursor is null, the table is empty or no url
	 * matches.
	 */
	protected final long insertOrThrow(DatabaseInfo dbInfo, ContentValues values) {
		long rowId = -1;
		if (null == getWDB()) {
			rowId = -1;
		} else {
			try {
				rowId = getWDB().insertOrThrow(dbInfo.tableName, null, values);
			} catch (Exception e) {
				PBLog.d("insertOrThrow record failed,error:" + (e.getMessage() == null ? "" : e.getMessage()));
				// the row already exists: return its position in the table
				Cursor c = getRDB().query(dbInfo.tableName, null, null, null, null, null, null);
				if (c == null){
					return -1;
				}
				
				if (c.getCount() == 0){
					c.close();
					return -1;
				}
				
				boolean isExist = false;
				String url;
				int index = 0;
				while (c.moveToNext()){
					// Incremented before the url test, so a match on the first row gives 1.
					index++;
					url = c.getString(c.getColumnIndex(DownloadDataDB.COLUMN_URL));
					if (url.equals(values.get(DownloadDataDB.COLUMN_URL))){
						isExist = true;
						break;
					}
				}
				c.close();
				if (isExist){
					rowId = index;
				}
			}
		}
		
		return rowId;
	}
	
	/**
	 * The six transaction methods forward to whichever database getRDB or getWDB returns, and do
	 * nothing when it is null.
	 */
	public void beginReadTransaction() {
		if (null != getRDB()) {
			getRDB().beginTransaction();
		}
	}
	
	public void endReadTransaction() {
		if (null != getRDB()) {
			getRDB().endTransaction();
		}
	}
	
	public void setReadTransactionSuccessful() {
		if (null != getRDB()) {
			getRDB().setTransactionSuccessful();
		}
	}
	
	public void beginWriteTransaction() {
		if (null != getWDB()) {
			getWDB().beginTransaction();
		}
	}
	
	public void endWriteTransaction() {
		if (null != getWDB()) {
			getWDB().endTransaction();
		}
	}
	
	public void setWriteTransactionSuccessful() {
		if (null != getWDB()) {
			getWDB().setTransactionSuccessful();
		}
	}
	
	protected DatabaseInfo getEmptyInfo(String table) {
		DatabaseInfo info = new DatabaseInfo();
		info.tableName = table;
		return info;
	}
	
	/**
	 * Synchronized on this object so its callers wait for the open; getReadableDatabase may create
	 * the database, which runs DatabaseOpenHelper.onCreate on first use.
	 */
	protected synchronized SQLiteDatabase getRDB() {
		DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(MarketApplication.S_CONTEXT);
		return helper.getReadableDatabase();
	}
	
	protected synchronized SQLiteDatabase getWDB() {
		DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(MarketApplication.S_CONTEXT);
		return helper.getWritableDatabase();
	}
}
