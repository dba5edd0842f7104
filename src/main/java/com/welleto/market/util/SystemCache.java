package com.welleto.market.util;

import android.content.pm.PackageInfo;

import java.util.List;

/**
 * Static, process-wide lists; both stay null until assigned.
 */
public class SystemCache
{
    /** cached user apps */
    public static List<PackageInfo> mUserApps   = null;
    /** save the app info need update */
    public static List<AppInfo> mUpdateApps = null;
}
