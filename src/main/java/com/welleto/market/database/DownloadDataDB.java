/*
 * Reads and writes rows of the download table, converting between cursors, ContentValues and
 * DownloadData. Reads go through BaseDatabase.query with a where clause built here, setField
 * copies the cursor's current row into a DownloadData by column name, and getContentValue does the
 * reverse for inserts. The list queries return null rather than an empty list when nothing
 * matches. Methods that open a cursor for their own use close it in a finally block, while the
 * queryBy methods hand the open cursor to the caller to close.
 */
package com.welleto.market.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.welleto.market.util.PBLog;

import java.util.ArrayList;
import java.util.List;

public class DownloadDataDB extends BaseDatabase {
	public static final String TABLE = "download";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_FILE_NAME = "file_name";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_PACKAGE_NAME = "pkg_name";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_TOTAL_SIZE = "total_size";
	public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
	public static final String COLUMN_AUTO_DOWNLOAD = "auto_download";
	public static final String COLUMN_DISPATCHER_COUNT = "dispatcher_count";
	public static final String COLUMN_FAILED_COUNT = "failed_count";

	public DownloadDataDB() {
	}

	public ArrayList<DownloadData> queryAll() {
		ArrayList<DownloadData> datas = null;
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		Cursor c = this.query(info);

		try {
			// A null cursor from a failed query and an empty result both leave datas null.
			if (c != null && c.getCount() != 0) {
				datas = new ArrayList<DownloadData>();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					DownloadData data = new DownloadData();
					this.setField(c, data);
					datas.add(data);
					c.moveToNext();
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		return datas;
	}

	public List<DownloadData> queryAdDownload() {
		List<DownloadData> datas = null;
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		info.whereClause = " adInfo != NULL";
		Cursor c = this.query(info);
		try {
			if (c != null && c.getCount() != 0) {
				datas = new ArrayList<DownloadData>();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					DownloadData data = new DownloadData();
					this.setField(c, data);
					datas.add(data);
					c.moveToNext();
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		return datas;
	}

	public List<DownloadData> queryFinishedDownload() {
		List<DownloadData> data = null;
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		// status 3 means the download is complete
		info.whereClause = " " + COLUMN_DOWNLOAD_STATUS + " = " + String.valueOf(3);
		Cursor c = this.query(info);
		try {
			if (c != null && c.getCount() != 0) {
				data = new ArrayList<DownloadData>();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					DownloadData dd = new DownloadData();
					this.setField(c, dd);
					data.add(dd);
					c.moveToNext();
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	/**
	 * Looks only at the first matching row, which is enough because url is unique; returns false
	 * when no row matches or the status is anything but 3.
	 */
	public boolean isDownloadFinished(String url) {
		boolean result = false;
		long curStatus = -1;
		Cursor c = this.queryByUrl(url);
		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				curStatus = c.getLong(c.getColumnIndex(COLUMN_DOWNLOAD_STATUS));
				if (3L == curStatus) {
					result = true;
				}
			}
		} finally {
			if (c != null)
				c.close();
		}

		return result;
	}

	/**
	 * Returns the stored row for the url, or null when there is none or the query failed.
	 */
	public DownloadData isExist(String downloadUrl) {
		DownloadData data = null;
		Cursor c = this.queryByUrl(downloadUrl);
		try {
			if (c != null && c.getCount() != 0) {
				data = new DownloadData();
				c.moveToFirst();
				this.setField(c, data);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	/**
	 * Binds the value as a ? argument; String.valueOf turns a null name into the text "null", so a
	 * null argument searches for that literal.
	 */
	public Cursor queryByFileName(String fileName) {
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		info.whereClause = COLUMN_FILE_NAME + "=?";
		info.selectionArgs = new String[] { String.valueOf(fileName) };
		return this.query(info);
	}

	public Cursor queryByUrl(String downloadUrl) {
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		info.whereClause = COLUMN_URL + "=?";
		info.selectionArgs = new String[] { String.valueOf(downloadUrl) };
		return this.query(info);
	}

	/**
	 * A long formats only as digits and an optional minus sign, so it is concatenated into the
	 * clause instead of bound.
	 */
	public Cursor queryById(long id) {
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		info.whereClause = COLUMN_ID + "=" + String.valueOf(id);
		return this.query(info);
	}

	/**
	 * Returns the count from BaseDatabase.update: 1 when the row exists, 0 when it does not or the
	 * database is unavailable, and -1 on error.
	 */
	public int updatePackageName(long id, String pkgName) {
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		info.whereClause = COLUMN_ID + "=" + String.valueOf(id);

		ContentValues values = new ContentValues();
		values.put(COLUMN_PACKAGE_NAME, pkgName);

		return this.update(info, values);
	}

	/**
	 * Leaves out id and failed_count, so an insert gets an autoincremented id and failed_count 0
	 * from the column defaults; a null data gives empty values.
	 */
	protected ContentValues getContentValue(DownloadData data) {
		ContentValues result = new ContentValues();
		if (null != data) {
			result.put(COLUMN_FILE_NAME, data.file_name);
			result.put("file_path", data.file_path);
			result.put(COLUMN_URL, data.url);
			result.put(COLUMN_PACKAGE_NAME, data.pkg_name);
			result.put(COLUMN_VERSION, data.version);
			result.put(COLUMN_TOTAL_SIZE, data.total_size);
			result.put("network_type", data.network_type);
			result.put("request_time", data.request_time);
			result.put(COLUMN_DOWNLOAD_STATUS, data.download_status);
			result.put(COLUMN_AUTO_DOWNLOAD, data.auto_download);
			result.put(COLUMN_DISPATCHER_COUNT, data.dispatcher_count);
			result.put("extra_data", data.extra_data);
			result.put("app_name", data.app_name);
			result.put("icon_url", data.icon_url);
		}
		return result;
	}
	
	/**
	 * Returns the new row id; when the url is already stored, it returns the position that
	 * insertOrThrow finds by scanning; it returns -1 on other failures.
	 */
	public long insertDownloadData(DownloadData data) {
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		ContentValues values = this.getContentValue(data);
		return this.insertOrThrow(info, values);
	}

	/**
	 * Builds an id clause with no bound arguments, and the update count is discarded.
	 */
	public void updateDwonloadDataById(long id, ContentValues values) {
		String whereClause = COLUMN_ID + "=" + String.valueOf(id);
		this.updateDownloadData(values, whereClause, null);
	}

	public void updateDownloadData(ContentValues values, String whereClause,
			String[] whereArgs) {
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		info.whereClause = whereClause;
		info.selectionArgs = whereArgs;
		this.update(info, values);
	}

	/**
	 * Ids below 0 are ignored while id 0 still issues a delete; removing the row also clears its
	 * download_detail rows through the trigger.
	 */
	public void deleteDownloadDataById(long id) {
		if (id >= 0) {
			DatabaseInfo info = this.getEmptyInfo(TABLE);
			info.whereClause = COLUMN_ID + "=" + String.valueOf(id);
			info.selectionArgs = null;
			this.delete(info);
		}
	}

	/**
	 * Returns total_size read with getInt, or 0 when the id is not positive, the query fails or no
	 * row has that id.
	 */
	public int queryTotalSize(long id) {
		final int result = 0;
		if (id <= 0) {
			PBLog.d("postDownloadRequest, mDownloadTableId is smaller than zero,we didn't need download,make sure DB operator is right.");
			return result;
		}
		Cursor c = this.queryById(id);
		if (c == null) {
			PBLog.d("postDownloadRequest, mDownloadTableId is bigger than zero,but can't query any record from DB.give up download.");
			return result;
		}
		try {
			if (c.getCount() != 0) {
				c.moveToFirst();
				return c.getInt(c.getColumnIndexOrThrow(COLUMN_TOTAL_SIZE));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Looks each column up by name, so column order in the table does not matter; DownloadData has
	 * no failed_count field, so that column is not read.
	 */
	protected void setField(Cursor c, DownloadData data) {
		data.id = c.getLong(c.getColumnIndex(COLUMN_ID));
		data.file_name = c.getString(c.getColumnIndex(COLUMN_FILE_NAME));
		data.file_path = c.getString(c.getColumnIndex("file_path"));
		data.url = c.getString(c.getColumnIndex(COLUMN_URL));
		data.pkg_name = c.getString(c.getColumnIndex(COLUMN_PACKAGE_NAME));
		data.version = c.getString(c.getColumnIndex(COLUMN_VERSION));
		data.total_size = c.getLong(c.getColumnIndex(COLUMN_TOTAL_SIZE));
		data.network_type = c.getLong(c
				.getColumnIndex("network_type"));
		data.request_time = c.getLong(c
				.getColumnIndex("request_time"));
		data.download_status = c.getLong(c
				.getColumnIndex(COLUMN_DOWNLOAD_STATUS));
		data.auto_download = c.getInt(c.getColumnIndex(COLUMN_AUTO_DOWNLOAD));
		data.dispatcher_count = c.getInt(c.getColumnIndex(COLUMN_DISPATCHER_COUNT));
		data.extra_data = c.getString(c
				.getColumnIndex("extra_data"));
		data.app_name = c.getString(c
				.getColumnIndex("app_name"));
		data.icon_url = c.getString(c
				.getColumnIndex("icon_url"));
	}
}
