/*
 * Loads the category list and the full benefit list in the background. onSuccess then shows either
 * the categories or, if getData ran before loading finished, a given set of benefits in the same
 * list view. In both cases a search box filters the full benefit list by a case-insensitive
 * substring over four fields and passes the matches and the term to the activity as an
 * "AllCategories" action.
 */
package com.pellaria.chrysler.benefits;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.ViewHolder;

import java.util.Locale;

public class CategoriesSearchFrag extends LoadingFragment<Record, BenefitsActivity> {

	RecordSet mBenefits = null;
	String mSearchTerm = "";
	Boolean mShowBenefits = false;
	
	public int defineLayout() {
		return R.layout.benefits__categories_all_frag;
	}
	
	/**
	 * Switches the fragment into benefit mode, which only takes effect if this is called before
	 * onSuccess runs; otherwise the category list is shown.
	 */
	public void getData(RecordSet benefits, String searchTerm) {
		mBenefits = benefits;
		mSearchTerm = searchTerm;
		mShowBenefits = true;
	}
	
	@Override
	public Record doInBackground() throws Exception {
		// Both sets are fetched on every load, even in benefit mode, because the search box always
		// filters benefitsAll.
		final RecordSet categories = API.categories_index(getAppActivity());
		final RecordSet benefitsAll = API.benefits_index(getAppActivity(), User.getUserSelectedCityID(getAppActivity()), User.getFallowingCategories(getAppActivity()), 0);
		
		// mBenefits is null unless getData was called, so it is skipped in category mode.
		if(mBenefits != null)
			for(Record record: mBenefits)
				getAppActivity().putDistance(record);
		
		for(Record record: benefitsAll)
			getAppActivity().putDistance(record);
		
		// The sort by "distance" relies on putDistance having run on every record of benefitsAll
		// just above.
		return new Record("categories", categories, "benefitsAll", benefitsAll.sort("distance"));
	}
	
	@Override
	public void onSuccess(Record data) {
		if(!mShowBenefits) {
			final RecordSet categories = data.getRecordSet("categories");
			new RecordSetAdapter(getAppActivity(), categories, R.layout.benefits__categories_all_frag_item, getView().findViewById(R.id.list)) {
				@Override
				public View each(Record item, Integer position, View itemView, View parent) {
					
					SpannedListItem txtNameCount = (SpannedListItem) itemView;
					txtNameCount.loadData(item);
					return itemView;
				}

				@Override
				public void  onClick(Record item, Integer position, View itemView, View parent) {
					// A category whose count is zero only shows a toast instead of opening an
					// empty list.
					if(item.getInt("count") == 0)
						getAppActivity().showToast(R.string.empty_list);
					else
						triggerAction(BenefitsActivity.class, "Categories", item);
				}
			};
		} else {
			new RecordSetAdapter(getAppActivity(), mBenefits, R.layout.benefits__categories_frag_item, getView().findViewById(R.id.list)) {
				@Override
				public Integer[] customItemViews(Record item, View itemView) {
					return new Integer[] { R.id.txt_title_subtitle };
				}
				@Override
				public View each(Record item, Integer position, View itemView, View parent) {
					ViewHolder.getViewHolder(itemView).<SpannedListItem>get(R.id.txt_title_subtitle).loadData(item);
					return itemView;
				}

				@Override
				public void onClick(Record item, Integer position, View itemView, View parent) {
					triggerAction(BenefitsActivity.class, "Details", item);
				}
		    };
		}
		
		
		final RecordSet benefits = data.getRecordSet("benefitsAll");
		final EditText edit = (EditText) getView().findViewById(R.id.edit_search);
		edit.setText(mSearchTerm);
		
		final View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	// Trimmed, so input made only of spaces counts as empty and shows the empty-search
            	// toast.
            	String searchTerm = edit.getText().toString().trim();
                if(!searchTerm.equals("")) {
                	String[] keys = { "name", "type", "desc", "address" };
                	RecordSet filtered = new RecordSet();
                	for(Record record: benefits)
                		for(String key: keys)
                			if(record.get(key).toLowerCase(Locale.ENGLISH).contains(searchTerm.toLowerCase(Locale.ENGLISH)))
                				{ filtered.add(record); break; }
                	triggerAction(BenefitsActivity.class, "AllCategories", filtered, searchTerm);
                } else getAppActivity().showToast(R.string.empty_search);
            }
        };
        
		getView().findViewById(R.id.btn_search).setOnClickListener(listener);
		// The same listener serves the button and the keyboard's search action, so both paths
		// filter identically.
		getAppActivity().setKeyboardAction(edit, EditorInfo.IME_ACTION_SEARCH, listener);
	}
	
}
