/*
 * Lists revision records, and each row's layout depends on whether its revision is already filled.
 * The records come from getData rather than a network call, so doInBackground returns them as they
 * are. Tapping an unfilled row opens the detail screen for a result and remembers that row. When a
 * matching OK result comes back, the fragment writes the date into the remembered record and
 * refreshes the list without reloading.
 */
package com.pellaria.chrysler.garantia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class GarantiaFragment extends LoadingFragment<RecordSet, GarantiaActivity> {

	private RecordSetAdapter mAdapter;
	private RecordSet mRevisions;
	/**
	 * The row awaiting a result from the detail screen; it is cleared once its result has been
	 * applied.
	 */
	private Record mSelectedRevision;
	private int mId;

	public void getData(Integer id, RecordSet revisions) {
		mId = id;
		mRevisions = revisions;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result is applied only when it is OK, carries mId as its request code and a row is
		// pending; marking the row populated makes the next redraw show the date view instead of
		// the add button.
		if (resultCode == Activity.RESULT_OK && requestCode == mId && mSelectedRevision != null) {
			mSelectedRevision.put("date", data.getStringExtra("date"));
			mSelectedRevision.put("populated", true);
			mSelectedRevision = null;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public int defineLayout() {
		return R.layout.garantia__frag;
	}

	@Override
	public RecordSet doInBackground() throws Exception {
		return mRevisions;
	}

	@Override
	public void onSuccess(RecordSet result) {
		mAdapter = new RecordSetAdapter(getAppActivity(), result, R.layout.garantia__list_item, R.id.list) {

			@Override
			public View each(final Record revision, Integer position, View row, View convertView) {

				((TextView)row.findViewById(R.id.garantia_header_title)).setText(revision.get("title").toUpperCase());
				
				if (!revision.getBool("populated")) {
					row.findViewById(R.id.btn_agregar).setVisibility(View.VISIBLE);
					row.findViewById(R.id.date_garantia).setVisibility(View.GONE);
					
					row.setOnClickListener( new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							mSelectedRevision = revision;
							triggerActionForResult(GarantiaActivity.class, "GarantiaDetails", mId, mId, revision);
						}
					});
				} else {
					row.findViewById(R.id.btn_agregar).setVisibility(View.GONE);
					row.findViewById(R.id.date_garantia).setVisibility(View.VISIBLE);
					row.setOnClickListener( new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							triggerAction(GarantiaActivity.class, "GarantiaDetails", mId, revision);
						}
					});
				}

				return row;
			}
		};
	}

}
