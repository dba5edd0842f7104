/*
 * Holds the state of one download: its URL, icon, app name, package, combined id, target file,
 * byte counts, status code, rate strings and optional progress views. The constructor takes the
 * app id from the second hyphen-separated part of the combined id, and the notification id from
 * the hash of the file's absolute path. setUIProgress pushes a percentage to the attached views
 * and broadcasts a progress status through DownloadManager. updateDownloadStatus writes the
 * current sizes and a given status into the "config" table row for this file.
 */
package com.welleto.market.download;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welleto.market.util.Track;

import java.io.File;

public class ArchiveMonitorDownloader
{

	/**
	 * Status codes kept in mStatus and passed to updateDownloadStatus and progress broadcasts; the
	 * values from 0x00 to 0x0C must stay distinct.
	 */
	public static final int DOWNLOAD_STATUS_IDLE = 0x00;

	public static final int DOWNLOAD_STATUS_DOWNLOADING = 0x01;

	public static final int DOWNLOAD_STATUS_EXCEPTION = 0x02;

	public static final int DOWNLOAD_STATUS_FINISHED = 0x03;

	public static final int DOWNLOAD_STATUS_PAUSE = 0x04;

	public static final int DOWNLOAD_STATUS_INSTALL = 0x05; /* downloaded success, to be installed */

	public static final int DOWNLOAD_STATUS_UPGRADE = 0x06; /* for upgrade process */

	public static final int DOWNLOAD_STATUS_PROGRESS = 0x07; /* update progress in UI */

	public static final int DOWNLOAD_STATUS_START = 0x08;

	public static final int DOWNLOAD_STATUS_CONTINUE = 0x09; /* download continue */

	public static final int DOWNLOAD_STATUS_INSTALLING = 0x0A;

	public static final int DOWNLOAD_STATUS_UNINSTALLING = 0x0B;

	public static final int DOWNLOAD_STATUS_SILENT_INSTALL = 0x0C;
	
	/**
	 * Message codes are numbered separately from the status codes and overlap them from 0, so a
	 * bare int does not show which set it belongs to.
	 */
	public static final int MSG_START_DOWNLOAD = 0x00;

	public static final int MSG_TIME_OUT = 0x01;

	public static final int MSG_REPORT_PROGRESS = 0x02;

	public static final int MSG_UPDATE_STATUS = 0x03;

	public static final int MSG_GET_TOTALSIZE = 0x04;

	public static final int MSG_SECTION_FINISH = 0x05;

	public static final int MSG_SECTION_PAUSE = 0x06;

	private int mStatus = DOWNLOAD_STATUS_IDLE;

	private String mAppName = null;

	private String mPackageName = null;

	private String mIconUrl = null;

	private String mCombID = null;

	private int mAppId = 0;

	private String mDLUrl = null;

	public File mFile = null;

	public Context mContext = null;

	/**
	 * Bytes already downloaded, set through setRange; it is persisted with mTotalExpectedSize by
	 * updateDownloadStatus.
	 */
	private long mDownloadedSize = 0;

	private long mTotalExpectedSize = 0;

	private ProgressBar mProgressBar;

	private TextView mProgressTip;

	private int mNotifyId = 0;

	private long mStartTime = 0;

	private String mRate = null;
	
	private Track.EnterPath mEnterPath;

	/**
	 * download information
	 */
	private String mDownloadingRate;

	public ArchiveMonitorDownloader( final Context context, String url, String iconURL, String appName, String packageName,
			String cmbId, File file )
	{
		this.mContext = context;
		this.mFile = file;
		this.mDLUrl = url;
		this.mAppName = appName;
		this.mPackageName = packageName;
		this.mIconUrl = iconURL;
		this.mCombID = cmbId;
		// For cmbId "abc-42" the app id is 42, and for "x-7-9" it is 7; a null id, one without a
		// hyphen, or a non-numeric part is swallowed and leaves mAppId at 0.
		try
		{
			this.mAppId = Integer.parseInt( cmbId.split( "-" )[1] );
		}
		catch ( Exception e )
		{
		}
		// The file must be non-null here; two downloaders for the same path get the same
		// notification id.
		this.mNotifyId = mFile.getAbsolutePath().hashCode();
	}

	public String getUrl( )
	{
		return mDLUrl;
	}

	public String getIconUrl( )
	{
		return mIconUrl;
	}

	public String getAppName( )
	{
		return mAppName;
	}

	public String getPath( )
	{
		return mFile.getAbsolutePath( );
	}

	public String getPackageName( )
	{
		return mPackageName;
	}

	public String getCmbId( )
	{
		return mCombID;
	}

	public int getAppId( )
	{
		return mAppId;
	}

	public void setStatus( int status )
	{
		this.mStatus = status;
	}

	/**
	 * Stores the downloaded byte count as given, with no check against the total size.
	 */
	public void setRange( long range )
	{
		this.mDownloadedSize = range;
	}

	public void setTotalSize( long size )
	{
		this.mTotalExpectedSize = size;
	}

	public int getStatus( )
	{
		return mStatus;
	}

	public long getTotalSize( )
	{
		return mTotalExpectedSize;
	}

	public long getDownloadedSize( )
	{
		return mDownloadedSize;
	}

	public void setProgressBar( ProgressBar bar, TextView progressTip )
	{
		this.mProgressBar = bar;
		this.mProgressTip = progressTip;
	}

	public int getNotifyId( )
	{
		return mNotifyId;
	}

	/**
	 * pro is a percentage; a negative value or no attached bar skips the view update, and the tip
	 * view is assumed non-null whenever the bar is set.
	 */
	public void setUIProgress( int pro )
	{
		if ( mProgressBar != null && pro >= 0 )
		{
			mProgressBar.setProgress( pro );
			mProgressBar.setSecondaryProgress( pro );
			mProgressTip.setText( pro + "%" );
		}
		
		int appId = this.getAppId( );
		String packageName = this.getPackageName();
		
		// The progress broadcast goes out on every call, even when no views are attached.
		DownloadManager.sendUpdateDownloadStatusBroadcast(mContext,appId,packageName,DOWNLOAD_STATUS_PROGRESS);
	}

	public void setDownloadRate( String rate )
	{
		mDownloadingRate = rate;
	}

	public String getDownloadRate( )
	{
		return mDownloadingRate;
	}

	public void updateDownloadStatus( int status, String packageName )
	{
		// Rows are matched on the absolute file path, so every row with that filename is updated.
		String where = "filename=\"" + mFile.getAbsolutePath( ) + "\"";
		// Only name, package, icon, both sizes and the status are supplied; the remaining fields
		// are passed as null.
		ArchiveMonitorDownloadDatabase.getInstance( mContext )
				.update( "config", ArchiveMonitorUtil.getContentValues( mContext, mAppName, null, null, packageName, null,
						null, mIconUrl, mTotalExpectedSize, mDownloadedSize, status ), where, null );

	}

	public void setDownloadStartTime( long millis )
	{
		mStartTime = millis;
	}

	public long getDownloadStartTime( )
	{
		return mStartTime;
	}

	public void setRate( String rate )
	{
		mRate = rate;
	}

	public String getRate( )
	{
		return mRate;
	}

	/**
	 * Looked up lazily from the package name and cached; a null result is looked up again on the
	 * next call.
	 */
	public Track.EnterPath getEnterPaht( )
	{
		if ( mEnterPath == null )
		{
			mEnterPath = Track.getEnterPath(mPackageName);
		}
		return mEnterPath;
	}

}
