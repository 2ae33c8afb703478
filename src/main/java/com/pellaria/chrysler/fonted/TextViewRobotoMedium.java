/*
 * A text view drawn in the Roboto-Medium asset font, which also exposes that font statically so
 * code that has no such view can reuse it.
 */
package com.pellaria.chrysler.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRobotoMedium extends TextView {

	private static Typeface mFont;

	public TextViewRobotoMedium(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode() == false)
			init();
	}

	public TextViewRobotoMedium(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode() == false)
			init();
	}

	public TextViewRobotoMedium(Context context) {
		super(context);
		if (isInEditMode() == false)
			init();
	}

	protected void init() {
		if (mFont == null) {
			mFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
		}
		setTypeface(mFont);
	}
	
	/**
	 * Fills the same static cache as init(), so whichever runs first loads the asset, and both
	 * then return or apply one shared Typeface.
	 */
	public static Typeface getFont(Context context) {
        if (mFont == null) {
            mFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
        }
        return mFont;
    }

}
