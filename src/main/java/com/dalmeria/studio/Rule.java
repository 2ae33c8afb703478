package com.dalmeria.studio;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

/**
 * A validation rule on the text of one input view, see
 * {@link DalmeriaActivity#prepareField(View, boolean, Rule...)}.
 */
public class Rule {

	private static final int NOT_EMPTY = 1;
	private static final int EMAIL = 2;
	private static final int NUMBER = 3;

	private final int mType;
	private final String mMessage;
	private View mView;

	/**
	 * @param type 1 = not empty, 2 = e-mail address, 3 = number
	 * @param message Returned by validates() when the text fails
	 */
	public Rule(int type, String message) {
		mType = type;
		mMessage = message;
	}

	public void setView(View view) {
		mView = view;
	}

	public View getView() {
		return mView;
	}

	/**
	 * Empty text fails only rule 1, so an empty field gets the empty-field message.
	 *
	 * @return null if the text passes, else the message
	 */
	public String validates() {
		CharSequence text = mView instanceof TextView ? ((TextView) mView).getText() : null;
		String value = text == null ? "" : text.toString().trim();

		switch(mType) {
			case NOT_EMPTY:
				return value.length() == 0 ? mMessage : null;
			case EMAIL:
				return value.length() == 0 || Patterns.EMAIL_ADDRESS.matcher(value).matches() ? null : mMessage;
			case NUMBER:
				return TextUtils.isDigitsOnly(value) ? null : mMessage;
			default:
				return null;
		}
	}
}
