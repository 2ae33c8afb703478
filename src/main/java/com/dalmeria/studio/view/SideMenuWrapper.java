/*
 * A horizontal side-menu scroller that starts at position 1 and fades a dimming overlay as it
 * scrolls. toggle treats position 0 as open and 1 as closed, and isOpened checks whether the
 * visible area starts near the left edge. disableSlide stops the view from taking touch drags.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Adds a "click-to-close-transparent-overlay" feature
 */
public class SideMenuWrapper extends LockingHorizontalScrollView {
	View mOverlay;
	public Boolean mFling = true;

	public SideMenuWrapper(Context context) {
		super(context);
		init(context);
	}
	
	public SideMenuWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SideMenuWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setOverlay(int overlay) {
		mOverlay = findViewById(overlay);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		setPosition(1, false);
		setOnScrollChangedListener(new ScrollChangedListener() {
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				if(mOverlay != null) {
					// Alpha falls from 160 at scroll 0 to 0 at the menu width. With a width of
					// 300, a scroll of 150 gives 80, and at 0 the overlay is hidden.
					int alpha = 160 - l*160/wide.getChildAt(0).getMeasuredWidth();
					mOverlay.getBackground().setAlpha(alpha);
					mOverlay.setVisibility(alpha == 0 ? View.GONE : View.VISIBLE);
						
					// Replaced on every scroll change and captures that event's l, so a click
					// closes only if the last scroll ended at 0.
					mOverlay.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (l == 0) {
								setPosition(1, true);
							}
						}
					});
				}
			}
		});
	}
	
	public void disableMenu(){
		if (wide == null) {
			wide = (WideLinearLayout) this.getChildAt(0);
		}
		wide.getChildAt(0).setVisibility(View.GONE);
	}
	
	public boolean isOpened(){
		Rect scrollBounds = new Rect();
		this.getLocalVisibleRect(scrollBounds);
		// Scroll offset of less than 10 pixels counts as open.
		return scrollBounds.left < 10;
		
	}
	
	public boolean toggle(Boolean show){
		// A null argument flips the current state. The method returns true only when it starts a
		// move.
		if (show == null) show = !this.isOpened();
		if (show && !this.isOpened()){				
			setPosition(0, true);
			return true;
		} else if (!show && this.isOpened()) {
			setPosition(1, true);
			return true;
		}
		return false;
	}
	public void disableSlide(){
		mFling = false;
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves every touch to the children, so drags no longer scroll the menu.
        if(!mFling ){
            return false;
        } 
        return super.onInterceptTouchEvent(ev);

	}
}
