/*
 * Gathers device, network, locale and app-configuration values in the private constructor that
 * init runs, and serves them through getters. getInstance returns null until init has run. The
 * constructor builds a persistent id by trying shared preferences, then a "log" file under DCIM or
 * Downloads (or the cache directory when external storage is not mounted), then a random SHA-1 hex
 * id, and writes the result back to preferences and to the files. Telephony, Wi-Fi and location
 * queries check the matching permission first and fall back to empty or placeholder strings. GPS,
 * cell info, orientation and getNetwork are computed on each call; the other getters return values
 * cached at construction.
 */
package com.welleto.market.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Locale;

public class EnvironmentUtil {
    private static final String TAG = "Environment";
    /**
     * Fallbacks for appid, appv and sdk, used together when the sdkinfo line is missing or has
     * fewer than three comma-separated parts.
     */
    private static final String DEFAULT_APPID = "22222222-2222-2222-2222-222222222222";
    private static final String DEFAULT_APPV = "1.0.0";
    private static final String DEFAULT_SDKV = "1.0.0";

    /**
     * Set only by the first init call; later init calls, even with another context, leave it
     * unchanged.
     */
    private static EnvironmentUtil gEnvironment = null;
    /**
     * Cache for getUid. Once non-null it is returned with no further lookup; an exception inside
     * getUid resets it to null, so the next call tries again.
     */
    private String mDeviceId = null;

    private String dvid;
    private String uniqid;
    private String screen;
    private String OS;
    private String OSV;
    private String model;
    private String mac;
    private String operator;
    private String country;
    private String language;
    private String chkid;
    private Context mContext;
    private float density;
    private int networktype;
    private boolean isPad;
    private String ua;
    private String appid;
    private String appv;
    private String sdk;
    private String version;
    private Object delegate;

    /**
     * getNetwork returns these codes. getNetworkNew, whose result is cached in networktype, does
     * not use them and returns values from 1 to 5 instead, so callers must know which method
     * produced a number.
     */
    public static final int NETWORK_TYPE_WIFI = 0;
    public static final int NETWORK_TYPE_2G = 1;
    public static final int NETWORK_TYPE_3G = 2;
    public static final int NETWORK_TYPE_PROXY = 3;
    public static final int NETWORK_TYPE_OTHER = 4;

    /**
     * Built by Utils.genCommonParameters from the new instance inside init, so it stays null until
     * init has run.
     */
    public static String mCommonParams;

    /**
     * Filled and flattened to text by getCellInfo. As a non-static inner class, each instance
     * belongs to an enclosing EnvironmentUtil.
     */
    public class CellInfo {
        public int cellId;
        public int mobileCountryCode;
        public int mobileNetworkCode;
        public int locationAreaCode;
        public String radio_type;
    }

    /**
     * Holds the same Utils.isHoneycombTablet result that the instance keeps in isPad, so the
     * answer is available without the instance.
     */
    public static boolean mIsTablet = false;

    /**
     * The instance is created before mCommonParams because genCommonParameters receives it.
     * isMainThread decides only whether getUserAgent is called; when it is false, ua is empty.
     */
    public static final void init(Context context, boolean isMainThread) {
        if (gEnvironment == null) {
            gEnvironment = new EnvironmentUtil(context, isMainThread);
            mCommonParams = Utils.genCommonParameters(gEnvironment);
            mIsTablet = Utils.isHoneycombTablet(context);
        }
    }

    public static final EnvironmentUtil getInstance() {
        return gEnvironment;
    }

    /**
     * mContext must be assigned first because getMacAddress, getUniqId(), getNetworkOperator,
     * getNetworkNew and getCKId read the field rather than a parameter.
     */
    private EnvironmentUtil(Context context, boolean isMainThread) {
        mContext = context;
        // dvid is the persisted id from the Context overload. uniqid comes from the no-argument
        // overload, which reads the telephony device id.
        dvid = getUniqId(context);
        uniqid = getUniqId();
        screen = getSysResolution(mContext);
        OS = "Android";
        OSV = Build.VERSION.RELEASE;
        model = Build.MODEL;
        mac = getMacAddress();
        operator = getNetworkOperator();
        country = getCountryCode();
        language = getLang();
        // getCKId runs during construction, so its preference, file or random fallbacks already
        // apply here.
        chkid = getCKId(context);
        density = getScreenDensity(context);
        networktype = getNetworkNew();
        isPad = Utils.isHoneycombTablet(context);

        if (isMainThread) {
            ua = getUserAgent(context);
        } else {
            ua = "";
        }
        version = this.getAppVersion();
        // 格式: appid,appv,sdk
        String str = getSDKInfo(context);
        if (!TextUtils.isEmpty(str)) {
            String[] ss = str.split(",");
            // The line must have at least three parts. For example, "abc,2.1,3.0" gives appid abc,
            // appv 2.1 and sdk 3.0. Parts after the third are ignored. "abc,2.1" falls back to all
            // three defaults, not only the missing one.
            if(ss.length>2){
                appid = ss[0];
                appv = ss[1];
                sdk = ss[2];
            }else{
                appid = DEFAULT_APPID;
                appv = DEFAULT_APPV;
                sdk = DEFAULT_SDKV;
            }
        } else {
            appid = DEFAULT_APPID;
            appv = DEFAULT_APPV;
            sdk = DEFAULT_SDKV;
        }
    }
    
