/*
 * Shows one benefit's details for either an id or an already loaded record, chosen by the getData
 * overload called before loading. The background step fetches favorites, then fetches the benefit
 * by id or marks whether the given one is a favorite. It then adds distances, sorts the locations
 * and picks the selected or first location. It copies that location's phones and address onto the
 * benefit. onSuccess binds the record and wires the more-locations link, the map, the phone
 * buttons, the footer button and the favorite icon.
 */
package com.pellaria.chrysler.benefits;

import android.view.View;
import android.widget.ImageView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.account.AccountActivity;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class BenefitDetailsFrag extends LoadingFragment<Record, AppActivity> {

	Record mBenefit = null;
	Record mClosestLoaction = null;
	private Integer mBenefitId;

	/**
	 * Selects loading by id. Clearing both records makes doInBackground fetch the benefit from the
	 * API instead of reusing a previous one.
	 */
	public void getData(Integer benefit_id) {
		mBenefitId = benefit_id;
		mBenefit = null;
		mClosestLoaction = null;
	}

	public void getData(Record benefit) {
		getData(benefit, null);
	}

	/**
	 * Supplies an already loaded benefit. A null selectedLocation makes doInBackground fall back
	 * to the first location after sorting by distance.
	 */
	public void getData(Record benefit, Record selectedLocation) {
		mBenefit = benefit;
		mClosestLoaction = selectedLocation;
	}

	@Override
	public int defineLayout() {
		return R.layout.benefits__details_frag;
	}

	@Override
	public Record doInBackground() throws Exception {

		RecordSet favorites_ids = API.favorites_index(getAppActivity());
		
		// A supplied record takes priority over an id. For a supplied record, is_favorite is reset
		// to false, then set true when any favorites entry has the same id. A fetched record keeps
		// the API's values.
		if (mBenefit == null && mBenefitId != null) {
			mBenefit = API.benefit_details(getAppActivity(), mBenefitId);
		} else {
			mBenefit.put("is_favorite", false);
			for (Record favorite : favorites_ids) {
				if (favorite.getInt("id").intValue() == mBenefit.getInt("id").intValue()) {
					mBenefit.put("is_favorite", true);
					break;
				}
			}
		}

		// Extract Distance
		// Selected Location or closest location

		getAppActivity().putDistance(mBenefit);
		// With no location chosen, the first entry of the distance-sorted list is used.
		mBenefit.getRecordSet("locations").sort("distance");
		mClosestLoaction = mClosestLoaction == null ? mBenefit.getRecordSet("locations").get(0)
				: mClosestLoaction;

		// Process the Data
		mBenefit.put("primary_phone", mClosestLoaction.get("primary_phone"));
		mBenefit.put("secondary_phone", mClosestLoaction.get("secondary_phone"));
		getAppActivity().putExpirationAlertText(mBenefit);
		mBenefit.put("name_address", mClosestLoaction.get("name") + " " + mClosestLoaction.get("address"));
		mBenefit.put("city_country", mClosestLoaction.get("city")+ ", "+ getString(R.string.Colombia));

		return mBenefit;
	}

	@Override
	public void onSuccess(Record benefit) {
		mBenefit = benefit;
		getAppActivity().applyRecordOnLayout(mBenefit, getView());
		getAppActivity().markValidUntil(getView().findViewById(R.id.txt_link_to_numero_vin), mBenefit);
		
		((SpannedListItem)getView().findViewById(R.id.txt_name)).loadData(mBenefit);

		// The link to all locations appears only when there are at least two. It opens
		// DetailsMoreLocations with this benefit.
		if (mBenefit.getRecordSet("locations").size() > 1) {
			View link = getView().findViewById(R.id.btn_more_locations);
			link.setVisibility(View.VISIBLE);
			getAppActivity().link(link, getString(R.string.ver_mas_ubicaciones),
					R.color.txt_color_red, true, new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							getAppActivity().triggerAction(
									BenefitsActivity.class,
									"DetailsMoreLocations",
									mBenefit);

						}
					});
		}

		// The map and phone buttons read the chosen location, not the benefit, so a selected
		// location overrides the default.
		getAppActivity().prepareDetailsMapViewAndAction(
				getView().findViewById(R.id.btn_map),
				getView().findViewById(R.id.txt_name),
				mClosestLoaction.get("gps_location")
				);

		getAppActivity().onClick(
				R.id.btn_phone_primary,
				getAppActivity()
						.getPhoneActionListener(
								mClosestLoaction
										.get("primary_phone")));

		getAppActivity().onClick(
				R.id.btn_phone_secondary,
				getAppActivity()
						.getPhoneActionListener(
								mClosestLoaction
										.get("secondary_phone")));

		getAppActivity().hideView(R.id.rating_bar);
		getAppActivity().showView(R.id.view_footer_button);
		// The footer button opens the account profile on the ACCOUNT_MY section.
		getAppActivity().onClick(R.id.btn_user_benefit,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getAppActivity().triggerAction(AccountActivity.class, "Profile", AccountActivity.ACCOUNT_MY);
					}
				});

		// The favorite toggle is added by BenefitsActivity.__Details. Its icon follows
		// the is_favorite value computed in doInBackground.
		ImageView iv_fav = (ImageView) HeaderBH.getHeaderButton(getAppActivity(), HeaderBH.HEADER_BUTTON_FAVORITE); 
		iv_fav.setImageResource(mBenefit.getBool("is_favorite") ? R.drawable.ic_fav_active : R.drawable.ic_fav_inactive);
	}
}
