/*
 * Hosts appointment scheduling: __Agendar shows the scheduling layout, passes an optional workshop
 * id to the fragment in frag_agendar and adds the menu header button, and onResume keeps the
 * footer shown.
 */
package com.pellaria.chrysler.agendar;

import android.view.View;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.R;

public class AgendarActivity extends AppActivity {
	
	public void onResume() {
		super.onResume();
		showView( R.id.footer_container );
	}
	
	public void __Agendar() {
		// Zero stands for no preset workshop.
		__Agendar( 0 );
	}
	
	public void __Agendar( Integer pSpecificWorkshop ) {
		setContentView( R.string.agendar_cita, R.layout.agendar );
		getFragmentLayout( R.id.frag_agendar ).setData( pSpecificWorkshop );
		HeaderBH.addHeaderButton( this, new HeaderBH.Button( HeaderBH.HEADER_BUTTON_MENU, getMenuListener() ) );
		findViewById( R.id.header_right_line ).setVisibility( View.GONE );
		
	}
}
