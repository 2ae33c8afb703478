package com.dalmeria.studio.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays all its adapter's views side by side and scrolls them horizontally by drag.
 * A tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter = null;
	private boolean mDataChanged = false;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	private final GestureDetector mGesture;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A horizontal drag is kept from a vertically scrolling parent
				getParent().requestDisallowInterceptTouchEvent(true);
				scrollTo(Math.max(0, Math.min(getMaxScrollX(), getScrollX() + (int) distanceX)), 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int x = (int) e.getX() + getScrollX();

				for(int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);

					if(x >= child.getLeft() && x < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if(mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}

		mAdapter = adapter;

		if(mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}

		scrollTo(0, 0);
		reset();
	}

	/**
	 * The children are rebuilt at the next measure, as ListView does, so the adapter is not asked
	 * for views while it is still being constructed.
	 */
	private void reset() {
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	/**
	 * Makes one child for every adapter item.
	 */
	private void build() {
		removeAllViewsInLayout();

		for(int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();

			addViewInLayout(child, i, params != null ? params : generateDefaultLayoutParams(), true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		if(mDataChanged) {
			mDataChanged = false;
			build();
		}

		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();

			child.measure(
				getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), params.width),
				getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}

		setMeasuredDimension(
			resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
			resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();

		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}

		// Fewer or narrower items may leave the view scrolled past the end
		if(getScrollX() > getMaxScrollX()) {
			scrollTo(getMaxScrollX(), 0);
		}
	}

	private int getMaxScrollX() {
		int contentRight = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;

		return Math.max(0, contentRight + getPaddingRight() - getWidth());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the touch too, so their own click and long-click handling stays
		boolean handled = super.dispatchTouchEvent(ev);
		return mGesture.onTouchEvent(ev) || handled;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		if(position >= 0 && position < getChildCount()) {
			scrollTo(Math.min(getMaxScrollX(), getChildAt(position).getLeft() - getPaddingLeft()), 0);
		}
	}
}
