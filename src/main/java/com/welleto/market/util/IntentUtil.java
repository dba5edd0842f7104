/*
 * Builds the Intent that opens DetailActivity for one app, carrying its id, download url and
 * package name, plus a fixed min_sdk_version of "0" and an "n" value of "rm".
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.Intent;

import com.welleto.market.DetailActivity;
import com.welleto.market.data.AppInfo;

public class IntentUtil {

	public static Intent getDetailActivityIntent(Context ctx, AppInfo appInfo) {
		Intent i = new Intent(ctx, DetailActivity.class);
		i.putExtra("id", appInfo.appid);	//应用id
		i.putExtra("url", appInfo.url);		//应用下载地址
		i.putExtra("packagename", appInfo.packname);	//应用包名
		i.putExtra("min_sdk_version", "0");
		i.putExtra("n", "rm");
		return i;
	}
	
}
