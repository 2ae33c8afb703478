/*
 * When attached to an AppActivity, it picks a message and a marker substring from the host's
 * current action, colours the marker inside the message, and sets the result as its text. Under
 * "ChangeCity" the user's selected city name is appended to the message.
 */
package com.pellaria.chrysler.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.fonted.TextViewOswald;

public class MasterKeyText extends TextViewOswald
{

	public MasterKeyText(Context context) {
		super(context);
	}

	public MasterKeyText(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public MasterKeyText(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if(getContext() instanceof AppActivity)
		{
			String action = ((AppActivity)getContext()).getAction();		
			
			// Under an action other than the four handled below, both strings stay empty. The span
			// then covers positions 0 to 0 of an empty string.
			String string = "";
			String mark	  = "";
			
			if(action.equals("SubscribeAFriend"))
			{
				string 	= getContext().getString(R.string.te_invitamos_a_compatrir_los_beneficios_que_te_trae);
				mark 	= getContext().getString(R.string.te_invitamos_a_compatrir_los_beneficios_que_te_trae__mark_part);
			}
			
			else if(action.equals("ChangeCity"))
			{
				string 	= getContext().getString(R.string.estas_viendo_los_beneficios_master_key_para_la_ciudad_de_)
							+ " " + (User.getUserSelectedCityName((AppActivity)getContext()));
				mark 	= getContext().getString(R.string.estas_viendo_los_beneficios_master_key_para_la_ciudad_de__mark);
			}
			
			else if(action.equals("Profile") || action.equals("FriendProfile"))
			{
				string 	= getContext().getString(R.string.master_key_te_invita_a_compartir_todos_los);
				mark 	= getContext().getString(R.string.master_key_te_invita_a_compartir_todos_los__mark_part);
			}
			
			SpannableString spannable = new SpannableString(string);
			
			// The mark must occur in the message, or indexOf gives -1 and the span start is
			// invalid. Only the first occurrence is coloured: a 5-character mark at index 10
			// colours characters 10 to 14. 0xFFFF0000 is opaque red in ARGB.
			spannable.setSpan(new ForegroundColorSpan(0xFFFF0000),
					string.indexOf(mark), 
					string.indexOf(mark) + mark.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
            setText(spannable);
		}
	}
	
	
}
