// Stand-in for Google Maps (Play services), which cannot be had here: a plain view that places
// markers within the camera bounds, enough for the app's map screens to run.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A marker is the small view that shows it: its icon above its title.
 */
public final class Marker extends TextView {

	private final LatLng mPosition;

	public Marker(Context context, MarkerOptions options) {
		super(context);
		mPosition = options.position;
		setText(options.title);
		setGravity(Gravity.CENTER);
		if (options.icon != null) {
			setCompoundDrawablesWithIntrinsicBounds(0, options.icon.resourceId, 0, 0);
		}
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setVisible(boolean visible) {
		setVisibility(visible ? VISIBLE : GONE);
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}
}
