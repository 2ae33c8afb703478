/*
 * Hosts two screens that share a category filter through SharedStorage under the key "filter": a
 * near-me screen that embeds a NearMeFrag, and a filter screen that lists categories with check
 * marks. Applying the filter writes the checked names as one comma-separated string and closes the
 * filter screen. When the near-me screen resumes, it reads that string, clears the key and passes
 * the parsed list to the fragment's applyFilter. Going back from the filter screen writes the
 * string the screen started with.
 */
package com.pellaria.chrysler.map;

import android.view.View;
import android.widget.ImageView;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.view.FragmentLayout;

import java.util.ArrayList;

public class MapActivity extends AppActivity {
    /**
     * Set only by __NearAllCategories, so it stays null on the filter screen and onResume applies
     * nothing there.
     */
    FragmentLayout mFragmentLayoutNearMe;
    /**
     * Raw filter string read from storage on each resume; an empty string means nothing to apply.
     */
    String mFilter = null;
    /**
     * Names currently checked on the filter screen; createFilter replaces it with a new list, and
     * row taps add or remove names in place.
     */
    ArrayList<String> mFilterList = null;
    /**
     * The filter string the filter screen was opened with, written back to storage on back press.
     */
    String mFilterStart = "";
 
    public void onResume() {
        mFilter = SharedStorage.getString(this, "filter", "");
        // Clearing the key right after reading it means a stored filter is applied on one resume
        // only and not again on later ones.
        SharedStorage.put(this, "filter", "");
        // The fragment cast assumes the near-me layout holds a NearMeFrag.
        if ( mFragmentLayoutNearMe != null && !mFilter.equals("") ) {
            ( (NearMeFrag) mFragmentLayoutNearMe.getFragment() ).applyFilter(createFilter(mFilter));
        }    
        super.onResume();
    }
      
    public void onBackPressed() {
        super.onBackPressed();
        // Writes the opening filter back to storage, so the screen underneath reapplies the filter
        // it already had and not an empty one.
        SharedStorage.put(this, "filter", mFilterStart);    
    }
    
    public void __NearAllCategories() {
        setContentView(R.string.BENEFICIOS_CERCANOS, R.layout.map__near_me);
        
        mFragmentLayoutNearMe = getFragmentLayout(R.id.frag_near_me);
        
        // The around-me button flips the fragment between filtered and unfiltered markers, then
        // picks its icon from the new state.
        HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_MENU, getMenuListener()),
                        new HeaderBH.Button(HeaderBH.HEADER_BUTTON_ARROUND_ME, new View.OnClickListener() {
                            public void onClick(View view) {
                                ( (NearMeFrag) mFragmentLayoutNearMe.getFragment()).toggleMapFav();
                                
                                ( (ImageView) view).setImageResource(
                                    ( (NearMeFrag) mFragmentLayoutNearMe.getFragment()).showingFiltered() ? R.drawable.ic_menu_switch_favs : R.drawable.ic_menu_switch_map
                                );
                            }
                        })
        );
    }
    
    /**
     * The arguments match what NearMeFrag's filter button sends: the categories to list and the
     * current names joined by ", ".
     */
    public void __NearFilter(final RecordSet categories, String filtered) {
        mFilterStart = filtered;
        setContentView(R.layout.z__list_empty);
        
        HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_BACK),
                        new HeaderBH.Button(HeaderBH.HEADER_BUTTON_APLICAR_FILTRO, new View.OnClickListener() {
                            public void onClick(View view) {
                                // The list is joined into the same format it was read from:
                                // ["Food", "Travel"].toString() gives "[Food, Travel]", and
                                // removing the brackets leaves "Food, Travel".
                                SharedStorage.put(MapActivity.this, "filter", mFilterList.toString().replace("[", "").replace("]", ""));
                                finish();
                            }
                        })
        );
        
        // Parses the incoming string into mFilterList before the adapter binds rows, so each row's
        // first check mark reflects the starting filter.
        createFilter(filtered);
        
        new RecordSetAdapter(this, categories, R.layout.map__near_filter_frag_item, R.id.list) {
            public View each(Record category, Integer index, View view, View convertView) {
                SpannedListItem txtTitleSubtitle = (SpannedListItem) view;
                txtTitleSubtitle.loadData(category);
                changeState(txtTitleSubtitle, category);
                
                return view;
            };
            
            public void onClick(Record category, Integer index, View view, View convertView) {
                // A tap toggles the name's membership, and the row's check mark is redrawn to
                // match.
                if ( mFilterList.contains(category.get("name")) ) {
                    mFilterList.remove(category.get("name"));
                } else {
                    mFilterList.add(category.get("name"));
                }
                changeState((SpannedListItem) view, category);
            };
            
            private void changeState(SpannedListItem txtTitleSubtitle, Record category) {
                // Keeps the row's left drawable and replaces only the right one with a check or
                // empty box.
                txtTitleSubtitle.setCompoundDrawablesWithIntrinsicBounds(txtTitleSubtitle.getCompoundDrawables()[0], null,
                    MapActivity.this.getResources().getDrawable( mFilterList.contains(category.get("name")) ? R.drawable.input_ic_check : R.drawable.input_ic_empty), null
                );
            }
        };
    }
    
    /**
     * Splits on commas and trims each part, so "Food, Travel" becomes ["Food", "Travel"]; an empty
     * string gives a one-element list holding "".
     */
    private ArrayList<String> createFilter(String filtered){
        mFilterList = new ArrayList<String>();
        for ( String cat : filtered.split(",") ) { 
            mFilterList.add(cat.trim()); 
        }
        
        return mFilterList;
    }
}
