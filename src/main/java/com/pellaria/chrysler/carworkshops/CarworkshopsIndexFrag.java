/*
 * Loads the workshops for the user's selected city, adds a distance to each, and lists them
 * nearest first. Tapping a row opens that workshop's details in CarworkshopsActivity.
 */
package com.pellaria.chrysler.carworkshops;

import android.view.View;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.ViewHolder;

public class CarworkshopsIndexFrag extends LoadingFragment<RecordSet,CarworkshopsActivity>
{

	@Override
	public int defineLayout()
	{
		return R.layout.z__list_empty;
	}

	@Override
	public RecordSet doInBackground() throws Exception
	{
		// This runs in the background step, so every item gets its "distance" key here, before
		// onSuccess sorts on it.
		RecordSet items = API.workshops_index( getActivity(), User.getUserSelectedCityID( getAppActivity() ) );
		// calcular la distancia de cada taller para ordenar la lista
		for( Record item : items )
		{
			getAppActivity().putDistance(item);
		}
		return items;
	}

	@Override
	public void onSuccess(RecordSet items)
	{
		// Rows are ordered by the "distance" key added in doInBackground.
		new RecordSetAdapter( getAppActivity(), items.sort("distance"), R.layout.benefits__categories_frag_item, getView().findViewById( R.id.list ) )
		{
			@Override
			public Integer[] customItemViews(Record firstRecordOnSequence, View viewPattern)
			{
				// Only the title/subtitle view is filled per row, from each record in each.
				return new Integer[]{ R.id.txt_title_subtitle };
			}
			
			@Override
			public View each (final Record pItemData, final Integer pItemIndex, final View pItemView, final View pPatternView)
			{
				((SpannedListItem) ViewHolder.getViewHolder( pItemView ).get( R.id.txt_title_subtitle )).loadData( pItemData );
				return pItemView;
			}

			@Override
			public void onClick(Record pRecord, Integer pIndex, View pView, View pPatternView)
			{
				// The tapped record is passed whole to the "DetailsWorkshop" action of
				// CarworkshopsActivity.
				CarworkshopsIndexFrag.this.triggerAction( CarworkshopsActivity.class, "DetailsWorkshop", pRecord );
			}

		};
	}

}
