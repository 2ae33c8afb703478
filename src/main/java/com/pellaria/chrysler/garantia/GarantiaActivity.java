/*
 * Serves two screens from one activity: a list of revisions placed in a fragment, and a detail
 * screen for a single revision record. On the detail screen an unfilled revision gets a date
 * picker and a save button, which submits the chosen date in the background and returns it to the
 * caller as a result. A filled revision is shown read-only. The date field's text is the only
 * state carried from picking to saving.
 */
package com.pellaria.chrysler.garantia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.PleaseWait;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.DalmeriaPicker;

public class GarantiaActivity extends AppActivity {

	static final int DATE_DIALOG_ID = 999;
	private int mYear = 0,
				mMonth = 0,
				mDay = 0;
	private TextView mDate;
	private DatePicker mDatePicker;
	private Record mRevision;
	/**
	 * Placeholder shown when a revision has no date; saving is refused while the field still reads
	 * this.
	 */
	private static final String mEmpty = "/";

	/**
	 * The id passed in with the revision, sent along with the revision's own id when the date is
	 * submitted.
	 */
	private int mId;

	@Override
	public void onResume() {
		super.onResume();
		showView(R.id.footer_container);
	}

	public void __Garantia(Integer id, RecordSet revisions) {
		setContentView(R.string.garantia,R.layout.garantia__);
		// Hands the id and the revision set to the list fragment that renders them.
		getFragmentLayout(R.id.frag_garantia).setData(id, revisions);
		HeaderBH.addBackButton(this);
		findViewById(R.id.header_right_line).setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	public void __GarantiaDetails(Integer id, Record revision) {
		setContentView(R.string.editar, R.layout.frag__garantia_details);
		HeaderBH.addBackButton(this);
		findViewById(R.id.header_right_line).setVisibility(View.GONE);
		mRevision = revision;
		mRevision.debug();
		mId = id;

		mDate = (TextView)findViewById(R.id.edit_date_garantia);
		// An empty stored date gets the placeholder.
		mDate.setText(mRevision.get("date").equals("") ? mEmpty : mRevision.get("date"));
		((TextView)findViewById(R.id.txt_garantia_details)).setText(revision.get("title").toUpperCase());
		((TextView)findViewById(R.id.garantia_mileage)).setText(mRevision.get("mileage_info"));
		((TextView)findViewById(R.id.garantia_description)).setText(mRevision.get("text"));

		// Only unfilled revisions can be edited; the record's populated flag picks between the
		// editable and the read-only layout.
		if (!revision.getBool("populated")) {

			findViewById(R.id.date_picker_garantia).setOnClickListener(getListenerDatePicker(mDate));

			onClick(R.id.btn_guardar_revision, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Compares against the placeholder, so a date must have been picked before
					// anything is sent.
					if (!mDate.getText().toString().equals(mEmpty))
						new PleaseWait<Record>(GarantiaActivity.this, true) {

							@Override
							public Record doInBackground() throws Exception {
								return API.submit_revision(GarantiaActivity.this.context(), mId, mRevision.getInt("id"), mDate.getText().toString());
							}

							@Override
							public void onSuccess(Record rt) {
								// On a success response the picked date goes back in the result
								// extra "date" and the screen closes; any other response keeps the
								// screen open and shows a toast.
								if (rt.getRecord("response").getBool("success")) {
									setResult(Activity.RESULT_OK,new Intent().putExtra("date", mDate.getText().toString()));
									finish();
								} else
									showToast(R.string.revision_saving_failed_);
							}
						};
					else
						showToast(getString(R.string.you_have_to_enter_the_date));
				}
			});
		} else {
			findViewById(R.id.btn_guardar_revision).setVisibility(View.GONE);
			TextView date = (TextView)findViewById(R.id.edit_date_garantia);
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				date.setBackground(null);
			} else
				date.setBackgroundDrawable(null);

		}
	}

	private View.OnClickListener getListenerDatePicker(final View field) {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DalmeriaPicker picker = new DalmeriaPicker(context(), (TextView)field);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					picker.setTheme(AlertDialog.THEME_HOLO_DARK);
				picker.showDatePicker("dd/MM/yyyy");			
			}

		};
	}
}
