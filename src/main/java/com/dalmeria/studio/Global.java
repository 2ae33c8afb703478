package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.dalmeria.studio.data.Record;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @name Global
 */
public final class Global {

	/**
	 * Quick way to remember and know which log to use.
	 */
	public static final int ABSOLUTE = 7,
		VERBOSE = 6, DEBUG = 5, INFO = 4, WARNING = 3, ERROR = 2, ASSERT = 0;


	/**
	 * Connection types.
	 */
    public static final int NETWORK_ERROR = 99,
		NETWORK_NONE = 0, NETWORK_MOBILE = 1, NETWORK_WIFI = 2;

	/**
	 * Tablet specific constants.
	 */
	public static final float TABLET_MIN_DIAMETER = 5.7f;
	
	/**
	 * Static properties defined onCreate.
	 */
	public static Boolean mIsTablet = null;
	public static float mDensity = 0;
	public static int mDebugLevel = 0;

	/**
	 * Application variables (for debugging only, do not touch).
	 */
	private static Integer debugNetworkConnection = null, debugLogLevel = null;
	private static String debugDateAndTime = null;
	
	/**
	 * Initialize global static values.
	 * @param Context context
	 */
	public static void init(Context context) {
		try {
			mDensity = context.getResources().getDisplayMetrics().density;
			mDebugLevel = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("com.dalmeria.studio.debug");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if device on which we are running has a working network connection.
	 * @param context
	 * @return boolean
	 */
	public static boolean hasNetworkConnection(Context context) {
		return getNetworkConnection(context) >= NETWORK_MOBILE;
	}

	/**
	 * Gets the network connection status as integer (0 = none, 1 = mobile, 2 = WiFi, 99 = error).
	 * @param context
	 * @return Integer
	 */
	public static Integer getNetworkConnection(Context context) {
		Integer retVal;

		if (debugNetworkConnection != null) {
			Log.w("Global", "Network connection read from debug value!");
			retVal = debugNetworkConnection;
		} else {
			retVal = NETWORK_ERROR;

			try {
				if (context != null) {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					retVal = NETWORK_NONE;

					for (NetworkInfo netInfo : cm.getAllNetworkInfo()) {
						if (netInfo.getTypeName().equalsIgnoreCase("WIFI") && netInfo.isConnected()) {
							retVal = NETWORK_WIFI;
							break;
						}

						if (netInfo.getTypeName().equalsIgnoreCase("MOBILE") && netInfo.isConnected()) {
							retVal = NETWORK_MOBILE;
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				retVal = NETWORK_ERROR;
			}
		}

		return retVal;
	}

	/**
	 * Check if the orientation is landscape.
	 * @param context
	 * @return boolean
	 */
	 public static Boolean isLandscape(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = display.getRotation();

		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			return false;
		} else {
			return true;
		}
	}
 
	/**
	 * Get date and time from the device in "yyyy-MM-dd HH:mm:ss" format.
	 * @return String
	 */
	 public static String getDateAndTime() {
		if (debugDateAndTime != null) {
			Log.w("Global", "Date and time read from debug value!");
			return debugDateAndTime;
		} else {
			@SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Calendar cal = Calendar.getInstance();
			return dateFormat.format(cal.getTime());
		}
	}
 
	/**
	 * Returns a valid URL with protocol intact or added if missing
	 * @param String urlOrPart (complete url or part of it)
	 * @return String
	 */
	 public static String validURL(String url){
		if (url == null || url.trim().length() <= 2 || url.equals("null")) {
			return "";
		}

		if (Global.match("^(s?ftp|https?)://", url.trim(), 0) != null) {
			return url.trim().replaceAll("\n", "");
		} else {
			return ("http://" + url.trim()).trim().replaceAll("\n", "");
		}
	}
 
	/**
	 * Return the phone's density.
	 * @return float
	 */
	 public static float getDensity(){
		return mDensity;
	}

	/**
	 * 
	 * @param Context 
	 * @return unique user identifier
	 */
	 public static String getUUID (Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice = tm.getDeviceId() == null ? "" : tm.getDeviceId();
		final String tmSerial = tm.getSimSerialNumber() == null ? "" : tm.getSimSerialNumber();
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Gets maximum application RAM memory in MB.
	 * @param context
	 * @return int
	 */
	 public static final int getMemoryClass (Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/**
	 * Sets the network connection type (for debug only), null reverts to real values.
	 * @param Integer connection
	 */
	 public static void setDebugNetworkConnection(Integer connection) {
		if (connection != null) {
            Log.w("Global", "Network connection set to custom value!");
        } else {
            Log.w("Global", "Network connection reverted to real values.");
        }
		debugNetworkConnection = connection;
	}

	/**
	 * Sets date and time of the device (for debug purposes only).
	 * @param String dateTime
	 */
	 public static void setDebugDateAndTime(String dateTime) {
		Log.w("Global", "Date and time set to custom value!");
		debugDateAndTime = dateTime;
	}

	/**
	 * Set log level, null will reset to default.
	 * @param Integer logLevel
	 */
	 public static void setLogLevel(Integer logLevel) {
		debugLogLevel = logLevel;
	}


	/**
	 * Holds currently active timers.
	 */
	private static Record activeTimers = new Record();

	/**
	 * Start a timer. Value holds the initial time in milliseconds.
	 * @param name
	 */
	 public static Record startTimer(String name) {
		activeTimers.put(name, System.currentTimeMillis());
		return activeTimers;
	}

	/**
	 * Stop the timer and get exact time measured and logged on level INFO.
	 * @param name
	 * @return long
	 */
	 public static long endTimer (String name) {
		return endTimer(name, INFO);
	}

	/**
	 * Stop the timer and get exact time measured, logged on the specified level of logging.
	 * @param name
	 * @return long
	 */
	 public static long endTimer (String name, int level) {
		if (!activeTimers.containsKey(name)){
			Log.e("Timer", "Timer with name " + name + " not found in active timers.");
			return -1;
		}

		long milis = System.currentTimeMillis() - activeTimers.getLong(name);
        debug("T "+ name + ": " + (1.0 * milis) / 1000.0 + " s", level);
        activeTimers.remove(name);
		return milis;
	}
	
	/**
	 * 
	 * @param input string
	 * @return md5 encoded hash
	 */
	 public static String md5(String string) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(string.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	        	sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	        	sb.append(Character.forDigit(a[i] & 0x0f, 16));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return null;
	}

	/**
	 * Checks if tis is a tablet-sized device.
	 * 
	 * @param activity
	 * @return boolean
	 */
	 public static boolean isTablet(Activity activity) {
		if (mIsTablet != null) {
			return mIsTablet;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float yInches = (float) metrics.heightPixels/metrics.densityDpi;
		float xInches = (float) metrics.widthPixels/metrics.densityDpi;
		double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);

		return (mIsTablet = diagonalInches >= TABLET_MIN_DIAMETER);
	}

	/**
	 * Extracts regular expression matches from a string subject
	 * and returns a list of matches of n+1 (0 = full match)
	 * 
	 * @param String expression
	 * @param String subject
	 * @return ArrayList of matches, or null if nothing matched
	 */
	 public static ArrayList<String> match(String expression, String subject, int optionsMask) {
		Pattern regex = Pattern.compile(expression, optionsMask);
		Matcher match = regex.matcher(subject);

		if (match.find()) {
			ArrayList<String> matches = new ArrayList<String>();
			for (int i = 0; i <= match.groupCount(); i++) {
				matches.add( match.group(i) );
			}
			return matches;
		}

		return null;
	}

	/**
	 * Debug the value on system debug level (DEBUG)
	 * @param object
	 */
	public static void debug(Object object) {
		debug(object, DEBUG);
	}

	/**
	 * Prints to debug log.
	 * @param Object object
	 * @param int level
	 */
	public static void debug(Object object, int level) {
		String value;

		// We must return somethings, these checks are perhaps overkill
		if (object != null) {
			value = object.toString();
		} else {
			value = " - NULL VALUE - ";
		}

		if (!isDebugValue(level)) {
			return;
		}

		switch (level) {
			case VERBOSE:
				Log.v("", value);
				break;	
			case DEBUG:
				Log.d("", value);
				break;
			case INFO:
				Log.i("", value);
				break;
			case WARNING:
				Log.w("", value);
				break;
			case ERROR:
				Log.e("", value);
				break;
			case ASSERT:
				Log.i("", value);
				break;
		}
	}

	/**
	 * Set new notification.
	 * @param Context context
	 * @param int notificationId
	 * @param String title
	 * @param String content
	 * @param Intent resume
	 * @param Notification new
	 */
	public static void setNotification(Context context, int notificationId, String title, String content, Intent resume, Notification notification) {
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		PendingIntent mIntent = PendingIntent.getActivity(context, 0, resume, 0);
		notification.setLatestEventInfo(context, title, content, mIntent);

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
	}

	/**
	 * Get the current working log level.
	 */
	public static int getDebugValue() {
		return debugLogLevel != null ? debugLogLevel : mDebugLevel;
	}

	/**
	 * Check if this logging level should be displayed at all.
	 */
	public static boolean isDebugValue(int level) {
		return level <= getDebugValue();
	}

	/**
	 * Transform Display Pixel units to Density independent Pixels.
	 * @return int DP.
	 */
	public static int getDpFromPx (int px) {
		return (int) (px / mDensity);
	}

	/**
	 * Transform Density independent Pixels units to Display Pixels.
	 * @return int PX.
	 */
	public static int getPxFromDp (int dp) {
		return (int) (dp * mDensity);
	}

	/**
	 * Retreive current location as Double[]{latitude, longitude}
	 * @param Activity context
	 */
	public static Double[] getLocation(Activity context) {
        double latitude = 0, longitude = 0;
        
		LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        if (location != null) {
            latitude = location.getLatitude();
        	longitude = location.getLongitude();
        }
        
        return new Double[]{latitude, longitude};
	}

	/**
	 * Calculates distance from current location, in meters.
	 * @param context 
	 * @param latitude2 
	 * @param longitude2 
	 * @return Double
	 */
	public static Double getDistance(Activity context, double latitude2, double longitude2) {
		try {
			Double[] pos1 = getLocation(context);
			if (pos1[0] == 0 && pos1[1] == 0) {
				return null;
			}
	
			double dLat = Math.toRadians(pos1[0] - latitude2);
			double dLng = Math.toRadians(pos1[1] - longitude2);
	
			double a =
				Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.cos(Math.toRadians(pos1[0])) * Math.cos(Math.toRadians(latitude2)) *
				Math.sin(dLng / 2) * Math.sin(dLng / 2);
	
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	
			// Distance in miles, converted to meters
			double dist = 3958.75 * c;
				dist *= 1609;
	
			return dist;
		} catch (java.lang.NumberFormatException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Calculates distance from current location, in meters (search location must be in "latitude, longitude" format like in Google Maps).
	 * @param Activity context 
	 * @param String searchLocation
	 * @return Double
	 */
	public static Double getDistance(Activity context, String searchLocation) {
		try {
			String[] coordinates = searchLocation.split(",");
			return getDistance(context, Double.parseDouble(coordinates[0].trim()), Double.parseDouble(coordinates[1].trim()));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Joins the non-empty strings into a single string, separated by the given glue.
	 * @param final String glue
	 * @param String[] strings
	 * @return String
	 */
	public static String join(final String glue, String[] strings){
		if (strings.length == 0) return "";
			
		StringBuilder str = new StringBuilder();

		for (String el : strings) {
			if(el != null && !el.equals("")) {
				if( str.length() > 0)  str.append(glue);
				str.append(el);
			}
		}

		return str.toString();
	}

	/**
	 * Check if the service is currently running.
	 * @param service Class
	 * @return boolean
	 */
	public static boolean isMyServiceRuning(Class<?> service, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(runningService.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Open a send email intent.
	 * 
	 * @param Context context
	 * @param String address (email)
	 * @param String message
	 */
	public static void sendEmail(Context context, String address, String message) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, message);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		i.putExtra(Intent.EXTRA_SUBJECT, "Debug: " + context.getPackageName());
		context.startActivity(Intent.createChooser(i, "Send debug message"));
	}

}
