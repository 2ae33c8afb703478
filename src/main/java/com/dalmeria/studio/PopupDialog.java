/*
 * Builds and shows a dialog from a subclass's template: subclasses give the layouts and view ids,
 * and the constructor fills in the title, content and optional cancel button. The dialog is shown
 * as soon as it is constructed, and addButton then appends buttons to the footer one by one.
 * Callers reach the AlertDialog through getDialog or through the listeners, which all receive it.
 */
package com.dalmeria.studio;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalmeria.studio.data.ImageRecord;

public abstract class PopupDialog {

	private final DalmeriaActivity mContext;
	private final AlertDialog mDialog;
	private final ViewGroup mContent;

	private final ViewGroup mFooter;

	public PopupDialog(DalmeriaActivity context, int title, Object content, boolean showCancelButton, OnReadyListener onReadyListener) {
		this(context, context.getString(title), content, showCancelButton, onReadyListener);
	}
	
	public PopupDialog(DalmeriaActivity context, String title, Object content, boolean showCancelButton, OnReadyListener onReadyListener) {
		
		mContext = context;
		mDialog = new AlertDialog.Builder(mContext).create();
		
		// show() comes before setContentView because AlertDialog sets up its own layout when first
		// shown, which would replace an earlier content view.
		mDialog.show();
		
		View dialogTemplate = View.inflate(mContext, getTemplateLayout(), null);
		mDialog.setContentView(dialogTemplate);
		
		mFooter = (ViewGroup) dialogTemplate.findViewById(getFooterId());
		mContent = (ViewGroup) dialogTemplate.findViewById(getContentId());
		
		((TextView) dialogTemplate.findViewById(getTitleId())).setText(title);
		
		// A String is put into the message layout, an Integer is inflated as a layout id, and a
		// View is added as it is; any other value, null included, leaves the content area empty.
		if(content instanceof String) {
			((TextView) View.inflate(mContext, getMessageLayout(), mContent).findViewById(getMessageId()))
				.setText((String) content);
		} else if (content instanceof Integer) {
			View.inflate(mContext, (Integer) content, mContent);
		} else if (content instanceof View) {
			mContent.addView((View) content);
		}
		
		// The listener runs after the content is in place, so it can find and set up views inside
		// it.
		if(onReadyListener != null) onReadyListener.onReady(mDialog, mContent);
		
		if(showCancelButton) {
			View mCancelButton = dialogTemplate.findViewById(getCancelId());
			mCancelButton.setVisibility(View.VISIBLE);
			mCancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}
		
		// Allow the soft keyboard to show and resize the dialog
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Clearing these flags lets text fields in the content take focus and open the soft
		// keyboard.
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		// Limit the dialog width to half the screen in landscape
		Global.init(context);
		if(Global.isLandscape(context)) {
			// Setting the width works here because setContentView has already given the template
			// layout params.
			dialogTemplate.getLayoutParams().width = ImageRecord.getScreenWidth(context) / 2;
		}
	}
	
	public PopupDialog addButton(int title, OnClickListener onClickListener) {
		return addButton(mContext.getString(title), onClickListener);
	}

	/**
	 * Buttons do not dismiss the dialog themselves; the listener gets the dialog so it can.
	 */
	public PopupDialog addButton(String title, final OnClickListener onClickListener) {
		
		final android.view.View.OnClickListener onButtonClickListener = new android.view.View.OnClickListener() {
			public void onClick(View button) {
				onClickListener.onClick(mDialog, button);
			}
		};
		
		// Inflating with attachToRoot false applies the footer's layout params; the button is then
		// added explicitly.
		TextView button = (TextView) LayoutInflater.from(mContext).inflate(getButtonLayout(), mFooter, false);
		button.setText(title);
		button.setOnClickListener(onButtonClickListener);
		mFooter.addView(button);
		
		// Returns this so button calls can be chained.
		return this;
	}

	public AlertDialog getDialog() {
		return mDialog;
	}
	
	public DalmeriaActivity getContext() {
		return mContext;
	}
	
	protected abstract int getCancelId();
	protected abstract int getMessageLayout();
	protected abstract int getMessageId();
	protected abstract int getFooterId();
	protected abstract int getContentId();
	protected abstract int getTitleId();
	protected abstract int getButtonLayout();
	protected abstract int getTemplateLayout();
	
	public interface OnReadyListener {
		public void onReady(AlertDialog dialog, View content);
	}
	
	public interface OnClickListener {
		public void onClick(AlertDialog dialog, View button);
	}
}
