/*
 * Holds one row of the download table as public fields; auto_download and dispatcher_count start
 * at 1, matching the column defaults.
 */
package com.welleto.market.database;

public class DownloadData {

	public long id;
	public String file_name;
	public String file_path;
	public String url;
	public String pkg_name;
	public String version;
	public long total_size;
	public long network_type;
	public long request_time;
	public long download_status;
	public int auto_download = 1;
	public int dispatcher_count = 1;
	public String extra_data;
	public String app_name;
	public String icon_url;

}
