/*
 * An autocomplete text field that draws its text in the Roboto-Medium asset font, loaded once and
 * reused by every instance built outside the layout editor.
 */
package com.pellaria.chrysler.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class EditViewRobotoMedium extends AutoCompleteTextView{

	
	/**
	 * Shared by all instances of this class; it stays null until the first init() call made
	 * outside edit mode.
	 */
	private static Typeface mFont;
	
	public EditViewRobotoMedium(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		if (isInEditMode() == false)
            init();
	}
	
	public EditViewRobotoMedium(Context context, AttributeSet attrs){
		super(context, attrs);
		
		if (isInEditMode() == false)
            init();
	}
	
	public EditViewRobotoMedium(Context context) {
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
	
}
