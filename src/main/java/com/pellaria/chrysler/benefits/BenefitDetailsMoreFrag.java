/*
 * Shows a benefit's locations as map pins. getData supplies the benefit and its locations,
 * doInBackground wraps the locations in a record for the base map loader, and tapping a pin opens
 * Details for this benefit with that pin's location.
 */
package com.pellaria.chrysler.benefits;

import com.pellaria.chrysler.R;
import com.google.android.gms.maps.model.Marker;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class BenefitDetailsMoreFrag extends BenefitsMapFragment {
	
	Record mBenefit;


	public void getData(Record benefit, RecordSet locations) {
		mLocationsInRadius = locations;
		mBenefit = benefit;
	}


	@Override
	public int defineLayout() {
		return R.layout.map__container;
	}

	@Override
	public Record doInBackground() throws Exception {
		return new Record("locations", mLocationsInRadius);
	}


	@Override
	public void onMarkerClick(Marker marker) {
		getAppActivity().triggerAction(
				BenefitsActivity.class, "Details", mBenefit,
				mHolderPins.get(marker));		
	}
}
