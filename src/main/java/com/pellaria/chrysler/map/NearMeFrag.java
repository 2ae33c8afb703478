package com.pellaria.chrysler.map;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.benefits.BenefitsActivity;
import com.pellaria.chrysler.benefits.BenefitsMapFragment;
import com.pellaria.chrysler.views.SpannedListItem;
import com.google.android.gms.maps.model.Marker;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

import java.util.ArrayList;

/**
 * Loads benefits, favorites and categories off the UI thread and copies each benefit's display
 * fields onto its locations. It keeps the locations whose computed distance is within mRadius for
 * the map and for a list sorted by distance. applyFilter shows or hides the markers in the
 * inherited mHolderPins map and rebuilds the list from the visible ones; toggleMapFav switches
 * between applying the category filter and showing every marker. List rows and markers both open
 * the owning benefit's details, found by matching benefit_id. The filter button hands the current
 * category names to MapActivity's filter screen.
 */
public class NearMeFrag extends BenefitsMapFragment {    
    RecordSetAdapter mAdapter;
    RecordSet mBenefits;
    RecordSet mCategories;
    /**
     * When true, applyFilter ignores the category list and shows every marker; when false, it
     * shows only markers whose category is in the list.
     */
    Boolean mShowingFiltered = false;
    TextView mTxtSmall;
    
    /**
     * 5 * 1000 = 5000, compared against the "distance" value putDistance writes.
     */
    private final int mRadius = 5 * 1000;
    /**
     * Category names used as the filter; doInBackground appends every category name, so at first
     * every category passes.
     */
    ArrayList<String> mFilter = new ArrayList<String>();

    public int defineLayout() {
        return R.layout.map__near_me_frag;
    }
    
    public Record doInBackground() throws Exception {
        // The last argument is 0 here, while StartFragment passes 1 to the same call.
        RecordSet benefits = API.benefits_index(getAppActivity(), User.getUserSelectedCityID(getAppActivity()), User.getFallowingCategories(getAppActivity()), 0);
        RecordSet favorites = API.favorites_index(getAppActivity());
        RecordSet categories = API.categories_index(getAppActivity());
        
        for ( Record record : categories ) {
            // Filled from the background thread before onSuccess reads it for the filter button.
            mFilter.add(record.get("name"));
        }
        
        RecordSet locationsInRadius = new RecordSet();
        
        for ( Record benefit : benefits ) {
            // Favorite status comes from the favorites list
            if ( ! benefit.containsKey("is_favorite") ) {
                benefit.put("is_favorite", false);
                for ( Record favorite : favorites ) {
                    if ( favorite.getInt("id").intValue() == benefit.getInt("id").intValue() ) {
                        benefit.put("is_favorite", true);
                        break;
                    }
                }
            }
            
            // Locations carry these copied fields because markers and list rows receive the
            // location record, not its benefit.
            for ( Record location : benefit.getRecordSet("locations") ) {
                // Copy the benefit data each location needs
                location.put("benefit_id", benefit.get("id"));
                location.put("is_favorite", benefit.getBool("is_favorite"));
                location.put("color", benefit.get("color"));
                location.put("category", benefit.get("category"));
                location.put("benefit", benefit.get("benefit"));
                location.put("icon", benefit.get("icon"));
                
                getAppActivity().putDistance(location);                
                
                // The radius test reads the "distance" putDistance() has just given the location.
                if ( mRadius >= location.getInt("distance") ) {
                    locationsInRadius.add(location);
                }
            }
            
            // The benefit gets its own distance as well, after its locations have been measured.
            getAppActivity().putDistance(benefit);
        }
        
        // Bundles the three sets under keys that onSuccess reads back by name.
        return new Record("benefits", benefits, "locationsInRadius", locationsInRadius, "categories", categories);
    }
        
