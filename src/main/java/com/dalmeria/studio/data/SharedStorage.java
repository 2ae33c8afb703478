/*
 * Wraps the default SharedPreferences of a context in static getters and setters, fetching them
 * again on each call. The boxed getters return the caller's default, null included, for a key that
 * isn't stored, and each setter commits one value at once.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the application's default SharedPreferences. A getter returns its default
 * (which may be null) while the key is not stored.
 */
public class SharedStorage {

	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean contains(Context context, String key) {
		return get(context).contains(key);
	}

	public static String getString(Context context, String key, String deflt) {
		return get(context).getString(key, deflt);
	}

	public static Integer getInt(Context context, String key, Integer deflt) {
		// contains is checked first because the platform getter needs a primitive default. The 0
		// passed there is never returned, so a missing key gives deflt (for example null), while a
		// stored 0 gives 0.
		return contains(context, key) ? (Integer) get(context).getInt(key, 0) : deflt;
	}

	public static Long getLong(Context context, String key, Long deflt) {
		return contains(context, key) ? (Long) get(context).getLong(key, 0L) : deflt;
	}

	public static Float getFloat(Context context, String key, Float deflt) {
		return contains(context, key) ? (Float) get(context).getFloat(key, 0f) : deflt;
	}

	public static Boolean getBoolean(Context context, String key, Boolean deflt) {
		return contains(context, key) ? (Boolean) get(context).getBoolean(key, false) : deflt;
	}

	public static void put(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	/**
	 * The boxed value is unboxed by putInt, so it must not be null.
	 */
	public static void put(Context context, String key, Integer value) {
		get(context).edit().putInt(key, value).commit();
	}

	public static void put(Context context, String key, Long value) {
		get(context).edit().putLong(key, value).commit();
	}

	public static void put(Context context, String key, Float value) {
		get(context).edit().putFloat(key, value).commit();
	}

	public static void put(Context context, String key, Boolean value) {
		get(context).edit().putBoolean(key, value).commit();
	}

	public static void remove(Context context, String... keys) {
		SharedPreferences.Editor editor = get(context).edit();

		for(String key : keys) {
			editor.remove(key);
		}
		// All keys are removed in one edit and written by a single commit; with no keys the commit
		// changes nothing.
		editor.commit();
	}
}
