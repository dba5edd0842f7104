/*
 * Holds one download_detail row as public fields, linked to a download by download_id.
 */
package com.welleto.market.database;

public class DownloadSubData {
	public long id;
	public long download_id;
	public int download_index;
	public long from_position;
	public long to_position;
	public long buffer_received;
}
