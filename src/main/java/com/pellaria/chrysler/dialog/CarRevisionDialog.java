/*
 * Lists vehicles in a dialog and routes a tap by the vehicle's "revisions" record set. With no
 * revisions, a confirmation dialog offers a return to the dashboard; otherwise the warranty screen
 * opens with the vehicle's "id" and its revisions. This dialog closes after either branch, while
 * the confirmation dialog is its own window and stays up.
 */
package com.pellaria.chrysler.dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.garantia.GarantiaActivity;
import com.pellaria.chrysler.start.StartActivity;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class CarRevisionDialog extends AlertDialog {
    private AppActivity mActivity;

    public CarRevisionDialog(AppActivity activity, RecordSet vehicles) {
        super(activity);
        mActivity = activity;

        show();
        setContentView(R.layout.z__dialog_car_revision);

        showCars(vehicles);
    }

    private void showCars(RecordSet vehicles) {
        LinearLayout carContainer = (LinearLayout) findViewById(R.id.car_list);

        for (final Record vehicle : vehicles) {
            View view = mActivity.inflate(vehicle, R.layout.z__dialog_vehicle_item, carContainer);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only an empty revisions set takes this branch, and here the dashboard starts
                    // only when the confirmation button is pressed, not on this tap.
                    if (vehicle.getRecordSet("revisions").size() == 0) {
                        new ConfirmDialog(mActivity, R.string.informacion_mostarda, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mActivity.triggerAction(new DalmeriaActivity.OnIntentCreatedListener() {
                                    @Override
                                    public void onIntentCreated(Intent intent) {
                                        // NEW_TASK together with CLEAR_TASK discards the
                                        // activities of the current task, so the dashboard starts
                                        // as the only screen and Back does not lead back here.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    }
                                }, StartActivity.class, "Dashboard");
                            }
                        }, R.string.ok);
                    } else {
                        mActivity.triggerAction(GarantiaActivity.class, "Garantia", vehicle.getInt("id"), vehicle.getRecordSet("revisions"));
                    }
                    dismiss();
                }
            });
            // The last row hides its divider so that no line is drawn below the final vehicle.
            if (vehicles.isLast(vehicle))
                view.findViewById(R.id.dialog_divider).setVisibility(View.GONE);
        }
    }
}
