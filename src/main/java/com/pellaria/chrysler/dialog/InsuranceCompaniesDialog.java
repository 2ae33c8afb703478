/*
 * Lists insurance companies in a dialog with one row per record of the given set. Tapping a row
 * runs the activity's phone action listener, built from that record's "phone" value.
 */
package com.pellaria.chrysler.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class InsuranceCompaniesDialog extends AlertDialog {
    private final AppActivity mActivity;

    public InsuranceCompaniesDialog(AppActivity activity, RecordSet companines) {
        super(activity);
        mActivity = activity;

        show();
        setContentView(R.layout.z__dialog_company_insurance);

        LinearLayout carContainer = (LinearLayout) findViewById(R.id.car_list);

        for (final Record company : companines) {
            View view = mActivity.inflate(company, R.layout.z__dialog_company_item, carContainer);
            view.setOnClickListener(mActivity.getPhoneActionListener(company.get("phone")));
            // The final row hides its divider so that none is drawn below the last company.
            if (companines.isLast(company))
                view.findViewById(R.id.dialog_divider).setVisibility(View.GONE);
        }
    }
}
