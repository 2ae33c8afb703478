/*
 * Collects the direct TextView children of a tab container and registers them, with this object as
 * manager, as the linear controls of a LockingHorizontalScrollView. Listeners for tab changes go
 * straight to that scroll view, and the manager callbacks do nothing.
 */
package com.dalmeria.studio.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaria.chrysler.AppActivity;

import java.util.ArrayList;

public class StandardTabNavigator implements LockingHorizontalScrollView.LienarControlsManager  {
	
	private final AppActivity mContext;
	private final LockingHorizontalScrollView mLockingHorizontalScrollView;
	private final ArrayList<View> mTabs;
	
	
	public StandardTabNavigator(AppActivity context, View parent, int lockingHorizontalScrollView, int tabs) {
		
		this.mContext = context;
		this.mLockingHorizontalScrollView = (LockingHorizontalScrollView) mContext
				.findViewById(lockingHorizontalScrollView);
		
		mTabs = new ArrayList<View>();
		// Looks up the container inside parent when one is given, and in the activity otherwise.
		// The scroll view itself is always looked up in the activity.
		ViewGroup master = (ViewGroup) ( parent != null ? parent.findViewById(tabs) : this.mContext.findViewById(tabs));
		
		for (int i = 0; i < master.getChildCount(); i++) {
			// Only TextView children become tabs, so dividers and other views are skipped.
			if (master.getChildAt(i) instanceof TextView){
				mTabs.add(master
						.getChildAt(i));
			}
		}
		
		mLockingHorizontalScrollView.setLinearControls(mTabs.toArray(new View[mTabs.size()]), true, this);
	}
	
	public void setOTabChangeListener(LockingHorizontalScrollView.OnChangeListener onChangeListener){
		mLockingHorizontalScrollView.addOnChangeListener(onChangeListener);
	}
	@Override
	public void onActive(View item, Integer position) {
	}

	@Override
	public void onInactive(View item, Integer position) {
	}
}
