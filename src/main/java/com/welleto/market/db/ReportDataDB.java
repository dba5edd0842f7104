/*
 * Stores and reads upload report records in the report_t table. Each public method fills a
 * DatabaseInfo with the table, the where clause and the bound arguments. It then hands that to the
 * private query, insert or update helper, which opens the database through the shared
 * DatabaseOpenHelper. Rows are read into ReportData objects by setField and written from them by
 * getContentValue. Updates and deletes that take several ids build an OR clause with
 * genWhereAndArgs.
 */
package com.welleto.market.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welleto.market.MarketApplication;
import com.welleto.market.report.ReportData;
import com.welleto.market.util.PBLog;

import java.util.ArrayList;
import java.util.List;

public class ReportDataDB {

	/**
	 * These names match the columns created in DatabaseOpenHelper. Renaming one here without
	 * changing the table breaks every query that uses it.
	 */
	public final static String TABLE = "report_t";

	public final static String COLUMN_ID = "id";
	public final static String COLUMN_REPORTJSONDATA = "reportJsonData";
	public final static String COLUMN_CREATETIME = "createTime";
	public final static String COLUMN_STATUS = "status";
	public final static String COLUMN_CATEGORY = "category";

	private DatabaseOpenHelper mHelper;
	
	/**
	 * The helper is built on the context held in MarketApplication.S_CONTEXT. SQLiteOpenHelper
	 * opens the file only on the first getReadableDatabase or getWritableDatabase call.
	 */
	public ReportDataDB(){
		mHelper = new DatabaseOpenHelper(MarketApplication.S_CONTEXT);
	}
	
	/**
	 * query all reports with the given status
	 * @param type
	 * @return
	 */
	public List<ReportData> queryReportByType(int type) {
		// Returns every row whose status column equals type. The list is empty when nothing
		// matches or the query failed, and it is never null.
		List<ReportData> list = new ArrayList<ReportData>();
		DatabaseInfo dbinfo = new DatabaseInfo();
		dbinfo.tableName = TABLE;
		String clause = String.format("%s = ? ", COLUMN_STATUS);
		// The int is bound as text, so type 1 becomes the argument "1".
		String[] args = new String[] { type+"" };
		dbinfo.whereClause = clause;
		dbinfo.selectionArgs = args;
		Cursor c = query(dbinfo);
		if (c != null){
			try {
				// This loop also handles zero rows: moveToFirst on an empty cursor leaves
				// isAfterLast true, so the body never runs.
				c.moveToFirst();
				while (!c.isAfterLast()) {
                    ReportData data = new ReportData();
                    setField(c, data);
					list.add(data);
					c.moveToNext();
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
		return list;

	}

	/**
	 * Writes the report's JSON, status, createTime and category, and AUTOINCREMENT assigns the id.
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insertReportData(ReportData data) {

		DatabaseInfo dbinfo = new DatabaseInfo();
		dbinfo.tableName = TABLE;

		ContentValues cv = getContentValue(data);
		return insert(dbinfo, cv);
	}

	/**
	 * Returns the row with the given id, or null when no row matches or when the query failed and
	 * returned null.
	 */
	public ReportData queryReportDataById(long id) {
		DatabaseInfo dbinfo = new DatabaseInfo();
		dbinfo.tableName = TABLE;
		dbinfo.whereClause = String.format("%s = ? ", COLUMN_ID);
		dbinfo.selectionArgs = new String[] { id + "" };
		Cursor c = query(dbinfo);
		ReportData data = null;
		if (c != null && c.getCount() != 0) {
			data = new ReportData();
			try {
				c.moveToFirst();
                setField(c, data);
			} finally {
				c.close();
			}
		} else if (c != null) {
			c.close();
		}

		return data;

	}

	/**
	 * Sets status on every row whose id is in ids. A null or empty ids returns without touching
	 * the database.
	 */
	public void updateReportDataStatusById(int status,int limit, Long... ids) {
		
		if (ids == null || ids.length == 0)
			return;
		DatabaseInfo dbinfo = new DatabaseInfo();
		dbinfo.limit = limit+"";
		dbinfo.tableName = TABLE;
		// any of the given ids matches
		genWhereAndArgs(COLUMN_ID, dbinfo, ids, " or ");
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_STATUS, status);
		update(dbinfo, cv);
	}


	/**
	 * With no where clause, the update applies status to every row in the table.
	 */
	public void updateReportDataStatus(int status) {

		DatabaseInfo dbinfo = new DatabaseInfo();
		dbinfo.tableName = TABLE;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_STATUS, status);
		update(dbinfo, cv);
	}

	/**
	 * Builds one " field = ?" term per value, joined by the separator, and binds each value's
	 * String form in the same order. For ids {5, 7} with " or ", the clause becomes " id = ? or
	 * id = ? " and the args become {"5", "7"}. values must be an Object array, or the cast throws
	 * ClassCastException.
	 */
	private void genWhereAndArgs(Object field, DatabaseInfo dbinfo,
								 Object values, String seprator) {
		StringBuilder sb = new StringBuilder();
		Object[] objs = (Object[]) values;
		String[] args = new String[objs.length];
		for (int i = 0; i < objs.length; i++) {
			sb.append(String.format(" %s = ?", field));
			sb.append(seprator);
			args[i] = String.valueOf(String.valueOf(objs[i]));
		}
		// drop the trailing separator
		int sepIndex = sb.lastIndexOf(seprator);
		// The delete stops one character short of the end, so the separator's trailing space stays
		// in the clause, and SQL ignores it.
		sb.delete(sepIndex, sb.length() - 1);
		dbinfo.whereClause = sb.toString();
		dbinfo.selectionArgs = args;
	}

	/**
	 * Any failure while opening the database or running the query is logged and gives null, so
	 * callers must check for null before reading.
	 */
	private Cursor query(DatabaseInfo dbinfo) {
		Cursor c = null;
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			c = db.query(dbinfo.tableName, null, dbinfo.whereClause,
					dbinfo.selectionArgs, dbinfo.groupBy, dbinfo.having,
					dbinfo.orderBy, dbinfo.limit);
		} catch (Exception e) {
			PBLog.e("query record failed,error:" + (e.getMessage() == null ? 
					"" : e.getMessage()));
		}
		return c;
	}

