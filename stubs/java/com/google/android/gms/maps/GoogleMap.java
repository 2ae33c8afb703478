// Stand-in for Google Maps (Play services), which cannot be had here: a plain view that places
// markers within the camera bounds, enough for the app's map screens to run.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/**
	 * Each marker is a child view whose bottom centre sits on its position within the camera
	 * bounds (less the padding). Before the first camera move markers keep the top left corner.
	 */
	final FrameLayout mView;
	private final UiSettings mUiSettings = new UiSettings();
	private OnMarkerClickListener mOnMarkerClickListener;
	private CameraUpdate mCamera;

	GoogleMap(Context context) {
		mView = new FrameLayout(context) {
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				if (mCamera == null) {
					return;
				}
				int width = right - left;
				int height = bottom - top;
				int padding = Math.min(mCamera.padding, Math.min(width, height) / 4);
				LatLng sw = mCamera.bounds.southwest;
				LatLng ne = mCamera.bounds.northeast;
				for (int i = 0; i < getChildCount(); i++) {
					View marker = getChildAt(i);
					LatLng position = ((Marker) marker).getPosition();
					int x = padding + (int) (fraction(position.longitude, sw.longitude, ne.longitude) * (width - 2 * padding)) - marker.getMeasuredWidth() / 2;
					int y = padding + (int) ((1 - fraction(position.latitude, sw.latitude, ne.latitude)) * (height - 2 * padding)) - marker.getMeasuredHeight();
					marker.layout(x, y, x + marker.getMeasuredWidth(), y + marker.getMeasuredHeight());
				}
			}
		};
		mView.setBackgroundColor(0xFFE8E4DC);
	}

	/**
	 * Where value lies between min and max, from 0 to 1; the middle when they are equal.
	 */
	private static double fraction(double value, double min, double max) {
		return max == min ? 0.5 : (value - min) / (max - min);
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(mView.getContext(), options);
		marker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnMarkerClickListener != null) {
					mOnMarkerClickListener.onMarkerClick(marker);
				}
			}
		});
		mView.addView(marker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	/**
	 * Moves at once: the camera keeps the update's bounds and the markers are placed again.
	 */
	public void animateCamera(CameraUpdate update) {
		mCamera = update;
		mView.requestLayout();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/**
	 * The stand-in draws no my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}
}
