/*
 * A ScrollView that can be locked and that reports scroll offsets to one listener. When locked, it
 * does not intercept touches from its children and refuses the initial ACTION_DOWN, so no drag can
 * start. setScrollingEnabled can switch this at any time. onScrollChanged forwards every offset
 * change, programmatic ones included, to the listener if one is set.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class DalmeriaScroll extends ScrollView {

	private OnScrollChange mListener;
	
	private boolean mScrollable = true;
	
	public DalmeriaScroll(Context context) {
		super(context);
	}

	public DalmeriaScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DalmeriaScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }
	
	public boolean isScrollable() { return mScrollable; }
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener!=null) mListener.onScroll(l, t, oldl, oldt);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    switch (ev.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	        // Returning false on ACTION_DOWN tells the framework this view does not want the
	        // gesture, so the rest of it is not delivered here.
	        return (mScrollable) ? super.onTouchEvent(ev) : mScrollable;
	    }
	    return super.onTouchEvent(ev);
	}	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    // Don't do anything with intercepted touch events if
	    // we are not scrollable
	    return mScrollable ? super.onInterceptTouchEvent(event) : false;
	}
	
	/**
	 * True only when the first child is taller than this view. The result is false with no child,
	 * and before layout when both heights are 0; padding is ignored.
	 */
	public boolean canScroll() {
		boolean canScroll = false;
	    View child = getChildAt(0);
		if (child != null) {
	        int childHeight = child.getHeight();
	        if (getHeight() < childHeight) {
	            canScroll = true;
	        }
	    }
		return canScroll;
	}
	
	/**
	 * Only one listener is kept; a new call replaces it, and null stops the callbacks.
	 */
	public void setOnScrollChangeListener (OnScrollChange listener) {
		mListener = listener;
	}
	
	public interface OnScrollChange {
		public void onScroll (int l, int t, int oldl, int oldt);
	}
}