	/**
	 * Deletes the rows whose id is in ids, and does nothing for null or empty input.
	 */
	public void deleteReportDataById(Long... ids) {
		if (ids == null || ids.length == 0)
			return;
		DatabaseInfo dbinfo = new DatabaseInfo();
		genWhereAndArgs(COLUMN_ID, dbinfo, ids, " or ");
		mHelper.getWritableDatabase().delete(TABLE, dbinfo.whereClause, dbinfo.selectionArgs);
	}

	/**
	 * Removes every report row. A failure is only logged, at debug level.
	 */
	public void deleteAll() {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			String sql = "delete from " + TABLE;
			db.execSQL(sql);
		} catch (Exception e) {
			PBLog.d("delete record failed,error:" + (e.getMessage() == null ? 
					"" : e.getMessage()));
		}
	}

	private long insert(DatabaseInfo dbinfo, ContentValues values) {

		SQLiteDatabase db = mHelper.getWritableDatabase();
		return db.insert(dbinfo.tableName, null, values);
	}


	private void update(DatabaseInfo dbinfo, ContentValues values) {

		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.update(dbinfo.tableName, values, dbinfo.whereClause,
				dbinfo.selectionArgs);
	}


	/**
	 * Copies id, JSON, status and category from the cursor's current row. The cursor must already
	 * be positioned on a row.
	 */
	private void setField(Cursor c, ReportData data) {
		data.id = getInt(c, COLUMN_ID);
		data.reportJsonData = getString(c, COLUMN_REPORTJSONDATA);
		data.status = getInt(c, COLUMN_STATUS);
		data.category = getString(c, COLUMN_CATEGORY);
	}
	
	private ContentValues getContentValue(ReportData data) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_REPORTJSONDATA, data.reportJsonData);
		values.put(COLUMN_STATUS, data.status);
		values.put(COLUMN_CREATETIME, data.createTime);
		values.put(COLUMN_CATEGORY, data.category);
		return values;
	}

	/**
	 * Each getX helper looks up the column by name on every call, so the column order of the
	 * select-all query (null columns) does not matter.
	 */
	protected final long getLong(Cursor c, String key) {
		int index = c.getColumnIndex(key);
		long data = c.getLong(index);
		return data;
	}

	protected final String getString(Cursor c, String key) {
		int index = c.getColumnIndex(key);
		String data = c.getString(index);
		return data;
	}

	protected final int getInt(Cursor c, String key) {
		int index = c.getColumnIndex(key);
		int data = c.getInt(index);
		return data;
	}

	/**
	 * Any stored value other than 1 reads as false.
	 */
	protected final boolean getBoolean(Cursor c, String key) {
		int index = c.getColumnIndex(key);
		int data = c.getInt(index);
		return data == 1;
	}

	protected final double getDouble(Cursor c, String key) {
		int index = c.getColumnIndex(key);
		double data = c.getDouble(index);
		return data;
	}

}
