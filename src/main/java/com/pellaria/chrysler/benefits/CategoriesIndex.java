/*
 * Lists benefits that are either passed in or fetched for one category in the user's selected
 * city. It adds distances, sorts by distance and binds each row under a count header. Tapping a
 * row opens the Details action for that benefit.
 */
package com.pellaria.chrysler.benefits;

import android.view.View;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.ViewHolder;

public class CategoriesIndex extends LoadingFragment<RecordSet, BenefitsActivity> {

	Record mCategory;
	RecordSet mBenefits = null;

	public void getData(Record category) {
		mCategory = category;
	}

	/**
	 * A supplied set is used as is; the empty category record only carries the count header.
	 */
	public void getData(RecordSet result) {
		mBenefits = result;
		mCategory = new Record();
	}

	@Override
	public int defineLayout() {
		return R.layout.benefits__categories_frag;
	}

	@Override
	public RecordSet doInBackground() throws Exception {

		// Fetches only when no set was supplied. The request sends the category id from mCategory,
		// the selected city and 0.
		if (mBenefits == null ) {
			String fallowingCategories = User.getFallowingCategories(getAppActivity());
			String any_category = fallowingCategories.contains(",") ? fallowingCategories + "," : fallowingCategories;
			
			any_category = mCategory.get("id");
			mBenefits = API.benefits_index(getAppActivity(), User.getUserSelectedCityID(getAppActivity()), any_category, 0);
		}

		// Extract Distance
		for (Record benefit : mBenefits) {
			getAppActivity().putDistance(benefit);
		}
		
		return mBenefits.sort("distance");
	}

	@Override
	public void onSuccess(final RecordSet benefits) {
		// The count reads as size plus label; for example, four benefits give "4" followed by the
		// label. It is bound along with the category's other fields.
		mCategory.put("count_", benefits.size()+" "+getString(R.string.beneficios_en_esta_categoria));
		getAppActivity().applyRecordOnLayout(mCategory, getView());
		
		new RecordSetAdapter(getAppActivity(), benefits, R.layout.benefits__categories_frag_item, getView().findViewById(R.id.list)) {

			@Override
			public Integer[] customItemViews(Record record, View itemView) {
				// Registers txt_title_subtitle so each row can fetch it through its ViewHolder.
				return new Integer[] {R.id.txt_title_subtitle};
			}
			
			@Override
			public View each(Record item, Integer index, View rowView, View container) {
				((SpannedListItem) ViewHolder.getViewHolder(rowView).get(R.id.txt_title_subtitle)).loadData(item);
				return rowView;
			};
			
			@Override
			public void onClick(Record benefit, Integer i, View rowView, View parent) {
				triggerAction(BenefitsActivity.class, "Details", benefit);
			}
		};
	}

}
