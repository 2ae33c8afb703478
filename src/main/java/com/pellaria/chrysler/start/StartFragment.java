package com.pellaria.chrysler.start;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.benefits.BenefitsActivity;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

/**
 * Fetches the user's benefits for the selected city and followed categories, gives each a
 * distance, and keeps at most five. Each kept benefit becomes a page in a horizontal pager with a
 * matching dot. The dots highlight the current page, and the details button opens the benefit
 * shown on that page. An empty result shows the empty-text view instead.
 */
public class StartFragment extends LoadingFragment<RecordSet, StartActivity> {
    public int defineLayout() {
        return R.layout.start__index_frag;
    }
    
    public RecordSet doInBackground() throws Exception {
        // The last argument is 1 here, while NearMeFrag passes 0 to the same call.
        RecordSet benefits = API.benefits_index(getAppActivity(), User.getUserSelectedCityID(getAppActivity()), User.getFallowingCategories(getAppActivity()), 1);
        RecordSet records = new RecordSet();
        
        // A null response returns an empty set, which onSuccess shows as the empty state.
        if ( benefits != null ) {
            for ( Record benefit : benefits ) {
                getAppActivity().putDistance(benefit);
            }
            
            benefits.sort("distance");
            
            // Copies at most five entries: with 12 benefits the loop stops at i == 5, and with 3
            // it stops at the size.
            for ( int i = 0; i < benefits.size() && i != 5; i++ ) {
                records.add(benefits.get(i));
            }
            
            return records;
        } else {
            return records;
        }
    }
    
    public void onSuccess(final RecordSet benefits) {
        benefits.debug();
        
        final LockingHorizontalScrollView wrapper = (LockingHorizontalScrollView) getView().findViewById(R.id.start_benefits_wrapper);
        final ViewGroup tabs_container =  (ViewGroup) getView().findViewById(R.id.start_dots_container);
        
        // Pages, dots and benefits are added in the same order, so a pager position is also an
        // index into benefits.
        if ( benefits.size() != 0 ) {
            for ( final Record benefit : benefits ) {
                benefit.put("icon", benefit.get("icon"));
                
                final View item = getAppActivity().inflate(benefit, R.layout.start__index_frag_item, null);
                wrapper.appendView(item);
                ((SpannedListItem) item.findViewById(R.id.txt_name)).loadData(benefit);
                
                final View imageView = item.findViewById(R.id.item_image);
                // The image needs the view's measured size, so it loads on the first layout pass,
                // and the listener removes itself so the image loads once.
                item.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (item.getViewTreeObserver().isAlive()) {
                            item.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        new ImageRecord(benefit.get("image"), imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), false, "wrap").showImage((ImageView) imageView);
                    }
                });
                
                // Dots navigation
                getAppActivity().inflate(R.layout.start__index_frag_item_dot, tabs_container);
            }
            
            wrapper.addOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
                public void onChange(LockingHorizontalScrollView wrapper, Integer position, Integer reference) {
                    // Exactly one dot is active: the one whose index equals the new position.
                    for ( int i = 0; i < tabs_container.getChildCount(); i++ ) {
                        ImageView dot = (ImageView) tabs_container.getChildAt(i);

                        if ( i == position ) {
                            dot.setImageResource(R.drawable.dot_active);
                        } else {
                            dot.setImageResource(R.drawable.dot_inactive);
                        }
                    }
                }
            });
            
            getView().findViewById(R.id.btn_benefit_details).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens the benefit at the pager's current position, which lines up with
                    // benefits by the ordering noted above.
                    getAppActivity().triggerAction(BenefitsActivity.class, "Details", benefits.get(wrapper.getPosition()));
                }
            });
            
            // Starts the pager on the first page once the pages and the listener are in place.
            wrapper.setPosition(0);
        } else {
            // With no benefits, no pages or dots are built and the empty message is shown.
            getView().findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);
        }
    }
}
