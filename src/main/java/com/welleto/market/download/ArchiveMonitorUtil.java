/*
 * Static helpers for the download flow: checking whether a file parses as an APK and opening the
 * system installer for it, zlib compression and decompression of byte arrays, network and external
 * storage checks, and building or updating rows of the "config" table in
 * ArchiveMonitorDownloadDatabase. No mutable state is shared; getDownloadPath relies on
 * hasExternalStorage, and deleteApkFileByPackageName reads the "filename" column that
 * getContentValues writes.
 */
package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.welleto.market.util.PBLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ArchiveMonitorUtil {

    private static final String TAG = "ArchiveMonitorUtil";
    public static final String TEMP_APK_SUFFIX = "_tmp";
    public static final String APK_SUFFIX = ".apk";
    public static final String DOWNLOAD_ACTION = "com.welleto.download.action";
    private static final String DOWNLOAD_DIR = "Download";
    private static final int BUFFER_SIZE = 8192;


    /**
     * 如果指定路径的apk可以解析，则打开系统安装界面
     */
    public static void showInstallActivity(Context context, String destination, boolean isDownloaded) {

        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;

        try {
            // A null result (file not parseable as a package) and any exception both leave info
            // null, so the installer is started only for a parseable archive.
            info = manager.getPackageArchiveInfo(destination, PackageManager.GET_PERMISSIONS);
        } catch (Exception ignored) {

        }
        if (info != null) {
            Intent intentInstall = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such
            // as a service or application context.
            intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intentInstall.setDataAndType(Uri.fromFile(new File(destination)), "application/vnd.android.package-archive");
            context.startActivity(intentInstall);

        }
    }

    public static byte[] genZlib(byte[] data) {
        byte[] zlibData;

        // The default Deflater writes zlib-wrapped output (header and checksum), which is the
        // format unZlib's default Inflater expects.
        Deflater deflater = new Deflater();
        deflater.reset();
        deflater.setInput(data);
        deflater.finish();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buf = new byte[BUFFER_SIZE];
        // After finish(), each deflate call yields at most BUFFER_SIZE bytes; for 20000 bytes of
        // output the loop writes 8192, 8192 and then 3616 before finished() turns true.
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buf);
            bos.write(buf, 0, byteCount);
        }
        // end() releases the native compressor memory; the Deflater cannot be used after this.
        deflater.end();

        zlibData = bos.toByteArray();

        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return zlibData;
    }

    public static byte[] unZlib(InputStream in) {
        byte[] result = null;
        byte[] buffer = new byte[BUFFER_SIZE];

        PBLog.i(TAG, "unZlib --- start");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] zlibData;

        try {
            int len;
            // The whole compressed input is buffered in memory before inflating; the input stream
            // is not closed here, so the caller still owns it.
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            zlibData = bos.toByteArray();
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            PBLog.i(TAG, "unZlib --- end : IOException");
            return result;
        }

        // Empty input returns null rather than an empty array, so callers must treat null as
        // "nothing decoded".
        if (zlibData.length == 0) {
            PBLog.i(TAG, "unZlib --- end : zlibData size == 0");
            return result;
        }

        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(zlibData);

        ByteArrayOutputStream o = new ByteArrayOutputStream(zlibData.length);
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            // Inflates until the end of the zlib stream is reached or the input runs out first. Any
            // exception from inflate, or input that ends early, leaves the result null.
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                // Without this check a truncated stream would make inflate return 0 forever while
                // finished() stays false, so the loop would never end.
                if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    throw new DataFormatException("incomplete zlib data");
                }
                o.write(buf, 0, i);
            }
            result = o.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        PBLog.i(TAG, "unZlib --- end");

        // Reached after both success and a caught exception, so the native inflater memory is
        // freed on either path.
        decompresser.end();
        return result;
    }

    public static boolean isNetworkConnected(Context context) {

        // Either a missing connectivity service or no active network (null NetworkInfo) counts as
        // disconnected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }

        return netInfo.isConnected();
    }

    public static void deleteApkFileByPackageName(Context context, String packageName) {
        ArchiveMonitorDownloadDatabase dataBase = ArchiveMonitorDownloadDatabase.getInstance(context);
        // String.valueOf turns a null packageName into the text "null", which is then matched
        // literally against packagename.
        Cursor c = dataBase.query("config", new String[]{"*"}, "packagename=?", new String[]{String.valueOf(packageName)}, null, null, null);
        if (c == null) {
            return;
        }
        if (c.getCount() == 0) {
            c.close();
            return;
        }
        // Only the first matching row is used, and only the file is removed; the database row
        // stays in place.
        c.moveToNext();
        // The "filename" column is used as a full path; getColumnIndexOrThrow throws if the table
        // has no such column.
        String destination = c.getString(c.getColumnIndexOrThrow("filename"));
        File delFile = new File(destination);
        if (delFile.exists()) {
            delFile.delete();
        }
        c.close();
    }

    public static boolean hasExternalStorage() {
        String status = Environment.getExternalStorageState();

        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state return
        // false.
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    public static String getDownloadPath() {
        String downloadPath = null;
        if (ArchiveMonitorUtil.hasExternalStorage()) {
            // mkdir creates only the last directory level and its result is not checked, so the
            // returned path may not exist; without external storage the method returns null.
            downloadPath = Environment.getExternalStorageDirectory() + File.separator + DOWNLOAD_DIR;
            File file = new File(downloadPath);
            if (!file.exists()) {
                file.mkdir();
            }
            downloadPath = file.getPath();
        } else {
            PBLog.i(TAG, "no external sd card");
        }

        return downloadPath;
    }

    public static boolean hasEnoughSpace(String path, long size) {
        StatFs fs = new StatFs(path);
        // The cast to long happens before multiplying, avoiding int overflow: 4096-byte blocks
        // times 1,000,000 available blocks is 4,096,000,000, above Integer.MAX_VALUE.
        long spaceSize = (long) fs.getBlockSize() * fs.getAvailableBlocks();
        return (spaceSize >= size);
    }

    public static boolean isArchiveFile(Context context, String path) {
        boolean isApkAppFile = false;
        // A missing file returns false before the package parser is called.
        File file = new File(path);
        if (!file.exists()) {
            return isApkAppFile;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Any Throwable from parsing, as well as a null result, reports the path as not an
            // archive.
            if (packageManager.getPackageArchiveInfo(path, PackageManager.GET_META_DATA) != null) {
                isApkAppFile = true;
            }
        } catch (Throwable e) {
            isApkAppFile = false;
        }
        return isApkAppFile;
    }

    public static ContentValues getContentValues(Context context, String appName, String fileName, String filePath, String pgkName,
                                                 String combid, String apkUrl, String iconUrl, long totalSize, long range, int status) {
        // Empty or null strings and zero sizes are left out, so updating a row with these values
        // leaves those columns unchanged; status is always written.
        ContentValues contentValues = new ContentValues();
        if (!TextUtils.isEmpty(appName)) {
            contentValues.put("appname", appName);
        }

        if (!TextUtils.isEmpty(fileName)) {
            contentValues.put("filename", fileName);
        }

        if (!TextUtils.isEmpty(filePath)) {
            contentValues.put("filepath", filePath);
        }

        if (!TextUtils.isEmpty(pgkName)) {
            contentValues.put("packagename", pgkName);
        }

        if (!TextUtils.isEmpty(combid)) {
            contentValues.put("combid", combid);
        }

        if (!TextUtils.isEmpty(apkUrl)) {
            contentValues.put("apkurl", apkUrl);
        }
        if (!TextUtils.isEmpty(iconUrl)) {
            contentValues.put("iconurl", iconUrl);
        }

        contentValues.put("status", status);

        // For every status except 2 the current network is recorded: 1 on Wi-Fi, 0 otherwise.
        if (status != 2) {
            int netType = ArchiveMonitorNetworkUtil.isWifiNetwork(context) ? 1 : 0;
            contentValues.put("lastnettype", netType);
        }


        // Because zero is skipped, a totalsize or range of 0 can never be written through this
        // method.
        if (totalSize != 0) {
            contentValues.put("totalsize", totalSize);
        }

        if (range != 0) {
            contentValues.put("range", range);
        }

        return contentValues;
    }

    public static void updateDownloadStatus(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("status", 0);

        ArchiveMonitorDownloadDatabase database = ArchiveMonitorDownloadDatabase.getInstance(context);
        // Every row whose status is 1 is set to 0 in one update; rows in other states are
        // untouched.
        database.update("config", cv, "status=1", null);
    }

    public static boolean isCountryCodeChina() {
        // True only when the default locale's country is "CN" or "TW"; an empty country code
        // returns false.
        return Locale.getDefault().getCountry().equals("CN") || Locale.getDefault().getCountry().equals("TW");
    }
}
