package com.dalmeria.studio;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

/**
 * Builds a Spannable from parts, each with an optional span over its own text.
 */
public class SpannableBuilder {

	private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();

	public SpannableBuilder append(String text) {
		return append(text, null);
	}

	public SpannableBuilder append(String text, Object span) {
		int start = mBuilder.length();
		mBuilder.append(text);

		if(span != null) {
			mBuilder.setSpan(span, start, mBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return this;
	}

	public Spannable toSpannable() {
		return new SpannableStringBuilder(mBuilder);
	}
}
