/*
 * Routes the benefit screens. Each __ method is an action that sets a layout, hands data to its
 * fragment through FragmentLayout.setData and sets up header buttons. Details chooses between a
 * single detail view and the locations list. The list opens Details again with a chosen location,
 * which skips that redirect. The Details header also carries a favorite toggle that flips the
 * loaded benefit's is_favorite and records the change through FavoritesIndex.
 */
package com.pellaria.chrysler.benefits;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.view.FragmentLayout;

public class BenefitsActivity extends AppActivity {

	// *****************  Action Filters *********************** //

	// *******************  All Categories  ***************************//
	public void __AllCategories() {
		setContentView(R.layout.benefits__categories_all);
		HeaderBH.addCancelButton(this);		
	}	
	
	/**
	 * Passes the benefit set and search term to the index fragment. Unlike the no-argument
	 * variant, it also hides the header's right divider.
	 */
	public void __AllCategories(RecordSet benefits, String term) {
		setContentView(R.layout.benefits__categories_all);
		getFragmentLayout(R.id.frag_start__index).setData(benefits, term);
		
		HeaderBH.addCancelButton(this);
		findViewById(R.id.header_right_line).setVisibility(View.GONE);
	}	

	// ***************** Categories ***********************//
	public void __Categories(RecordSet benefits) {
		setContentView(withSelectedCity(R.string.BUSCAR_EN_), R.layout.benefits__categories);
		getFragmentLayout(R.id.frag_categories).setData(benefits);
		
		HeaderBH.addBackButton(this);
		findViewById(R.id.header_right_line).setVisibility(View.GONE);
	}

	// ***************** Categories ***********************//
	public void __Categories(Record category) {
		setContentView(category.get("name"), R.layout.benefits__categories);
		getFragmentLayout(R.id.frag_categories).setData(category);
		
		HeaderBH.addBackButton(this);
		findViewById(R.id.header_right_line).setVisibility(View.GONE);
	}

	// ************** Details *********************** //
	public void __Details(Record benefit) {
		__Details(benefit, null);
	}
	// ************** Details *********************** //
	public void __Details(Integer benefit_id) {
		__Details(benefit_id, null, null);
	}
	
	// ************** Details *********************** //
	public void __Details(Record benefit, Record selectedLocation) {
		// The id -1 means no id, so the full overload takes one of the record branches.
		__Details(-1, benefit, selectedLocation);
	}

	// ************** Details *********************** //
	public void __Details(Integer benefit_id, Record benefit, Record selectedLocation) {		
		// Redirects to the locations list and closes this screen when a benefit has several
		// locations and none was chosen. For example, two locations with a null selection
		// redirect, while one location or a chosen location shows details.
		if (selectedLocation == null && benefit != null
				&& benefit.getRecordSet("locations").size() > 1) {
			triggerAction(BenefitsActivity.class, "DetailsMoreLocations", benefit);
			finish();
		} else {
			setContentView(R.layout.benefits__details);
			final FragmentLayout fragmentLayout = getFragmentLayout(R.id.frag_benefit_details);
			
			// An id other than -1 makes the fragment fetch by id. Otherwise the record is passed
			// with or without its chosen location, matching BenefitDetailsFrag's getData
			// overloads.
			if (benefit_id.intValue() != -1) {
				fragmentLayout.setData(benefit_id);
			} else if (selectedLocation == null) {
				fragmentLayout.setData(benefit);
			} else {
				fragmentLayout.setData(benefit, selectedLocation);
			}

			HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_BACK),
				new HeaderBH.Button(HeaderBH.HEADER_BUTTON_FAVORITE, new View.OnClickListener() {
					@Override
					public void onClick(View button) {
						// Reads the fragment's record at click time, because the fragment replaces
						// it after loading. The icon and the FavoritesIndex add or delete both
						// follow the flipped value.
						final Record currentBenefit = ((BenefitDetailsFrag) fragmentLayout
								.getFragment()).mBenefit;
						currentBenefit.put("is_favorite", !currentBenefit.getBool("is_favorite"));
						((ImageView) button).setImageResource(currentBenefit.getBool("is_favorite")? R.drawable.ic_fav_active : R.drawable.ic_fav_inactive);
						if (!currentBenefit.getBool("is_favorite")) {
							FavoritesIndex.delete(BenefitsActivity.this, currentBenefit.getInt("id"));
						} else {
							FavoritesIndex.add(BenefitsActivity.this, currentBenefit.getInt("id"));
						}
					}
				})
			);
		}
	}
	
	// ***************** Details More Locations ***********************//
	public void __DetailsMoreLocations(final Record benefit) {
		putExpirationAlertText(benefit);
		setContentView(benefit, R.layout.benefits__details_more);
		markValidUntil(findViewById(R.id.txt_link_to_numero_vin), benefit);
		
		// Sorts by distance once; the map fragment and the list share the same sorted set.
		RecordSet locations = benefit.getRecordSet("locations").sort("distance");
		final View listContainer = findViewById(R.id.list_container);
		final FragmentLayout mapContainer = getFragmentLayout(R.id.frag_details_map);
		// The map starts hidden. The toggle swaps list and map visibility, showing the map icon
		// while the list is visible and the list icon while the map is.
		mapContainer.setVisibility(View.GONE);
		mapContainer.setData(benefit, locations );

		SpannedListItem view = (SpannedListItem)findViewById(R.id.txt_benefit_data);
		view.loadData(benefit);
		
		// Toggles between the list and the map
		HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_BACK), new HeaderBH.Button(HeaderBH.HEADER_BUTTON_TOGGLE_MAP_LIST, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				if (listContainer.getVisibility() == View.VISIBLE) {
					listContainer.setVisibility(View.GONE);
					mapContainer.setVisibility(View.VISIBLE);
				} else {
					listContainer.setVisibility(View.VISIBLE);
					mapContainer.setVisibility(View.GONE);
				}
				((ImageView) button).setImageResource(listContainer.getVisibility() == View.VISIBLE ? R.drawable.ic_location_map : R.drawable.ic_location_list);	
			}
		}));
		
		ListView list = (ListView) findViewById(R.id.list);
		// Builds the header text from the count, label and city. For example, three locations give
		// "3", the label, then the user's selected city name.
		benefit.put("alert_text_header", locations.size()+" "+getString(R.string.ubicaciones_validas_en_)+" "+User.getUserSelectedCityName(this));
				
		View header = inflate(benefit, R.layout.benefits__details_more_header , null);
		// The header row is added as not selectable, so taps on it do not reach the row click
		// handler.
		list.addHeaderView(header, null, false);
		
		new RecordSetAdapter(this, locations, R.layout.benefits__categories_all_frag_item, list) {
			@Override
			public View each(Record location, Integer index, View rowView, View container) {
				// Copies the right padding into the left, making the row's horizontal padding
				// symmetric.
				rowView.setPadding(rowView.getPaddingRight(), rowView.getPaddingTop(), rowView.getPaddingRight(), rowView.getPaddingBottom());
				SpannedListItem view = (SpannedListItem)rowView;
				view.loadData(location);
				return rowView;
			};
			
			@Override
			public void onClick(Record location, Integer i, View rowView, View parent) {
				// Reopens Details with this location as the selection, so the several-locations
				// redirect does not fire again.
				triggerAction(BenefitsActivity.class, "Details", benefit, location);
		
			}
		};
	}
	
	
	// *****************    Menus    *********************** //
	public void __Favorites() {
		setContentView(R.string.POR_HACER, R.layout.benefits__favorites);
		HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_MENU, getMenuListener()));
		findViewById(R.id.header_right_line).setVisibility(View.GONE);
	}
}
