/*
 * Base for map screens of benefit locations; mLocationsInRadius must be set before loading. After
 * loading succeeds, onSuccess reads the device location and places a SupportMapFragment into
 * map_replacemant. Once that child's activity exists, it takes the map, adds one pin per parseable
 * location into mHolderPins, and waits for the container's layout to frame the camera. Framing
 * fits the visible pins plus the device location, or four fixed points when there are no pins. Pin
 * taps go to the subclass's onMarkerClick.
 */
package com.pellaria.chrysler.benefits;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.util.HashMap;

public abstract class BenefitsMapFragment extends LoadingFragment<Record, AppActivity> {

    /**
     * Maps each added marker to its location record. loadMap fills it; framing, goTo and pin taps
     * read it.
     */
    public HashMap<Marker, Record> mHolderPins;
	private GoogleMap mGoogleMap;
	private SupportMapFragment mMapFragment;
	public RecordSet mLocationsInRadius;
	private Double[] myLocation;
	View mMapContainer;

	@Override
	public void onSuccess(Record result) {
		myLocation = Global.getLocation(getAppActivity());
		prepareMap();
	}
	
	public void prepareMap() {
		// Takes the map in the child's onActivityCreated. getMap may return null, and then no
		// pins, tap listener or framing are set up.
		mMapFragment = new SupportMapFragment() {
			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				mGoogleMap = mMapFragment.getMap();
				if (mGoogleMap != null) {
					if (checkLocation(myLocation))
						mGoogleMap.setMyLocationEnabled(true);
					mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
					loadMap();
					showDefaultLocations();
				}

				super.onActivityCreated(savedInstanceState);
			}

		};

		showMap();
	}

	private void showMap() {
		// Without the placeholder view, the map is never attached. executePendingTransactions
		// applies the replace immediately instead of later.
		if (findViewById(R.id.map_replacemant) != null) {
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.map_replacemant, mMapFragment);
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();
		}
	}

	public void showDefaultLocations() {

		mMapContainer = getView().findViewById(
				R.id.map_container);
		// Framing waits for the container's layout so its measured size is known. The listener
		// removes itself, so framing runs once.
		if (mMapContainer.getViewTreeObserver().isAlive()) {
			
			mMapContainer.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							
							if (mMapContainer.getViewTreeObserver().isAlive()) {
								 mMapContainer.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							}
							
							// Without pins, frame the whole country
							if (mHolderPins.keySet().size() == 0){
								LatLngBounds.Builder builder = new LatLngBounds.Builder();
								builder.include(new LatLng(9.690591, -74.213174));
								builder.include(new LatLng(3.692087, -68.676065));
								builder.include(new LatLng(4.7658, -79.036172));
								builder.include(new LatLng(0.574518, -74.059365));
								
								positionOnMarkers(builder);
							}else{
								showAllLocations();
							}
						}
					});
		}
	}

	protected void loadMap() {
    	// Populate Map Pins
        mHolderPins = new HashMap<Marker, Record>();
        for (Record location : mLocationsInRadius) {
        	// Every location is marked is_shown, including ones skipped below for bad coordinates.
        	location.put("is_shown", true);
			try {
				// gps_location is "lat,lng", e.g. "4.6,-74.1" gives one pin. A zero, missing or
				// unparsable coordinate skips the location.
				String[] data = location.get("gps_location").split(","); 
				double latitude = Double.parseDouble(data[0]);
				double longitude = Double.parseDouble(data[1]);
				if (latitude == 0 || longitude == 0) continue;
				MarkerOptions mo = new MarkerOptions();
				mo.position(new LatLng(latitude, longitude));
				mo.title(location.get("name"));
				mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin));
				Marker marker = mGoogleMap.addMarker(mo);
				

				mHolderPins.put(marker, location);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {}
        }

        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				BenefitsMapFragment.this.onMarkerClick(marker);
				// Returning false keeps the map's default marker behaviour after the subclass
				// handler runs.
				return false;
			}

		});
	}

	public abstract void onMarkerClick(Marker marker);

	/**
	 * Accepts a location only when both entries are non-null and non-zero; for example, {4.6, 0.0}
	 * is rejected.
	 */
	public boolean checkLocation(Double[] myLocation) {
		return myLocation[0] != null && myLocation[1] != null
				&& myLocation[0] != 0.0 && myLocation[1] != 0.0
				&& myLocation.length == 2 
				&& !myLocation.equals("0.0,0.0");
	}

	public void showAllLocations() {
		if (mHolderPins.keySet().size() == 0)
			return;
		
		// Includes only visible markers, plus the device location when checkLocation accepts it.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (Marker marker : mHolderPins.keySet()) {
			if (marker.isVisible()) {
				builder.include(marker.getPosition());
			}
		}
		
		if (checkLocation(myLocation))
			builder.include(new LatLng(myLocation[0], myLocation[1]));

		positionOnMarkers(builder);
	}

	private void positionOnMarkers(LatLngBounds.Builder builder) {
		try {
			// Before layout the measured size is zero, so the screen size is used; 100 is the
			// pixel padding around the bounds. Failures, such as building bounds with no points,
			// are printed and the camera stays where it is.
			int widht = mMapContainer.getMeasuredWidth();
			int height = mMapContainer.getMeasuredHeight();
			if ( widht == 0 || height == 0) {
				widht = ImageRecord.getScreenWidth(getActivity());
				height = ImageRecord.getScreenHeight(getActivity());
			}

			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), widht, height, 100);
			mGoogleMap.animateCamera(cu);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the pin whose record id matches the given location and frames it alone, as
	 * single-point bounds.
	 */
	public void goTo(Record location) {
		Marker selectedMarker = null;
		for (Marker marker : mHolderPins.keySet()) {
			if (mHolderPins.get(marker).getInt("id").intValue() == location.getInt("id").intValue()){
				selectedMarker = marker;
				break;
			}
		}
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(selectedMarker.getPosition());

		positionOnMarkers(builder);
	}

}
