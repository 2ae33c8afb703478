/*
 * Sets the terms-and-conditions notice for the host AppActivity's current action and turns its
 * marked part into a link. When attached inside an AppActivity it picks the sentence and its
 * underlined substring by action, then hands both to handleLinkText with a listener that triggers
 * StartActivity's "TermsAndConditions" action.
 */
package com.pellaria.chrysler.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.fonted.TextViewOswald;
import com.pellaria.chrysler.start.StartActivity;

public class TermsAndConditionsText extends TextViewOswald {
	
	public TermsAndConditionsText(Context context) {
		super(context);
	}
	
	public TermsAndConditionsText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TermsAndConditionsText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.getContext() instanceof AppActivity) {
			// Only the three action groups below set the text and the marked part; for any other
			// action the view keeps its current text and this stays 0.
			int markTextID = 0;
			String action = ((AppActivity) getContext()).getAction();
			
			// Each action has its own sentence resource paired with an "__underline_part" resource
			// that names the substring to link.
			if(action.equals("Registration")) {
				setText(R.string.al_presionar_validar_mis_datos_aceptas_nuestros_terminos_y_condiciones_de_uso);
				markTextID = R.string.al_presionar_validar_mis_datos_aceptas_nuestros_terminos_y_condiciones_de_uso__underline_part;
			
			} else if(action.equals("RegistrationComplete")) {
				setText(R.string.al_presionar_registrarme_aceptas_nuestros_terminos_y_condicines_de_uso);
				markTextID = R.string.al_presionar_registrarme_aceptas_nuestros_terminos_y_condicines_de_uso__underline_part;
			
			} else if(action.equals("SubscribeAFriend") ||
					action.equals("Profile") ||
					action.equals("FriendProfile")) {
				setText(R.string.al_presionar_inscribir_amigo);
				markTextID = R.string.al_presionar_inscribir_amigo__underline_part;
			
			}
			
			((AppActivity) getContext()).handleLinkText(
					this,
					getResources().getString(markTextID),
					new OnClickListener() {
				@Override
				public void onClick(View v) {
					((AppActivity) getContext()).triggerAction(
							StartActivity.class,
							"TermsAndConditions"
					);
				}
			});
		}
	}
}
