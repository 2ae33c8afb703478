/*
 * A text view that sets its typeface to the Oswald light asset font when built at runtime; the
 * constructors differ only in which superclass constructor they forward to.
 */
package com.pellaria.chrysler.fonted;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewOswaldLight extends TextView {
    
    private static Typeface mFont;

    public TextViewOswaldLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode() == false)
            init();
    }

    public TextViewOswaldLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode() == false)
            init();
    }

    public TextViewOswaldLight(Context context) {
        super(context);
        if (isInEditMode() == false)
            init();
    }

    /**
     * Loads the asset lazily on the first call, then applies the cached Typeface; this static
     * field is separate from the other font views' caches.
     */
    protected void init() {
        if (mFont == null) {
            mFont = Typeface.createFromAsset(getContext().getAssets(), "OSWALD-LIGHT.TTF");
        }
        setTypeface(mFont);
    }
}
