/*
 * Stores and reads download_detail rows, each holding a from and to position and a buffer_received
 * count, tied to a download through download_id. The query methods return open cursors that the
 * caller must close; queryCompleteSize is the exception and closes its own.
 */
package com.welleto.market.database;

import android.content.ContentValues;
import android.database.Cursor;

public class DownloadDetailDataDB extends BaseDatabase {

	public static final String TABLE = "download_detail";
	public static final String COLUMN_DOWNLOAD_ID = "download_id";
	public static final String COLUMN_DOWNLOAD_INDEX = "download_index";
	public static final String COLUMN_FROM_POSITION = "from_position";
	public static final String COLUMN_TO_POSITION = "to_position";
	public static final String COLUMN_BUFFER_RECEIVED = "buffer_received";

	public DownloadDetailDataDB() {
		super();
	}

	/**
	 * Returns null without querying when either value is 0 or negative, so a null result can mean
	 * bad input or a failed query.
	 */
	public Cursor querySingle(long downloadId, long downloadIndex) {
		if (downloadId <= 0 || downloadIndex <= 0) {
			return null;
		}
		// query where download_id=? and download_index=?
		String whereClause = String.format("%s = ? and %s = ? ",
				COLUMN_DOWNLOAD_ID, COLUMN_DOWNLOAD_INDEX);
		String[] whereArgs = new String[] { downloadId + "", downloadIndex + "" };
		return queryInternal(whereClause, whereArgs);
	}

	public Cursor queryMultiple(long downloadId) {
		if (downloadId <= 0) {
			return null;
		}
		// query where download_id=?
		String whereClause = String.format("%s = ? ", COLUMN_DOWNLOAD_ID);
		String[] whereArgs = new String[] { downloadId + "" };
		return queryInternal(whereClause, whereArgs);
	}

	/**
	 * Sums buffer_received over every row of the download: rows with 100, 200 and 50 give 350.
	 * Returns 0 for a non-positive id, a failed query or no rows.
	 */
	public long queryCompleteSize(long downloadId) {
		long size = 0;
		Cursor c = queryMultiple(downloadId);
		long previousBufferReceived = 0;
		if (c != null) {
			if (c.getCount() == 0){
				c.close();
				return size;
			}

			c.moveToFirst();
			while (!c.isAfterLast()) {
				long received = c.getLong(c
						.getColumnIndexOrThrow(COLUMN_BUFFER_RECEIVED));
				previousBufferReceived += received;
				c.moveToNext();
			}
			c.close();
			size = previousBufferReceived;
		}
		return size;
	}

	private Cursor queryInternal(String whereClause, String[] whereArgs) {
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		info.whereClause = whereClause;
		info.selectionArgs = whereArgs;
		Cursor c = this.query(info);
		return c;
	}

	/**
	 * Uses the plain insert, so a failure returns -1 instead of scanning for an existing row.
	 */
	public long insertDownloadSubData(DownloadSubData data) {
		long rowId;
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		ContentValues values = this.getContentValue(data);
		rowId = this.insert(info, values);
		return rowId;
	}

	public int updateDownloadSubData(ContentValues values, String whereClause,
			String[] whereArgs) {
		DatabaseInfo info = this.getEmptyInfo(TABLE);
		info.whereClause = whereClause;
		info.selectionArgs = whereArgs;
		return this.update(info, values);
	}

	/**
	 * Deletes by download_id, so every row of that download goes, not a single row by its own id.
	 */
	public void deleteDownloadSubDataById(long downloadId) {
		if (downloadId > 0) {
			DatabaseInfo info = this.getEmptyInfo(TABLE);
			info.whereClause = COLUMN_DOWNLOAD_ID + "="
					+ String.valueOf(downloadId);
			info.selectionArgs = null;
			this.delete(info);
		}
	}

	/**
	 * Omits id so SQLite assigns it; a null data gives empty values.
	 */
	protected ContentValues getContentValue(DownloadSubData data) {
		ContentValues result = new ContentValues();
		if (data != null) {
			result.put(COLUMN_DOWNLOAD_ID, data.download_id);
			result.put(COLUMN_DOWNLOAD_INDEX, data.download_index);
			result.put(COLUMN_FROM_POSITION, data.from_position);
			result.put(COLUMN_TO_POSITION, data.to_position);
			result.put(COLUMN_BUFFER_RECEIVED, data.buffer_received);
		}

		return result;
	}
}
