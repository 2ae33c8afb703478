/*
 * Shows the user's favorite benefits grouped under category title rows. doInBackground sorts them
 * by category and inserts a title record (layout_type 1) before each new category, with items
 * marked layout_type 0, and the adapter picks the row layout from that value. Rows are
 * FavoriteItem views that share this fragment's swiping flag and list view. Removal records row
 * tops, lets layout run, then animates each row from its old position to its new one. Static add
 * and delete call the API on a background task; add also sets mChangedStatus, so the list
 * refreshes when the user returns to it.
 */
package com.pellaria.chrysler.benefits;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.ViewHolder;

public class FavoritesIndex extends LoadingFragment<RecordSet, BenefitsActivity> {
	/**
	 * Duration in milliseconds of the list item move animations.
	 */
	public static final int MOVE_DURATION = 150;

	private RecordSetAdapter mAdapter;
	private ListView mListView;
	/**
	 * Shared with every FavoriteItem row so only one swipe runs at a time; cleared when a settle
	 * or move animation ends.
	 */
	private boolean mSwiping = false;

	/**
	 * This variable helps refreshing the list when returning to it in some cases
	 */
	public static Boolean mChangedStatus = false;
	/**
	 * False until the first onResume, so the first display does not trigger a refresh while the
	 * initial load is running.
	 */
	private boolean mBeen = false;

	/**
	 * This map helps to return the previous layout position of an item
	 * when deleting it.
	 */
	LongSparseArray<Integer> mItemIdTopMap = new LongSparseArray<Integer>();

	@Override
	public int defineLayout() {
		return R.layout.benefits__favorites_frag;
	}
	