    public String getVersion(){
        return version;
    }

    // 获取MAC地址
    private String getMacAddress() {
        // Stays empty without ACCESS_WIFI_STATE. A null MAC is also turned into empty before the
        // colons are removed.
        String mac = "";
        if (mContext.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress();
        }
        if (mac == null) {
            mac = "";
        }
        // Removing the colons turns 00:11:22:33:44:55 into 001122334455.
        return mac.replaceAll(":", "");
    }

    // 获取uniqid(IMEI)
    public static final String UNIQID_FOR_PAD = "000000000000000";

    /**
     * Returns the telephony device id. When READ_PHONE_STATE is missing or the id is null, it
     * returns the UNIQID_FOR_PAD constant, so the result is never null.
     */
    private String getUniqId() {
        String result = null;
        if (mContext.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            result = telephonyManager.getDeviceId();
        }
        if (result == null) {
            result = UNIQID_FOR_PAD;
        }
        return result;
    }

    // gps
    public String getGPS() {
        // Output is longitude, then latitude. A fix from the GPS provider is preferred over one
        // from the network provider, and the result is empty when neither provider has a last
        // known location or ACCESS_FINE_LOCATION is missing.
        final String split = ",";
        String gps = "";
        if (mContext.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            Location locGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (locGPS == null && locNet == null) {
                gps = "";
            } else {
                // Three fraction digits are always printed. For example, longitude 116.40739 and
                // latitude 39.9042 format as "116.407,39.904".
                DecimalFormat df = new DecimalFormat("####.000");
                if (locGPS == null) {
                    gps = df.format(locNet.getLongitude()) + split + df.format(locNet.getLatitude());
                } else {
                    gps = df.format(locGPS.getLongitude()) + split + df.format(locGPS.getLatitude());
                }

            }
        } else {
            gps = "";
        }

        return gps;
    }

    // 设备分辨率
    private static final String RESOLUTION_SEPRATOR = ",";

    /**
     * In landscape, height is written before width, so the string keeps the portrait order. A
     * display reporting 1920 wide by 1080 high in landscape gives "1080,1920", the same as in
     * portrait. The value is captured once in the constructor.
     */
    private static String getSysResolution(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        DisplayMetrics disMetrics = context.getResources().getDisplayMetrics();
        return conf.orientation == Configuration.ORIENTATION_LANDSCAPE ? Integer.toString(disMetrics.heightPixels)
                + RESOLUTION_SEPRATOR + Integer.toString(disMetrics.widthPixels)
                : Integer.toString(disMetrics.widthPixels) + RESOLUTION_SEPRATOR
                        + Integer.toString(disMetrics.heightPixels);
    }

    // Screen density
    private static float getScreenDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Maps landscape to 3 and portrait to 1. Any other configuration value, such as undefined,
     * gives 0.
     */
    private static int getOrientation(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        return conf.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3
                : conf.orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
    }

    // 运营商
    private String getNetworkOperator() {
        // Holds the numeric MCC+MNC string from TelephonyManager. It is empty without
        // READ_PHONE_STATE or when the manager returns null.
        String operator = "";
        if (mContext.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonymanager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            operator = telephonymanager.getNetworkOperator();
        }
        if (operator == null) {
            operator = "";
        }
        return operator;
    }

