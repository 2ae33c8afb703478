/*
 * A text view whose constructors apply the Oswald-Regular asset typeface, but skip it when the
 * layout editor draws the view, where isInEditMode() is true.
 */
package com.pellaria.chrysler.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewOswald extends TextView {
    
    /**
     * A class-wide cache, so the asset file is read on first use and the same Typeface is then
     * reused for every later view.
     */
    private static Typeface mFont;

    public TextViewOswald(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode() == false)
            init();
    }

    public TextViewOswald(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode() == false)
            init();
    }

    public TextViewOswald(Context context) {
        super(context);
        if (isInEditMode() == false)
            init();
    }

    protected void init() {
        if (mFont == null) {
            mFont = Typeface.createFromAsset(getContext().getAssets(), "Oswald-Regular.otf");
        }
        setTypeface(mFont);
    }
}