	/**
	 * Refreshes the list when returning to it after the favorites changed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(mChangedStatus && mBeen)
			getAppActivity().refresh();
		mBeen = true;
	}

	@Override
	public RecordSet doInBackground() throws Exception {
		RecordSet benefits = API.favorites_index(getAppActivity());
		RecordSet titledBenefits = new RecordSet();
		String prev = "";
		// Example: categories Food, Food, Sport give [Food title, item, item, Sport title, item].
		// Because prev starts as "", a first record whose category is empty gets no title.
		for(Record record: benefits.sort("category")) {
			getAppActivity().putDistance(record);
			if(!prev.equals(record.get("category"))) {
				titledBenefits.add(new Record("category_name", record.get("category"), "layout_type", 1));
				prev = record.get("category");
			} record.put("layout_type", 0);
			titledBenefits.add(record);
		}
		return titledBenefits;
	}

	@Override
	public void onSuccess(RecordSet benefits) {
		SparseIntArray layouts = new SparseIntArray();
        // The keys match the layout_type values set in doInBackground.
        layouts.append(0, R.layout.benefits__favorites_frag_item);
        layouts.append(1, R.layout.z__list_title);
        
		mListView = (ListView) getView().findViewById(R.id.list);
		mAdapter = new RecordSetAdapter(getAppActivity(), benefits, layouts, mListView) {
			@Override
			protected int getItemLayoutType(Record item, View v) {
				return item.getInt("layout_type");
			}

			@Override
			public Integer[] customItemViews(Record item, View v) {
				return new Integer[] { R.id.txt_title_subtitle, R.id.item_container, R.id.btn_delete };
			}
			
			@Override
			public View each(final Record item, Integer position, View v, View parent) {
				// Title records keep the title layout with no extra binding.
				if(!item.containsKey("category_name")) {
					ViewHolder.getViewHolder(v).<SpannedListItem>get(R.id.txt_title_subtitle).loadData(item);
					
					((FavoriteItem)v).setDeleteSwipe(FavoritesIndex.this, item);
					ViewHolder.getViewHolder(v).<View>get(R.id.item_container).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							triggerAction(BenefitsActivity.class, "Details", item);
						}
					});
				} return v;
			}
		};
	}
	
	public ListView getListView() {
		return mListView;
	}

	public void setSwiping(boolean mSwiping) {
		this.mSwiping = mSwiping;
	}
	
	public Boolean getSwiping() {
		return mSwiping;
	}
	
	public RecordSetAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Removes the record of viewToRemove from the adapter and animates all other views
	 * in the ListView into their new positions. The approach here is to record where
	 * everything is now, then allow layout to run, then figure out where everything is after
	 * layout, and then to run animations between all of those start/end positions.
	 */
	 @SuppressLint("NewApi")
	public void animateRemoval(final View viewToRemove) {
		// Snapshots the top of every visible row except the removed one, keyed by adapter item id,
		// before the data changes.
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		for (int i = 0; i < mListView.getChildCount(); ++i) {
			View child = mListView.getChildAt(i);
			if (child != viewToRemove) {
				int position = firstVisiblePosition + i;
				long itemId = mAdapter.getItemId(position);
				mItemIdTopMap.put(itemId, child.getTop());
			}
		}

		// The position is taken before removal, while the view still maps to its record.
		final int position = mListView.getPositionForView(viewToRemove);

		remove(mAdapter.getItem(position));

		final ViewTreeObserver observer = mListView.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				// The listener removes itself, so the animation setup runs only on the first draw
				// after the new layout.
				observer.removeOnPreDrawListener(this);
				boolean firstAnimation = true;
				int firstVisiblePosition = mListView.getFirstVisiblePosition();
				for (int i = 0; i < mListView.getChildCount(); ++i) {
					final View child = mListView.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = mAdapter.getItemId(position);
					Integer startTop = mItemIdTopMap.get(itemId);
					int top = child.getTop();
					if (startTop != null) {
						// Rows whose top did not change are not animated.
						if (startTop != top) {
							int delta = startTop - top;
							child.setTranslationY(delta);
							child.animate().setDuration(MOVE_DURATION).translationY(0);
							// Only the first animated row gets the listener that clears swiping
							// and re-enables the list.
							if (firstAnimation) {
								child.animate().setListener(new Animator.AnimatorListener() { 
									public void onAnimationStart(Animator animation) {}
									public void onAnimationRepeat(Animator animation) {}
									public void onAnimationEnd(Animator animation) {
										mSwiping = false;
										mListView.setEnabled(true);
									}
									public void onAnimationCancel(Animator animation) {
										mSwiping = false;
										mListView.setEnabled(true);
									} });
								firstAnimation = false;
							}
						}
					} else {
						// Animate new views along with the others. The catch is that they did not
						// exist in the start state, so we must calculate their starting position
						// based on neighboring views.
						int childHeight = child.getHeight() + mListView.getDividerHeight();
						// A row that was off screen starts one row below its place, or one row
						// above if it is the first child. Example: height 120 plus divider 2 at
						// top 600 starts at 722 and slides up 122 px.
						startTop = Integer.valueOf(top + (i > 0 ? childHeight : -childHeight));
						int delta = startTop - top;
						child.setTranslationY(delta);
						child.animate().setDuration(MOVE_DURATION).translationY(0);
						if (firstAnimation) {
							child.animate().setListener(new Animator.AnimatorListener() { 
								public void onAnimationStart(Animator animation) {}
								public void onAnimationRepeat(Animator animation) {}
								public void onAnimationEnd(Animator animation) {
									mSwiping = false;
									mListView.setEnabled(true);
								}
								public void onAnimationCancel(Animator animation) {
									mSwiping = false;
									mListView.setEnabled(true);
								} });
							firstAnimation = false;
						}
					}
				}
				// Cleared so stale tops cannot leak into the next removal.
				mItemIdTopMap.clear();
				return true;
			}
		});
	}

	/**
	 * Runs once in the background; a failure is only printed, and the list has already dropped the
	 * row.
	 */
	public static void delete(final Context context, final int benefit_id) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				try { API.favorites_remove(context, benefit_id); } catch (Exception e) { e.printStackTrace(); };
				return null;
			}
		}.execute();
	}

	public static void add(final Context context, final int benefit_id) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				// The flag is set before the request runs, so a failed add still causes a refresh
				// on return.
				try { mChangedStatus = true; API.favorites_add(context, benefit_id); } catch (Exception e) { e.printStackTrace(); };
				return null;
			}
		}.execute();
	}

	/**
	 * Used in remove() to find a category title left without items.
	 */
	Boolean pair = false;
	/**
	 * Holds the title found by the scan in remove(); reset to null once that title is removed.
	 */
	Record categoryTitle = null;

	/**
	 * After an item is removed, the scan looks for a title directly followed by another title or
	 * by the end of the list. Example: removing a from [Food, a, Sport, b] leaves Food next to
	 * Sport, so Food is removed; removing b instead leaves Sport last. The recursive call removes
	 * a title, which skips the scan.
	 */
	public void remove(Record item) {
		mAdapter.remove(item);

		if(!item.containsKey("category_name")) {
			for(Record record: mAdapter.getRecords()) {
				if(record.containsKey("category_name")) {
					if(pair) break;
					pair = true;
					categoryTitle = record;
				} else {
					pair = false;
					categoryTitle = null;
				}
			} 

			if(categoryTitle != null) {
				remove(categoryTitle);
				pair = false;
				categoryTitle = null;
			}
		}
	}
}
