/*
 * Creates the local SQLite file "market.db" at schema version 1 through SQLiteOpenHelper. The
 * first time the database is opened, onCreate runs every statement in SQLScript.TABLE_SQL inside
 * one transaction, so the report table is either created in full or not at all.
 */
package com.welleto.market.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper  extends SQLiteOpenHelper{
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "market.db";
	
	public DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * If any statement throws, setTransactionSuccessful is skipped and endTransaction rolls back
	 * every earlier statement. The caught error is then replaced by an SQLException with a fixed
	 * message.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			db.beginTransaction();
			for(String sql : SQLScript.TABLE_SQL){
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			throw new SQLException("create database failed...");
		}finally{
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	private static class SQLScript{
		//report(upload phone info) table
		private static final String REPORT_TABLE = "create table report_t ("
				+ "id                INTEGER PRIMARY KEY AUTOINCREMENT,"
		        + "reportJsonData    text default''," 
				+ "category          text default'',"
				+ "createTime        numeric default 0,"
		        + "status            integer default 0"
		        + ");";
		/**
		 * The statements run in array order, and a new table's create statement added here is
		 * built on a fresh install.
		 */
		private static final String[] TABLE_SQL = new String[]{
		     REPORT_TABLE,
		};

	}
}
