package com.pellaria.chrysler.start;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows every category with a check mark for the ones the user follows, and tracks the followed
 * ids in mSelectedList. The list starts from a stored comma-separated id string, or from every
 * category id when that string is empty. Taps toggle both the list and each record's "active"
 * flag, and onPause saves the list through User.
 */
public class FallowingFrag extends LoadingFragment<RecordSet, StartActivity> {
    /**
     * Category ids, not names; null until doInBackground runs, which onPause checks for.
     */
    ArrayList<String> mSelectedList;
    
    /**
     * The selection is saved whenever the fragment pauses, so leaving the screen keeps the edits;
     * left before the list loaded, the stored selection stays.
     */
    public void onPause() {
        super.onPause();
        if (mSelectedList != null)
            User.setFallowingCategories(getAppActivity(), mSelectedList);
    }

    public int defineLayout() {
        return R.layout.fallowing_frag;
    }
    
    public RecordSet doInBackground() throws Exception {
        RecordSet categories = API.categories_index(getAppActivity());
        String str = SharedStorage.getString(getAppActivity(), "selected_categories", "");
        mSelectedList = new ArrayList<String>();

        // With nothing stored, every category starts as followed.
        if ( !str.equals("") ) {
            // A stored "3, 7" yields ["3", "7"] after splitting on commas and trimming.
            for ( String cat : str.split(",") ) { 
                mSelectedList.add(cat.trim()); 
            }
        } else {
            for ( Record category : categories ) {
                mSelectedList.add(category.get("id")); 
            }
        }
        
        for ( Record category : categories ) {
            // Marks each record from the list so the rows can draw their check marks without
            // searching the list again.
            category.put("active", mSelectedList.contains(category.get("id")));
            category.put("name_big", category.get("name").toUpperCase(Locale.ENGLISH));
        }
        
        return categories;
    }
    
    public void onSuccess(RecordSet categories) {
        new RecordSetAdapter(getAppActivity(), categories, R.layout.fallowing_frag_item, getView().findViewById(R.id.list)) {
            public View each(Record category, Integer index, View view, View convertView) {
                ((SpannedListItem) view).loadData(category);
                activate(view, category);
                
                return view;
            };
            
            public void onClick(Record category, Integer index, View view, View convertView) {
                // The record's current flag decides the direction, so the id list and the flag
                // change together and stay in step.
                if ( category.getBool("active") ) {
                    mSelectedList.remove(category.get("id"));                    
                } else {
                    mSelectedList.add(category.get("id"));
                }
                category.put("active", ! category.getBool("active") );
                activate(view, category);
                // Rebinds the rows so recycled views show the updated flags.
                notifyDataSetChanged();
            };
            
            private void activate(View item, Record category) {
                // Keeps the left drawable and swaps only the right one between the check and the
                // empty box.
                Drawable[] array = ((TextView) item).getCompoundDrawables();
                ((TextView) item).setCompoundDrawablesWithIntrinsicBounds(array[0], null, FallowingFrag.this.getResources().getDrawable(category.getBool("active") ? R.drawable.input_ic_check : R.drawable.input_ic_empty), null);
            };
        };
    }
}
