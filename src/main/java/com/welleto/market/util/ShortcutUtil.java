/*
 * Asks the launcher to add a home-screen shortcut to the Home activity through the
 * INSTALL_SHORTCUT broadcast, then records in SharedPreferences that the request was sent.
 * hasShortcut answers from that stored flag, not from the launcher.
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcelable;

import com.welleto.market.MarketApplication;
import com.welleto.market.gson.objects.CoCoAppInfo;
import com.welleto.market.ui.Home;
import com.shenyingyong.market.R;

public class ShortcutUtil {

    private static final String SP_KEY = "has_shortcut";

    private static final String SP_NAME = "Shortcut";

    public static void addShortcut(Context ctx, Bitmap drawable, final String shortcutName, final CoCoAppInfo appInfo) {
    }

    public static void addShortcut(Context ctx, Bitmap drawable, final String shortcutName, final String cocoBg, int orientation, String cocopkg, String cocoName) {
        CoCoAppInfo appinfo = new CoCoAppInfo();
        appinfo.cocopackname = cocopkg;
        appinfo.bgDrawable = cocoBg;
        appinfo.gameOrientation = orientation;
        appinfo.name = cocoName;
        addShortcut(ctx, drawable, shortcutName, appinfo);
    }


    public static void addMarketShortcut(Context ctx) {
        Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Parcelable icon = Intent.ShortcutIconResource.fromContext(ctx, R.drawable.ic_launcher);
        Intent myIntent = new Intent(ctx, Home.class);
        // The launcher starts this intent from outside the app's tasks, which is why it carries
        // FLAG_ACTIVITY_NEW_TASK.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
        // Asks the launcher not to add a second copy when the shortcut already exists.
        addIntent.putExtra("duplicate", false);
        ctx.sendBroadcast(addIntent);
        // The flag is stored right after sending, whether or not the launcher acted on the
        // broadcast.
        alreadyCreateShortcut();
    }

    public static boolean hasShortcut(Context ctx, final String title) {
        // Both arguments are ignored; the result only says whether addMarketShortcut has run
        // before.
        return isCreateShortcut();
    }

    private static void alreadyCreateShortcut() {
        // Reads the application context, so no caller context is needed. commit writes
        // synchronously, so the flag is on disk before this returns.
        SharedPreferences sp = MarketApplication.S_CONTEXT.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SP_KEY, true);
        edit.commit();
    }

    private static boolean isCreateShortcut() {
        SharedPreferences sp = MarketApplication.S_CONTEXT.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(SP_KEY, false);
    }
}
