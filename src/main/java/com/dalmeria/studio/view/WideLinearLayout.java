/*
 * A horizontal layout that, on each measure, sets every child from a start index onward to a fixed
 * screen width. The start index comes from the view's tag, read once at construction.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WideLinearLayout extends LinearLayout {
	private int mScreenWidth = 0;
	private int mMode = 0;
	private Object mTag = null;
	
	public WideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTag = getTag();
	}
	public WideLinearLayout(Context context) {
		super(context);
		mTag = getTag();
	}
	
	public void setScreenWidth (int screenWidth) {
		this.mScreenWidth = screenWidth;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setOrientation(LinearLayout.HORIZONTAL);
		int total = getChildCount();
		
		if (mTag != null){
			try{
				// A tag of "1" leaves child 0 at its own width and widens the rest. A tag that is
				// not a number keeps the previous index, 0 by default.
				mMode = Integer.parseInt(mTag.toString());
			} catch (Exception e){}
		}
		
		for (int i = mMode ; i < total; i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Until setScreenWidth is called, these children get a width of 0.
			lp.width = this.mScreenWidth;
		}
		
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
