// Stand-in for Google Maps (Play services), which cannot be had here: a plain view that places
// markers within the camera bounds, enough for the app's map screens to run.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMap = new GoogleMap(getActivity());
		return mMap.mView;
	}

	/**
	 * The map once the fragment's view exists, else null.
	 */
	public GoogleMap getMap() {
		return getView() == null ? null : mMap;
	}
}
