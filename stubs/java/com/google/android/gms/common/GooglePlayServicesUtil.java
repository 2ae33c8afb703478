/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, which cannot be had here. The
 * stand-in services are always present, so the check reports SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
