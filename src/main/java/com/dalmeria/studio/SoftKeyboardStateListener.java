package com.dalmeria.studio;

/**
 * Told when the soft keyboard appears or disappears, see
 * {@link DalmeriaActivity#setSoftKeyboardStateListener(SoftKeyboardStateListener)}.
 */
public interface SoftKeyboardStateListener {

	public void onShow();

	public void onHide();
}
