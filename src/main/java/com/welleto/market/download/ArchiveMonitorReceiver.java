/*
 * Handles package install and removal, connectivity changes, screen unlock and two app actions:
 * install an APK at a path, or launch a package. On package add or remove it refreshes the
 * user-app list and prunes the shared SystemCache update and user-app lists. It also updates
 * download status and broadcasts a list refresh. Every action except install then reaches the
 * second chain, which may post an upgrade reminder and starts ArchiveMonitorDownloadService with
 * the same action for connectivity, package-added and unlock events.
 */
package com.welleto.market.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.welleto.market.AnZhuoMarket;
import com.welleto.market.MarketApplication;
import com.welleto.market.UpgradeManager;
import com.welleto.market.fragment.DownloadManageActivity;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.InstallHelper;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.Utils;
import com.cyledor.android.stats.CocoData;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ArchiveMonitorReceiver extends BroadcastReceiver
{

	/**
	 * Extra key under which the package name is passed to the download service.
	 */
	public final static String EXTRA_PACKAGE_NAME = "packagename";

	public static final String ACTION_LAUNCH_APP = "com.welleto.market.ACTION_launch_app";
	
	public static final String ACTION_INSTALL_APP = "com.welleto.market.ACTION_install_app";

	public static final String EXTRA_PATH = "EXTRA_path";
	
	private static final int NOTIFICATION_ID = 99999;

	private static final String TAG = "ArchiveMonitorReceiver";

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction( );

		if ( action != null )
		{
			PBLog.i( TAG, "action : " + action );

			// The data string looks like "package:com.example.app"; stripping through the first
			// colon leaves "com.example.app", and a string without a colon is kept whole.
			String packagename = intent.getDataString( );
			if ( action.equals( Intent.ACTION_PACKAGE_ADDED ) || action.equals( Intent.ACTION_PACKAGE_REMOVED ) )
			{
				
				// Refreshes the installed-app list before the cached lists are pruned.
				AnZhuoMarket.getInstance(context).getUserApps(context);

				if ( packagename != null )
				{
					packagename = packagename.substring( packagename.indexOf( ":" ) + 1 );
				}

				// Only the first matching update entry is removed. The break right after remove
				// stops the loop from advancing over the changed list.
				if ( SystemCache.mUpdateApps != null )
				{
					for ( AppInfo app : SystemCache.mUpdateApps )
					{

						if ( TextUtils.isEmpty( app.getPackageName( ) ) )
						{
							continue;
						}
						if ( app.getPackageName( ).equals( packagename ) )
						{
							SystemCache.mUpdateApps.remove( app );
							// The tip count is rebroadcast only when an update entry was actually
							// removed.
							sendTipUpdateBroadcast( );
							break;
						}
					}
				}

				// On uninstall, the app label is logged to two analytics events before the package
				// is dropped from the user cache and the upgrade list. packagename is assumed
				// non-null here.
				if ( SystemCache.mUserApps != null && action.equals( Intent.ACTION_PACKAGE_REMOVED ) )
				{

					for ( PackageInfo pi : SystemCache.mUserApps )
					{
						if ( packagename.equals( pi.packageName ) )
						{
							MobclickAgent.onEvent( context, "id_uninstall", String.valueOf(pi.applicationInfo.loadLabel(context.getPackageManager())) );
							CocoData.onEvent( context, "id_uninstall", String.valueOf(pi.applicationInfo.loadLabel(context.getPackageManager())) );
							SystemCache.mUserApps.remove( pi );
							UpgradeManager.getInstance( ).removeUpgradePackage( packagename );
							break;
						}
					}
				}
				
				if ( action.equals( Intent.ACTION_PACKAGE_ADDED ) ) {
					// Passes status code 5 for the newly installed package.
					KekeDownloadManager.getInstance( context ).updateStatusWithPkgName( packagename, 5 );
				}
				
				// Tells listeners to refresh their app lists after any add or remove.
				context.sendBroadcast( new Intent( "action.market.update.list" ) );
			}

			// Every action other than install falls into the else branch, including package add
			// and remove, so those also reach the reminder check and the branches below.
			if ( ACTION_INSTALL_APP.equals( intent.getAction( ) ) ) {
				
				final String path = intent.getStringExtra(EXTRA_PATH);
				if ( !TextUtils.isEmpty( path  ) ) {
					InstallHelper.getInstance( ).installApk( context, path );
				}
				
			} else {
				
				// on a non-wifi connection, remind the user of finished upgrade downloads
				if( Utils.isNetworkConnected( context ) && !Utils.isWifi( ) ){
					notifyUser(context);
				}
				
				
				
				if ( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) )
				{
					int nConnectType = ArchiveMonitorNetworkUtil.getNetworkType( context );
					
	    			AnZhuoMarket.getInstance(context).networkTypeChangedNotice(nConnectType);
					
					// The service is started only when the broadcast does not report a total loss
					// of connectivity.
					boolean isDisc = intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
					if ( !isDisc )
					{
						Intent it = new Intent( context, ArchiveMonitorDownloadService.class );
						it.setAction( action );
						context.startService( it );
					}
				}
				else if ( action.equals( Intent.ACTION_PACKAGE_ADDED ) )
				{
					// Second handling of package-added: the package name is the URI's
					// scheme-specific part, and status 5 is set again through the application
					// context.
					Uri data = intent.getData( );
					if ( data != null )
					{
						String pkgname = data.getSchemeSpecificPart( );
						// start with packagename.
						Intent it = new Intent( context, ArchiveMonitorDownloadService.class );
						it.setAction( action );
						it.putExtra( EXTRA_PACKAGE_NAME, pkgname );
						context.startService( it );
						
						KekeDownloadManager.getInstance( MarketApplication.S_CONTEXT )
							.updateStatusWithPkgName( pkgname, 5 );
					}

				}
				else if ( Intent.ACTION_PACKAGE_REMOVED.equals( action ) )
				{

				}
				else if ( action.equals( Intent.ACTION_USER_PRESENT ) )
				{
					if ( ArchiveMonitorUtil.isNetworkConnected( context ) )
					{
						Intent it = new Intent( context, ArchiveMonitorDownloadService.class );
						it.setAction( action );
						context.startService( it );
					}
				}
				else if ( action.equals( ACTION_LAUNCH_APP ) )
				{
					// Reads the "packageName" extra, a different key from EXTRA_PACKAGE_NAME.
					// Nothing starts unless a launch intent exists and resolves to at least one
					// activity.
					String packageName = intent.getStringExtra( "packageName" );

					Intent i = context.getPackageManager( ).getLaunchIntentForPackage( packageName );

					boolean bHasActivities = false;
					if ( i != null )
					{
						List< ResolveInfo > infoList = context.getPackageManager( ).queryIntentActivities( i, 0 );

						if ( infoList != null && infoList.size( ) > 0 )
						{
							bHasActivities = true;
						}

						if ( bHasActivities )
						{
							context.startActivity( i );
						}
					}
				}
			}

		}

	}
	
	/**
	 * Repeats the cache refresh and update-list pruning of onReceive using the application
	 * context, without broadcasting the tip count.
	 */
	private void updateAppCache(Intent intent){
		
		AnZhuoMarket.getInstance( MarketApplication.S_CONTEXT ).getUserApps( MarketApplication.S_CONTEXT );
		
		String packagename = intent.getDataString( );

		if ( packagename != null )
		{
			packagename = packagename.substring( packagename.indexOf( ":" ) + 1 );
		}

		if ( SystemCache.mUpdateApps != null )
		{
			for ( AppInfo app : SystemCache.mUpdateApps )
			{
				if ( TextUtils.isEmpty( app.getPackageName( ) ) )
				{
					continue;
				}
				
				if ( app.getPackageName( ).equals( packagename ) )
				{
					SystemCache.mUpdateApps.remove( app );
					break;
				}
			}
		}

		if ( SystemCache.mUserApps != null && intent.getAction( ).equals( Intent.ACTION_PACKAGE_REMOVED ) )
		{
			for ( PackageInfo pi : SystemCache.mUserApps )
			{
				SystemCache.mUserApps.remove( pi );
				break;
			}
		}
	}
	
	/**
	 *  看看更新列表中是否又已经下载好的程序
	 */
	private void notifyUser( Context ctx )
	{
		boolean  needNotifyUser = false;
		// A reminder is posted only when at least one app in the update list has a completed
		// download; a null update list posts nothing.
		DownloadManager dm = DownloadManager.getInstance( MarketApplication.S_CONTEXT );
		if ( SystemCache.mUpdateApps != null )
		{
			for ( AppInfo info : SystemCache.mUpdateApps )
			{
				if ( dm.isDownloadCompleted( info.getPackageName( ) ) )
				{
					needNotifyUser = true;
					break;
				}
			}
		
			if ( !needNotifyUser ) {
				PBLog.d("no need upgrade app download complete.so don't need to remind the user" );
				return;
			}
		
	    	NotificationCompat.Builder builder = new NotificationCompat.Builder(MarketApplication.S_CONTEXT);
	    	builder.setTicker("您有应用可以升级");
	    	builder.setSmallIcon(R.drawable.ic_launcher);

	    	builder.setContentText("您有应用可以升级，点击查看");
	    	builder.setAutoCancel(true);
	    	builder.setWhen(System.currentTimeMillis());
		

			Intent i = new Intent( ctx,  DownloadManageActivity.class );
	
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the download
			// manager screen.
			PendingIntent pi = PendingIntent.getActivity( ctx, 0, i,PendingIntent.FLAG_UPDATE_CURRENT );
		
	    	builder.setContentIntent(pi);
	       	NotificationManager nm =(NotificationManager)ctx.getSystemService( Context.NOTIFICATION_SERVICE );
         
	       	//注意，NOTIFICATION_ID为常量，如此每次只能显示一个通知。
	       	nm.notify( NOTIFICATION_ID, builder.build( ) );
		}
	}

	private void sendTipUpdateBroadcast( )
	{
		// "count" is the size of the update list and "dlcount" the DownloadManager list size;
		// nothing is sent while the update list is null.
		int tip_count = getTipCount( );
		if ( SystemCache.mUpdateApps != null )
		{
			Intent intent = new Intent( "update_tip" );
			intent.putExtra( "count", tip_count );
			intent.putExtra( "dlcount", DownloadManager.getInstance( MarketApplication.S_CONTEXT ).getDownloadListSize( ) );
			MarketApplication.S_CONTEXT.sendBroadcast( intent );
		}
	}

	public static int getTipCount( )
	{
		// Returns 0 when the update list has not been loaded.
		return SystemCache.mUpdateApps == null ? 0 : SystemCache.mUpdateApps.size( );
	}
}
