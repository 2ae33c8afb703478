/*
 * A text field that checks itself for emptiness and for email format, reporting failures as toasts
 * through the hosting AppActivity. setValid shows the result with a check or error icon and a
 * matching text colour. When attached under the "SubscribeAFriend" action, two specific fields get
 * their hints replaced.
 */
package com.pellaria.chrysler.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.fonted.EditViewRobotoMedium;

public class EditField extends EditViewRobotoMedium
{
	Boolean mValid = true;

	public EditField(Context context) 
	{
		super(context);
	}

	public EditField(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public EditField(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// The hint swap applies only to the two IDs below and only under the "SubscribeAFriend"
		// action. getAction must not return null here, or the equals call throws.
		if(getContext() instanceof AppActivity && ((AppActivity) getContext()).getAction().equals("SubscribeAFriend"))
		{
			switch(getId())
			{
			case R.id.edit_nombres:
				setHint(R.string.nombres);
				break;
			case R.id.edit_apellidos:
				setHint(R.string.apellidos);
				break;
			}
		}
	}
	
	/**
	 * An empty field shows the given toast and fails. The email check runs only when the input
	 * type's variation is TYPE_TEXT_VARIATION_EMAIL_ADDRESS. The context must be an AppActivity.
	 */
	public Boolean validate(int toastTextID)
	{
		Boolean validate = true;
		
		if(getText().toString().equals(""))
		{
			((AppActivity)getContext()).showToast(toastTextID);
			validate = false;
		}
		
		else
		{
			// Masking with TYPE_MASK_VARIATION keeps only the variation bits, so a text field with
			// the email variation matches whatever its class bits are. Any other variation skips
			// the pattern check.
			if((getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
			{
				if(!Patterns.EMAIL_ADDRESS.matcher( getText() ).matches())
				{
					((AppActivity)getContext()).showToast(R.string.email_not_valid);
					validate = false;
				}
			}
		}
		
		return validate;
	}
	
	/**
	 * This only records and displays a state; it never runs validate. The icon goes in the
	 * right-hand drawable slot, and the other three slots are cleared.
	 */
	public void setValid(Boolean p_valid)
	{
		mValid = p_valid;
		
		setCompoundDrawablesWithIntrinsicBounds(0, 0, p_valid ? R.drawable.input_ic_check : R.drawable.input_ic_error, 0);
		setTextColor(getResources().getColor(p_valid ? R.color.txt_color_primary : R.color.txt_color_red));
	}
	
	public Boolean getValid()
	{
		return mValid;
	}
}
