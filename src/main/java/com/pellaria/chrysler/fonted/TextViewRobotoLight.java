/*
 * A text view that applies the Roboto-Light asset font at construction, except inside the layout
 * editor.
 */
package com.pellaria.chrysler.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRobotoLight extends TextView {

	private static Typeface mFont;

	public TextViewRobotoLight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode() == false)
			init();
	}

	public TextViewRobotoLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode() == false)
			init();
	}

	public TextViewRobotoLight(Context context) {
		super(context);
		if (isInEditMode() == false)
			init();
	}

	/**
	 * The first call outside edit mode creates the Typeface from assets, and later instances reuse
	 * that same static object.
	 */
	protected void init() {
		if (mFont == null) {
			mFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf");
		}
		setTypeface(mFont);
	}

}
