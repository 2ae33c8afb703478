/*
 * A vertical wheel picker: an inner view draws the current label centred between its neighbours
 * and turns vertical drags into a fractional position in the option list. The outer layout hosts
 * that view plus an optional overlay stacked on top. The inner view is only added by buildLayout,
 * so setResources must run before the picker shows anything. Lifting the finger snaps to the
 * nearest option and reports its value to the listener.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScrollTextPicker extends RelativeLayout {
	
	public interface OnChangeListener {
		public void onChange(String selectedValue);
	}
	
	private class ScrollTextPickerInner extends View {
		private final Paint mTextPaint = new Paint();
		private String[] mValues;
		private String[] mLabels;
		private final float mTextSize = 13;
		private float optionHeight;
		
		private float x;
		private final float[] y = new float[3];
		
		/**
		 * Finger Y at ACTION_DOWN, the reference point that each move is measured against.
		 */
		private int mFlingStart;
		/**
		 * Fractional index of the option at the centre, kept within 0 to length-1 while dragging.
		 * It holds a whole number once a drag has ended.
		 */
		private float position = 0;
		private float mOriginalPosition = 0;
		
		public ScrollTextPickerInner(Context context) {
			super(context);  	
		    init(context);
		}
		
		/**
		 * The arrays are parallel: the label at an index is drawn, and the value at the same index
		 * is returned.
		 */
		public void setOptions(String[] values, String[] labels){
			mValues = values;
			mLabels = labels;
		}
		public String getSelectedOption(){
			// Rounds half up, so a position of 2.5 selects index 3.
			return mValues[(int) Math.floor(position + 0.5)];
		}
		
		private void init(Context context){   
			
			mTextPaint.setColor(Color.parseColor("#262626"));
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mTextPaint.setTextSize(mTextSize * context.getResources().getDisplayMetrics().density);
			
			setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		@Override
		protected void onDraw(Canvas canvas) {
			float pos = position + 0.5f;
			int optionOffset = (int) Math.floor(pos);
			// The remainder of position after rounding lies in -0.5 to 0.5. For example, 2.3 gives
			// option 2 shifted up 0.3 rows, and 2.7 gives option 3 shifted down 0.3 rows.
			int visibleOffset = (int) ((position - (int) Math.floor(pos)) * optionHeight);
			String[] opts = new String[3];
			
			// The first and last options have no neighbour on one side, so an empty string fills
			// that slot.
			opts[0] = optionOffset > 0 ? mLabels[optionOffset - 1] : "";
			opts[1] = mLabels[optionOffset];
			opts[2] = (optionOffset < (mLabels.length - 1)) ? mLabels[optionOffset + 1] : "";
			
			
			final int height = this.getHeight();
			// Integer division, so a height of 100 gives rows 33 high.
			optionHeight = height / 3;
			
			x = this.getWidth() / 2;
			y[1] = (int) (height / 2 + mTextSize - 2);
			y[0] = (int) (height / 2 - optionHeight + mTextSize - 2);
			y[2] = (int) (height / 2 + optionHeight + mTextSize - 2);
			
			
			canvas.drawText(opts[0], x, y[0] - visibleOffset, mTextPaint);
			canvas.drawText(opts[1], x, y[1] - visibleOffset, mTextPaint);
			canvas.drawText(opts[2], x, y[2] - visibleOffset, mTextPaint);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
						
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mOriginalPosition = position;
				mFlingStart = (int) event.getY();
				break;

			case MotionEvent.ACTION_MOVE:	
				// Dragging down lowers the position. With 50-pixel rows, a drag of 100 pixels down
				// from position 3 gives 1.
				position = mOriginalPosition - (event.getY() - mFlingStart) / optionHeight;
				if (position < 0) {
					position = 0;
				} else if (position > mLabels.length - 1){
					position = mLabels.length - 1;
				}
				
				break;
				
			case MotionEvent.ACTION_UP:	
				// Snaps to a whole index, so the listener always sees a settled option.
				position = Math.round(position);
				if (mListener != null){
					mListener.onChange(getSelectedOption());
				}
				break;
				
			}
			
			invalidate();
			
			// Consuming ACTION_DOWN makes the framework deliver the rest of the gesture to this
			// view.
			return true;
		}
	}

	private final ScrollTextPickerInner mPicker;
	private TextView mOverlay;
	OnChangeListener mListener;
	
	public ScrollTextPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPicker = new ScrollTextPickerInner(context);
	}
	public ScrollTextPicker(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    mPicker = new ScrollTextPickerInner(context);
	}
	public ScrollTextPicker(Context context){
		super(context);			
		mPicker = new ScrollTextPickerInner(context);
	}
	
	public String getSelectedOption(){
		return mPicker.getSelectedOption();
	}
	
	/**
	 * Returns this so calls can be chained. A null overlayResource drops any earlier overlay.
	 */
	public ScrollTextPicker setResources(String[] values, String[] labels, Integer overlayResource){
		
		mPicker.setOptions(values, labels);
		if (overlayResource != null){
			mOverlay = new TextView(getContext());				
			mOverlay.setBackgroundResource(overlayResource);
		} else {
			mOverlay = null;
		}
		
		buildLayout();
		
		return this;
		
	}
	
	public void setOnChangeListener(OnChangeListener listener){
		mListener = listener;
	}
	
	private void buildLayout(){	
		// Clearing first lets this run again, because re-adding mPicker while it still has a
		// parent would throw.
		this.removeAllViews();		
		addView(mPicker);
		
		if(mOverlay != null){
			// Added after the picker, so it is drawn above it.
			addView(mOverlay);
			mOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
}