    public void onSuccess(Record result) {
        // Assigned before super.onSuccess(), so the inherited field already holds this result
        // during that call.
        mLocationsInRadius = result.getRecordSet("locationsInRadius");
        
        super.onSuccess(result);
        
        mBenefits = result.getRecordSet("benefits");
        mCategories = result.getRecordSet("categories");
        
        // The map takes 45% of the screen height, for example 864 pixels on a 1920-pixel screen.
        findViewById(R.id.map_container).getLayoutParams().height = (int) (( ImageRecord.getScreenHeight(getAppActivity()) * 0.45));
        
        mTxtSmall = (TextView) findViewById(R.id.txt_small);
        
        loadList(mLocationsInRadius);
        
        getAppActivity().onClick(getView().findViewById(R.id.btn_filtrat), new View.OnClickListener() {
            public void onClick(View view) {
                // The current filter is joined the same way MapActivity parses it, for example
                // "Food, Travel".
                getAppActivity().triggerAction(MapActivity.class, "NearFilter", mCategories, mFilter.toString().replace("[", "").replace("]", ""));
            }
        });
    }
    
    private void loadList(final RecordSet locationsInRadius) {
        // The previous rows are dropped first.
        ((ListView) getView().findViewById(R.id.list)).setAdapter(null);
        // Rows are ordered by the sorted "distance" values, whatever order the caller passes.
        new RecordSetAdapter(getAppActivity(), locationsInRadius.sort("distance"), R.layout.benefits__categories_all_frag_item, getView().findViewById(R.id.list)) {
            public View each(Record location, Integer index, View view, View convertView) {
                // The left padding is replaced with the right padding, so both sides match.
                view.setPadding(view.getPaddingRight(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                ((SpannedListItem) view).loadData(location);
                
                return view;
            }

            public void onClick(Record location, Integer index, View view, View convertView) {
                Record benefit = getBenefitOfLocation(location);
                
                // A location whose benefit_id matches no loaded benefit opens nothing.
                if ( benefit != null ) {
                    NearMeFrag.this.triggerAction(BenefitsActivity.class, "Details", benefit, location);
                }
            }
        };
    }
    
    /**
     * Linear search over mBenefits by id; returns the first match, or null when none matches.
     */
    private Record getBenefitOfLocation(Record location) {
        Record ret = null;
        for ( Record benefit : mBenefits ) {
            if ( benefit.getInt("id").intValue() == location.getInt("benefit_id").intValue() ) {
                ret = benefit;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Stores the filter so a later toggle reapplies it. Markers are visited in the map's key
     * order, and the visible ones are collected; loadList then re-sorts them by distance.
     */
    public void applyFilter(ArrayList<String> filter) {
        mFilter = filter;
        
        RecordSet newList = new RecordSet();
        
        for ( Marker marker : mHolderPins.keySet() ) {
            Record location = mHolderPins.get(marker);
            
            // Filtering applies only when the fragment is not showing filtered markers; the other
            // state makes every marker visible.
            if ( ! showingFiltered() ) {
                marker.setVisible( filter.contains(location.get("category")) );                
            } else {
                marker.setVisible(true);
            }
            
            if ( marker.isVisible() ) {
                newList.add(location);
            }
        }  
        
        loadList(newList);
        
        // Called after the marker visibility changes so the map view reflects the newly visible
        // set.
        showAllLocations();
    }
    
    public boolean showingFiltered() {
        return mShowingFiltered;
    }
    
    public void toggleMapFav() {
        // Flips the state first, so the label and applyFilter both read the new value.
        mShowingFiltered = ! showingFiltered();
        mTxtSmall.setText( showingFiltered() ? R.string.categorias_que_sigues : R.string.todos_las_categorias );
        applyFilter(mFilter);
    }

    public void onMarkerClick(Marker marker) {
        // A marker tap follows the same lookup as a list row tap.
        Record location = mHolderPins.get(marker);
        Record benefit = getBenefitOfLocation(location);
        
        if ( benefit != null ) {
            triggerAction(BenefitsActivity.class, "Details", benefit, location);
        }
    }
}
