/*
 * Loads the user profile off the main thread, then points the call button at either the support or
 * the sales phone number, depending on the profile's axxa_allowed flag.
 */
package com.pellaria.chrysler.axxa;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;

public class AxxaFragment extends LoadingFragment<Record, AxxaActivity> {

	@Override
	public int defineLayout() {
		return R.layout.axxa__frag;
	}

	@Override
	public Record doInBackground() throws Exception {
		return API.profile(getAppActivity());
	}

	@Override
	public void onSuccess(Record result) {

		Boolean axxa_allowed = result.getBool("axxa_allowed");
		
		// When allowed, a location request runs first and the button dials the support number;
		// otherwise it dials the sales number. Both branches wire the same button.
		if (axxa_allowed) {
			Global.getLocation(getAppActivity());
			
			String support_number = result.get("axxa_support_phone");
			
			getView().findViewById(R.id.btn_llmar_seguro).setOnClickListener(getAppActivity().getPhoneActionListener(support_number));
		} else {
			String sales_number = result.get("axxa_sales_phone");
			getView().findViewById(R.id.btn_llmar_seguro).setOnClickListener(getAppActivity().getPhoneActionListener(sales_number));
		}		
	}
}
