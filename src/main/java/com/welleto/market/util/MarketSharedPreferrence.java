/*
 * Wraps one SharedPreferences file, "market" by default, with typed save and get helpers that
 * commit each write at once. The TaoCode methods store a list of codes as one comma-joined string
 * under a single key and split it back on read.
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MarketSharedPreferrence {
	private final static String CONFIG_NAME = "market";

	private SharedPreferences mPref;

	private static MarketSharedPreferrence _instance;

	/**
	 * The first context passed creates the shared instance, and later context arguments are
	 * ignored.
	 */
	public static MarketSharedPreferrence getInstance(Context context) {
		if (_instance == null) {
			_instance = new MarketSharedPreferrence(context);
		}
		return _instance;
	}

	/**
	 * 参数配置保存SP
	 * 
	 * @param context
	 */
	public MarketSharedPreferrence(Context context) {
		mPref = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	}

	public MarketSharedPreferrence(Context context, String spName) {
		mPref = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
	}

	/***************************** save *****************************************/
	public void saveStringConfig(String key, String value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is on disk when this method returns.
		editor.commit();
	}

	public void saveIntConfig(String key, int value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void saveLongConfig(String key, long value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public void saveBooleanConfig(String key, Boolean value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/***************************** get *****************************************/
	public String getStringConfig(String key, String defaultValue) {
		return mPref.getString(key, defaultValue);
	}

	public int getIntConfig(String key, int defaultValue) {
		return mPref.getInt(key, defaultValue);
	}

	public long getLongConfig(String key, long defaultValue) {
		return mPref.getLong(key, defaultValue);
	}

	/**
	 * A missing key reads as false.
	 */
	public Boolean getBooleanConfig(String key) {
		return mPref.getBoolean(key, false);
	}

	public Boolean getBooleanConfig(String key, boolean defaultValue) {
		return mPref.getBoolean(key, defaultValue);
	}

	/**
	 * Appends to the comma-joined list. Example: with "a,b" stored, saving "c" stores "a,b,c".
	 * With nothing stored, it stores just "c".
	 */
	public void saveTaoCodeStringConfig(String key, String tCode) {
		String tTaoCodes = getStringConfig(key, "");
		if (tTaoCodes.length() > 0) {
			tTaoCodes += "," + tCode;
		} else {
			tTaoCodes = tCode;
		}

		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(key, tTaoCodes);
		editor.commit();
	}

	/**
	 * Returns the last appended code, "c" in the example above, or an empty string when the list
	 * is empty.
	 */
	public String getTaoCodeLastSingleStringConfig(String key, String defaultValue) {
		String[] tTaoCodeLists = getTaoCodeAllStringConfig(key, defaultValue);
		if (tTaoCodeLists.length > 0) {
			return tTaoCodeLists[tTaoCodeLists.length - 1];
		} else {
			return "";
		}
	}

	public String[] getTaoCodeAllStringConfig(String key, String defaultValue) {
		String tTaoCodes = mPref.getString(key, defaultValue);
		String[] tTaoCodeList = {};
		// An empty stored string gives an empty array. A code that itself contains a comma comes
		// back as separate entries, and trailing empty entries are dropped by split.
		if (tTaoCodes.length() > 0) {
			tTaoCodeList = new String[1];
			tTaoCodeList[0] = tTaoCodes;
			if (tTaoCodes.contains(",")) {
				tTaoCodeList = tTaoCodes.split(",");
			}
		}

		return tTaoCodeList;
	}
}