    // 网络类型: 1 wifi, 2 移动网络, 3 代理, 4 其他
    public int getNetwork() {
        // Wi-Fi returns a literal 1. Any listed mobile or WiMAX type returns NETWORK_TYPE_3G. The
        // proxy check is reached only for other connection types and needs both a non-empty
        // default host and a non-zero port. No active network returns NETWORK_TYPE_OTHER.
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE
                    || info.getType() == ConnectivityManager.TYPE_MOBILE_DUN
                    || info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI
                    || info.getType() == ConnectivityManager.TYPE_MOBILE_MMS
                    || info.getType() == ConnectivityManager.TYPE_MOBILE_SUPL
                    || info.getType() == ConnectivityManager.TYPE_WIMAX) {
                return NETWORK_TYPE_3G;
            } else {
                String proxyHost = android.net.Proxy.getDefaultHost();
                int proxyPort = android.net.Proxy.getDefaultPort();
                if (!TextUtils.isEmpty(proxyHost) && proxyPort != 0) {
                    return NETWORK_TYPE_PROXY;
                }
            }
        }
        return NETWORK_TYPE_OTHER;
    }

    // 网络类型，获得getSubtype()的信息: 1 wifi, 2 2G, 3 3G及以上, 4 代理, 5 其他
    public int getNetworkNew() {
        // Scale used here: 1 Wi-Fi, 2 for the listed 2G subtypes, 3 for the listed faster
        // subtypes, 4 for a proxy on a non-mobile connection, 5 otherwise.
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // A TYPE_MOBILE connection with a subtype in neither list leaves the switch
                    // and returns 5. A mobile connection never reaches the proxy check.
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return 2;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        // The literal subtype values 14 and 15 are grouped with the faster
                        // subtypes and also return 3.
                        case 14:
                        case 15:
                            return 3;
                    }
                } else {
                    String proxyHost = android.net.Proxy.getDefaultHost();
                    int proxyPort = android.net.Proxy.getDefaultPort();
                    if (!TextUtils.isEmpty(proxyHost) && proxyPort != 0) {
                        return 4;
                    }
                }
            }
        }
        return 5;
    }

    /**
     * 获取App版本号
     */
    private String getAppVersion() {
        // Holds the manifest versionName, despite the local name. It stays empty when the package
        // lookup throws.
        String versionCode = "";
        try {
            PackageManager mPm = mContext.getPackageManager();
            PackageInfo info = mPm.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Country of the default locale at construction time, for example "CN". Locale returns empty
     * when no country is set.
     */
    private String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    // 获取设备id
    private String getUniqId(Context context) {
        // Every call writes the id back to preferences and to the files. An id found only in a
        // file is therefore restored to preferences, and a newly generated id is stored in both
        // places.
        String id = null;
        id = getUniqIdFromPreference(context);
        if (TextUtils.isEmpty(id)) {
            id = getUniqIdFromSdcard(context);
        }
        if (TextUtils.isEmpty(id)) {
            id = generalID();
        }
        if (!TextUtils.isEmpty(id)) {
            saveUniqIdToPreference(context, id);
            saveIDToFile(context, id);
        }
        return id;
    }

    private static final String PUNCHBOX_DEVICE_ID = "punchboxdeviceid";

    /**
     * Returns empty when the key was never saved, which sends getUniqId on to the file lookup.
     */
    private String getUniqIdFromPreference(Context context) {
        MarketSharedPreferrence prefs = new MarketSharedPreferrence(context);
        return prefs.getStringConfig(PUNCHBOX_DEVICE_ID, "");
    }

    private void saveUniqIdToPreference(Context context, String id) {
        if (!TextUtils.isEmpty(id)) {
            MarketSharedPreferrence prefs = new MarketSharedPreferrence(context);
            prefs.saveStringConfig(PUNCHBOX_DEVICE_ID, id);
        }
    }

    /**
     * Appended directly to a directory path, so the id file is called log inside DCIM, Downloads
     * or the cache directory.
     */
    private static final String ID_FILE_NAME = "/log";

    /**
     * With external storage mounted, DCIM/log is read first and Downloads/log only if it is
     * absent. When unmounted, both attempts point at the same cache-directory file. Returns empty
     * when no file exists. File content is returned as-is, including any trailing whitespace.
     */
    private String getUniqIdFromSdcard(Context context) {
        String id = "";
        String state = Environment.getExternalStorageState();
        String de_storage_path = "";
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            de_storage_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath();
        } else {
            de_storage_path = context.getCacheDir().getAbsolutePath();
        }
        String filepath = de_storage_path + ID_FILE_NAME;
        File file = new File(filepath);

        if (!file.exists()) {
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                de_storage_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath();
            } else {
                de_storage_path = context.getCacheDir().getAbsolutePath();
            }
            filepath = de_storage_path + ID_FILE_NAME;
            File dfile = new File(filepath);
            if (!dfile.exists()) {
                id = "";
            } else {
                id = readIDFromFile(dfile);
            }
        } else {
            id = readIDFromFile(file);
        }

        return id;
    }

    /**
     * Reads the whole file one byte at a time and decodes it with the platform default charset. A
     * read error returns empty, so getUniqId goes on to generate a new id.
     */
    private String readIDFromFile(File f) {
        FileInputStream in = null;
        try {
            int r = -1;
            in = new FileInputStream(f);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while ((r = in.read()) != -1) {
                buf.write(r);
            }
            String output = new String(buf.toByteArray());

            return output;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
        }
        return "";
    }

    /**
     * Writes the DCIM location first, then Downloads, or the cache directory for both when
     * unmounted. An existing file is deleted and recreated before writing. Every exception, such
     * as a missing directory or storage permission, is swallowed so construction continues.
     */
    private void saveIDToFile(Context context, String id) {
        try {
            String state = Environment.getExternalStorageState();
            String de_storage_path = "";
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                de_storage_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        .getAbsolutePath();
            } else {
                de_storage_path = context.getCacheDir().getAbsolutePath();
            }
            String filepath = de_storage_path + ID_FILE_NAME;
            File file = new File(filepath);
            if (!file.exists()) {
                file.createNewFile();
                saveIDToFile(file, id);
            } else {
                file.delete();
                file.createNewFile();
                saveIDToFile(file, id);
            }

            if (state.equals(Environment.MEDIA_MOUNTED)) {
                de_storage_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath();
            } else {
                de_storage_path = context.getCacheDir().getAbsolutePath();
            }
            filepath = de_storage_path + ID_FILE_NAME;
            File dfile = new File(filepath);
            if (!dfile.exists()) {
                file.createNewFile();
                saveIDToFile(dfile, id);
            } else {
                dfile.delete();
                file.createNewFile();
                saveIDToFile(dfile, id);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opening the stream truncates the file, so the id replaces the old content. Bytes use the
     * platform default charset, and failures are only printed.
     */
    private void saveIDToFile(File f, String id) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(id.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Returns the SHA-1 of the ANDROID_ID setting as lowercase hex. If the lookup fails twice, the
     * result is null. A null setting makes SHA1 throw inside its own try and return null, which
     * getCKId treats as empty.
     */
    public String getAndroidID(Context context) {
        String androidId;

        try {
            androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            PBLog.i(TAG, "Settings.Secure.ANDROID_ID: " + androidId);
        } catch (Exception ex) {
            try {
                androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                PBLog.i(TAG, "Settings.System.ANDROID_ID: " + androidId);
            } catch (Exception ex2) {
                PBLog.i(TAG, "Error generating ODIN-1: " + ex2);
                return null;
            }
        }
        return SHA1(androidId);
    }

    /**
     * Each byte becomes two characters, high nibble then low, because the do-while runs once with
     * two_halfs at 0 and once at 1. For example, 0x3A gives "3a" and 0x05 gives "05".
     */
    private String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // A negative byte is sign-extended before the shift, so the mask is needed. For 0xFF
            // (-1), (-1 >>> 4) & 0x0F is 15, giving 'f'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Returns 40 lowercase hex characters, or null on any exception, including a null argument.
     * The digest covers text.length() bytes of the UTF-8 encoding, which is the whole string when
     * every character is ASCII, as in generalID.
     */
    private String SHA1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes("UTF-8"), 0, text.length());
            byte[] sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (Exception e) {
            PBLog.i(TAG, "Error generating generating SHA-1: " + e);
            return null;
        }
    }

    /**
     * Picks 20 characters from the 32-character alphabet and hashes them, so the id is a SHA-1 hex
     * string rather than the raw characters.
     */
    private String generalID() {
        String constantChars = "1234567890abcdefghijklmnopqrstuv";
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // The index is floor(random * 100) % 32. For example, 0.745 gives 74 % 32 = 10, which
            // selects 'a'.
            int randomChar = (int) (Math.random() * 100);
            randomChar = randomChar % constantChars.length();
            buf.append(constantChars.charAt(randomChar));
        }
        return SHA1(buf.toString());
    }

    /**
     * Returns empty without READ_PHONE_STATE and null when the telephony service is missing.
     * Otherwise it returns whatever getDeviceId gives, which may itself be null.
     */
    public static String getDeviceId(Context context) {
        String deviceId = "";
        if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                PBLog.i(TAG, "get TELEPHONY_SERVICE failed.");
                return null;
            }

            deviceId = tm.getDeviceId();
        }
        return deviceId;
    }

    @SuppressLint("NewApi")
    public String getUid() {
        if (mDeviceId != null)
            return mDeviceId;
        try {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                mDeviceId = tm.getDeviceId();
            }
            boolean udid = false;
            if (null == mDeviceId)
                udid = true;
            else if (0 == mDeviceId.length() || mDeviceId.equals("000000000000000") || mDeviceId.equals("0"))
                udid = true;
            else
                mDeviceId = mDeviceId.toLowerCase();

            if (udid && (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)) {
                mDeviceId = Build.SERIAL;
                if (null == mDeviceId)
                    udid = true;
                else if (0 == mDeviceId.length() || mDeviceId.equals("000000000000000") || mDeviceId.equals("0")
                        || mDeviceId.equals("unknown"))
                    udid = true;
                else {
                    mDeviceId = mDeviceId.toLowerCase();
                    udid = false;
                }
            }
            if (udid) {
                StringBuffer buff = new StringBuffer();
                buff.append("EMULATOR");
                final String constantChars = "1234567890abcdefghijklmnopqrstuvw";
                int randomChar = 0;
                // Only the first 30 of the 33 alphabet characters can be chosen because of the %
                // 30. For example, 0.42 gives 42 % 30 = 12, selecting 'c'.
                for (int i = 0; i < 32; ++i) {
                    randomChar = (int) (Math.random() * 100);
                    randomChar = randomChar % 30;
                    buff.append(constantChars.charAt(randomChar));
                }
                // Lowercasing the whole buffer turns the prefix into "emulator".
                mDeviceId = buff.toString().toLowerCase();
            }
        } catch (Exception e) {
            mDeviceId = null;
        }
        return mDeviceId;
    }

    // 依次尝试 ANDROID_ID、IMEI、MAC 地址，最后使用随机 ID
    public String getCKId(Context context) {
        // At each step, a null or empty result moves on to the next source. getMacAddress returns
        // empty rather than null, so a missing MAC still reaches the random SHA-1 fallback.
        String chkId = getAndroidID(context);
        if (TextUtils.isEmpty(chkId)) {
            chkId = getDeviceId(context);
        } else {
            return chkId;
        }
        if (TextUtils.isEmpty(chkId)) {
            chkId = getMacAddress();
        } else {
            return chkId;
        }
        if (TextUtils.isEmpty(chkId)) {
            chkId = generalID();
        }
        return chkId;
    }

    // 获取当前语言
    private String getLang() {
        // Language code of the default locale at construction time, for example "en" or "zh".
        return Locale.getDefault().getLanguage();
    }

    private String getSDKInfo(Context context) {
        // The saved sdkinfo preference takes precedence. When it is empty, only the first line of
        // the config file at the external storage root is read. That line is saved when non-empty
        // and returned; an empty file gives null. A missing file or a read error also ends in
        // null.
        MarketSharedPreferrence prefs = new MarketSharedPreferrence(context);
        String line = prefs.getStringConfig("sdkinfo", "");
        if (TextUtils.isEmpty(line)) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File sdcardDir = Environment.getExternalStorageDirectory();
                String sdcard_path = sdcardDir.getAbsolutePath();
                File file = new File(sdcard_path + File.separator + "config");
                if (file.exists()) {
                    try {
                        FileInputStream in = new FileInputStream(file);
                        BufferedReader br = new BufferedReader(new InputStreamReader(in));
                        line = br.readLine();
                        if (!TextUtils.isEmpty(line)) {
                            prefs.saveStringConfig("sdkinfo", line);
                        }
                        br.close();
                        return line;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            line = null;
        }

        return line;
    }

    /**
     * Always returns empty, so ua is empty whichever isMainThread value init received.
     */
    private String getUserAgent(Context context) {
        return "";
    }

    public String getDvid() {
        // dvid is already set by the constructor. This fallback would run the full lookup again,
        // including the write-back to preferences and files.
        if (dvid == null)
            dvid = getUniqId(mContext);
        return dvid;
    }

    public String getUA() {
        return ua;
    }

    public String getUniqid() {
        return uniqid;
    }

    public String getScreen() {
        return screen;
    }

    /**
     * Recomputed on each call, so it follows rotation, unlike screen, which is fixed at
     * construction.
     */
    public int getOrientation() {
        return getOrientation(mContext);
    }

    public String getOS() {
        return OS;
    }

    public String getOSV() {
        return OSV;
    }

    public String getModel() {
        return model;
    }

    public String getMac() {
        return mac;
    }

    public String getOperator() {
        return operator;
    }

    public String getCountry() {
        return country;
    }

    public String getLanuage() {
        return language;
    }

    public String getChkID() {
        return chkid;
    }

    public float getDensity() {
        return density;
    }

    /**
     * networktype is the getNetworkNew result from construction, for example "1" for Wi-Fi. It is
     * not refreshed when connectivity changes.
     */
    public String getNetworkType() {
        return String.valueOf(networktype);
    }

    public boolean IsPad() {
        return isPad;
    }

    public String getAppId() {
        return appid;
    }

    public String getAppV() {
        return appv;
    }

    public String getSDKV() {
        return sdk;
    }


    /**
     * Returns null without ACCESS_COARSE_LOCATION. For a phone type other than GSM or CDMA, the
     * fields keep their defaults and the result is "0,0, 0, 0,null".
     */
    public String getCellInfo(){
        String info = null;
        if (mContext.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        CellInfo cell = new CellInfo();
        TelephonyManager manager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation gsm = (GsmCellLocation) manager
                    .getCellLocation();
            // The operator string needs at least five characters so that the three-digit MCC and a
            // two-or-more-digit MNC can be split off.
            if (gsm == null||manager.getNetworkOperator() == null||manager.getNetworkOperator().length() < 5 ) {
                return null;
            }
            // The MNC is everything after the MCC, parsed as an int. For example, "46001" gives
            // MCC 460 and MNC 1. With cell id 12345 and area 678, the result is "12345,460, 1,
            // 678,gsm". A non-numeric operator throws NumberFormatException to the caller.
            int mobileCountryCode = Integer.parseInt(manager.getNetworkOperator()
                    .substring(0, 3));
            int mobileNetworkCode = Integer.parseInt(manager.getNetworkOperator()
                    .substring(3));
            int locationAreaCode = gsm.getLac();
            cell.cellId = gsm.getCid();
            cell.mobileCountryCode = mobileCountryCode;
            cell.mobileNetworkCode = mobileNetworkCode;
            cell.locationAreaCode = locationAreaCode;
            // The log prints the raw two-character MNC substring, such as "01", while the stored
            // value is the parsed int.
            PBLog.i("TAG", "info.cellId : " + cell.cellId
                    + ", info.mobileCountryCode : "
                    + cell.mobileCountryCode
                    + ", info.mobileNetworkCode : "
                    + manager.getNetworkOperator().substring(3, 5)
                    + ", info.locationAreaCode : "
                    + cell.locationAreaCode);
            cell.radio_type = "gsm";
        }
        else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            CdmaCellLocation cdma = (CdmaCellLocation) manager
                    .getCellLocation();
            if (cdma == null||manager.getNetworkOperator() == null||manager.getNetworkOperator().length() < 3 ) {
                return null;
            }
            // For CDMA, the base station id fills the cell slot, the system id fills the MNC slot
            // and the network id fills the area slot. Only the MCC comes from the operator string.
            cell.cellId = cdma.getBaseStationId();
            cell.mobileCountryCode = Integer.parseInt(manager.getNetworkOperator().substring(0, 3));
            cell.mobileNetworkCode = cdma.getSystemId();
            cell.locationAreaCode = cdma.getNetworkId();

            cell.radio_type = "cdma";
        }
        // Separators are mixed: a bare comma after the cell id and before the radio type, and
        // comma-space between the three middle numbers.
        info = cell.cellId + "," +
                cell.mobileCountryCode + ", " +
                cell.mobileNetworkCode + ", " +
                cell.locationAreaCode + "," + cell.radio_type;

        return info;
    }

    /**
     * Reflectively calls a public g(Bundle) method on delegate and returns its String result. A
     * null delegate, a null or non-String result, or any reflection or invocation error returns
     * empty.
     */
    public String g(Bundle b) {
        if (null == delegate)
            return "";
        try {
            @SuppressWarnings("rawtypes")
            Class clazz = delegate.getClass();
            @SuppressWarnings("unchecked")
            Method method = clazz.getMethod("g", new Class<?>[] { Bundle.class });
            Object obj = method.invoke(delegate, new Object[] { b });
            if (null == obj)
                return "";
            if (obj instanceof String) {
                return (String) obj;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Parses the legacy string field Build.VERSION.SDK. A non-numeric value leaves the result at
     * 0.
     */
    public int getAndroidSDKVersion() {
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return version;
    }

}
