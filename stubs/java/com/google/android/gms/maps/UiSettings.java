// Stand-in for Google Maps (Play services), which cannot be had here: a plain view that places
// markers within the camera bounds, enough for the app's map screens to run.
package com.google.android.gms.maps;

public class UiSettings {

	/**
	 * The stand-in shows no my-location button.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
