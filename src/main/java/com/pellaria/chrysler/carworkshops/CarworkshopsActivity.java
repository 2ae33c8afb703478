/*
 * Hosts two screens for car workshops and dealerships: the index layout with a back button, and a
 * details view for one workshop record. The details view adds display fields to the record, sets
 * the rating bar from the user's saved rating, and sends new ratings to the API in the background.
 * It also shows the phone buttons and a map action. mWorkshop keeps the shown record for the
 * rating listener.
 */
package com.pellaria.chrysler.carworkshops;

import android.view.View;
import android.widget.RatingBar;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.PleaseWait;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.views.SpannedListItem;
import com.dalmeria.studio.data.Record;

public class CarworkshopsActivity extends AppActivity {

	/**
	 * Set at the start of __DetailsWorkshop; the rating listener reads its "id" when it sends a
	 * rating.
	 */
	private Record mWorkshop;
	private RatingBar mRatingBar;
	
	public void __Index()
	{
		setContentView( R.string.TALLERES_Y_CONCESIONARIOS, R.layout.carworkshops__index );
		
		HeaderBH.addBackButton( this );
		// oculta la línea divisoria derecha del encabezado
		findViewById(R.id.header_right_line).setVisibility( View.GONE );
	}
	
	public void __DetailsWorkshop (final Record pWorkshopRecord)
	{
		mWorkshop = pWorkshopRecord;
		
		// These keys are added before the record is passed to setContentView. For example, city
		// "Cali" gives "Cali, " followed by the R.string.Colombia text.
		pWorkshopRecord.put( "name_address", pWorkshopRecord.get("address") );
		pWorkshopRecord.put( "city_country", pWorkshopRecord.get("city") + ", " + getString(R.string.Colombia) );
		setContentView( pWorkshopRecord, R.layout.benefits__details_frag );

		HeaderBH.addBackButton( this );

		((SpannedListItem) findViewById( R.id.txt_name )).loadData( pWorkshopRecord );
			
		mRatingBar = (RatingBar) findViewById( R.id.rating_bar_item );
		// An empty "my_rating" means the user has not rated yet and shows 0; any other value must
		// parse as a float.
		if( !pWorkshopRecord.get("my_rating").equals("") )
		{
			mRatingBar.setRating( Float.parseFloat( pWorkshopRecord.get("my_rating") ) );
		}
		else
		{
			mRatingBar.setRating( 0.0f );
		}
		
		mRatingBar.setOnRatingBarChangeListener( new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser)
			{
				// Only user touches send a rating, so setRating calls made in code never reach the
				// API.
				if( fromUser )
				{
					new PleaseWait<Record>( CarworkshopsActivity.this, true )
					{
						@Override
						public Record doInBackground() throws Exception
						{
							return API.submit_rating( CarworkshopsActivity.this.context(), mWorkshop.getInt("id"), rating );
						}

						@Override
						public void onSuccess (Record response)
						{
							// Success is read from the nested "response" record's "success" flag,
							// and the matching message is shown.
							if( response.getRecord("response").getBool("success") )
							{
								CarworkshopsActivity.this.showToast( R.string.your_rating_has_been_sent );
							}
							else
							{
								CarworkshopsActivity.this.showToast( R.string.rating_failed_something_went_wrong );
							}
						}
					};
				}
			}
		});
		
		showView(R.id.view_footer_button);
		hideView(R.id.btn_user_benefit);

		// With no secondary phone the button is hidden, though the listener below is still
		// attached.
		if( mWorkshop.get("secondary_phone").equals("") )
		{
			findViewById(R.id.btn_phone_secondary).setVisibility( View.GONE );
		}

		onClick( R.id.btn_phone_primary, getPhoneActionListener( pWorkshopRecord.get("primary_phone") ) );
		onClick( R.id.btn_phone_secondary, getPhoneActionListener( pWorkshopRecord.get("secondary_phone") ) );

		// el mapa se abre en cualquiera de lo dos puntos
		prepareDetailsMapViewAndAction( findViewById(R.id.btn_map), findViewById( R.id.txt_name ), pWorkshopRecord.get("gps_location") );
	}

}
