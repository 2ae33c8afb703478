// Stand-in for Google Maps (Play services), which cannot be had here: a plain view that places
// markers within the camera bounds, enough for the app's map screens to run.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

	/**
	 * width and height are the map size the caller expects; the stand-in fits the bounds into the
	 * map view's real size when it lays out.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(bounds, padding);
	}
}
