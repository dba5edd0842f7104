/*
 * Contract for downloading a request and querying a URL's content length.
 */
package com.solvimex.download;

public interface HttpConnection
{
	public void performDownload(DownloadRequest request)
			throws DownloadException;
	
	public long getContentLength(String url)throws DownloadException;
}
