package com.pellaria.chrysler.start;

import android.view.View;
import android.widget.TextView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

import java.util.Locale;

/**
 * Loads the city list in the background and marks the user's selected city as active, with an
 * uppercase copy of each name for display. The list shows one check mark, and a tap moves it to
 * the tapped city. That city is remembered in selectedCity until activate() stores it through User
 * and closes the activity.
 */
public class ChangeCityFrag extends LoadingFragment<RecordSet, StartActivity> {
    /**
     * Written during the load when a city matches the saved id, and again on each tap; activate()
     * needs it to be set.
     */
    Record selectedCity = null;

    public int defineLayout() {
        return R.layout.city__index_frag;
    }
    
    public RecordSet doInBackground() throws Exception {
        RecordSet cities = API.cities_index(getAppActivity());
        
        for ( Record city : cities ) {
            // A city is active when its id equals the saved city id.
            city.put("active", city.getInt("id") == User.getUserSelectedCityID(getAppActivity()) );
            // Uppercasing with Locale.ENGLISH keeps the result the same on any device locale.
            city.put("name_big", city.get("name").toUpperCase(Locale.ENGLISH));
            if ( city.getBool("active") ) {
                selectedCity = city;
            }
        }
        
        return cities;
    }
    
    public void onSuccess(final RecordSet cities) {
        new RecordSetAdapter(getAppActivity(), cities, R.layout.city__index_frag_item, R.id.list) {
            public View each(Record city, Integer index, View view, View convertView) {
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, city.getBool("active") ? R.drawable.input_ic_check : R.drawable.input_ic_empty, 0);
                
                return view;
            };
            
            public void onClick(Record city, Integer index, View view, View convertView) {
                // Exactly one city ends up active: the tapped one is set true and all others
                // false.
                for ( Record items : cities ) {
                    if ( city.equals(items) ) {
                        items.put("active", true);
                        selectedCity = city;
                    } else {
                        items.put("active", false);                        
                    }
                }
                
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, city.getBool("active") ? R.drawable.input_ic_check : R.drawable.input_ic_empty, 0);
                
                // Rebinds the visible rows so each row's check mark follows its "active" value.
                notifyDataSetChanged();
            };
        };
    }
    
    public void activate() {
        // Saves the chosen id and name, then finishes the hosting activity.
        User.changeCity(getAppActivity(), selectedCity.getInt("id"), selectedCity.get("name"));
        getAppActivity().finish();
    }
}
