/*
 * Shows the Axxa screen: resuming shows the footer container, and the __Axxa action sets the
 * titled layout, adds a header menu button and hides the header's right divider.
 */
package com.pellaria.chrysler.axxa;

import android.view.View;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.R;

public class AxxaActivity extends AppActivity {

	@Override
	public void onResume() {
		super.onResume();
		showView(R.id.footer_container);
	}
	
	// **************** Menu Actions ****************** //
	public void __Axxa() {
		setContentView(R.string.axxa, R.layout.axxa);
		HeaderBH.addHeaderButton(this, new HeaderBH.Button(HeaderBH.HEADER_BUTTON_MENU, getMenuListener()));
		findViewById(R.id.header_right_line).setVisibility(View.GONE);
	}
}
