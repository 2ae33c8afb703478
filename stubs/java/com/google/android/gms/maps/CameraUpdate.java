// Stand-in for Google Maps (Play services), which cannot be had here: a plain view that places
// markers within the camera bounds, enough for the app's map screens to run.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}
}
