package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Stores the chosen locale and applies it to the app configuration.
 */
public class Polyglot {

	/**
	 * Not persisted; it must be set in each process before getLocale() can fall back to it.
	 */
	private static String mDefaultLocale = null;
	private static String SPKEY_LOCALE = "__locale";
	
	/**
	 * 
	 * @param context
	 * @param locale Pass null to clear it
	 */
	static public void setLocale(Context context, String locale) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A null locale removes the key, so getLocale() then falls back to the default locale.
		sharedPreferences.edit().putString(SPKEY_LOCALE, locale).commit();
		updateConfiguration(context);
	}

	static public String getLocale(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(SPKEY_LOCALE, mDefaultLocale);
	}
	
	
	/**
	 * Reads the stored locale from the default shared preferences. If it is found, it will 
	 * use this locale as the default for this session.
	 * 
	 * @param context
	 * 
	 * @return The specified locale default, null if not available
	 */
	static public String updateConfiguration(Context context) {
		
		String locale = getLocale(context);
		
		// With no stored and no default locale, the configuration is left unchanged.
		if(locale != null) {
			// The whole string becomes the language code, so a value such as "en_US" is not split
			// into language and country.
			Locale myLocale = new Locale(locale);
			Configuration config = new Configuration();
			config.locale = myLocale; 
			// Also changes the JVM-wide default locale, which affects formatting everywhere in the
			// process.
			Locale.setDefault(myLocale);
			context.getResources().updateConfiguration(config, null);
		}
		
		return locale;
	}
	
	/**
	 * Sets the default locale.
	 * 
	 * @param defaultLocale The designated locale
	 */
	public static void setDefaultLocale(String defaultLocale) {
		mDefaultLocale = defaultLocale;
	}
}
