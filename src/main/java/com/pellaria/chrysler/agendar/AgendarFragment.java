/*
 * Books a workshop appointment. doInBackground fetches the workshops for the user's selected city
 * and the profile's vehicles, and onSuccess wires a workshop chooser, a vehicle chooser and date
 * and time pickers bound to their fields. The check-availability button reads the four fields
 * back, requires each one to differ from the not-selected text, and then confirms the appointment
 * with the stored workshop and vehicle ids. mWorkshopId is set either by the workshop chooser or
 * from a preset id given to getData; mVehicleId is set only by the vehicle chooser.
 */
package com.pellaria.chrysler.agendar;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.LoadingFragment;
import com.pellaria.chrysler.PleaseWait;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.dialog.AgendarDialog;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.DalmeriaPicker;

public class AgendarFragment extends LoadingFragment<RecordSet[], AgendarActivity> {
	
	/**
	 * Zero means no preset workshop; any other value preselects that workshop.
	 */
	private int mSpecificWorkshop;
	private int mWorkshopId;
	private int mVehicleId;
	private Record mWorkshopMap;
	
	@Override
	public int defineLayout() {
		return R.layout.agendar_frag;
	}
	
	public void getData( Integer pSpecificWorkshop ) {
		mSpecificWorkshop = pSpecificWorkshop;
	}
	
	@Override
	public RecordSet[] doInBackground() throws Exception {
		// Result order matters: index 0 holds the workshops and index 1 the vehicles, which is how
		// onSuccess reads them.
		Record vProfile = API.profile( getAppActivity() );
		return new RecordSet[]{
				API.workshops_index( getActivity(), User.getUserSelectedCityID( getAppActivity() ) ),
				vProfile.getRecordSet( "vehicles" )
		};
	}
	
	@Override
	public void onSuccess( final RecordSet... pResult ) {
		final View vWorkshopField = getView().findViewById( R.id.workshop_spinner );
		final View vVehicleField = getView().findViewById( R.id.vehicle_spinner );
		
		// Maps each workshop's id text to its name; it is used only to label a preset workshop.
		mWorkshopMap = new Record();
		final RecordSet vWorkshopsSet = pResult[0];
		for( Record vWorkshop : vWorkshopsSet ) {
			mWorkshopMap.put( vWorkshop.get( "id" ), vWorkshop.get( "name" ) );
		}
		final RecordSet vVehiclesSet = pResult[1];
		for( Record vVehicle : vVehiclesSet ) {
			// Copies full_name into name, the key that the vehicle chooser's selection handler
			// reads back as the label.
			vVehicle.put( "name", vVehicle.get( "full_name" ) );
		}
		
		// A preset id is looked up as text, e.g. 12 becomes key "12"; the field turns red and
		// mWorkshopId is set, so the booking needs no choice.
		if( mSpecificWorkshop != 0 ) {
			( (TextView)vWorkshopField ).setText( mWorkshopMap.get( Integer.toString( mSpecificWorkshop ) ) );
			( (TextView)vWorkshopField ).setTextColor( getResources().getColor( R.color.txt_color_red ) );
			mWorkshopId = mSpecificWorkshop;
		}
		
		vWorkshopField.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				new AgendarDialog( getAppActivity(), vWorkshopsSet, new AgendarDialog.OnSelectItemListener() {
					
					@Override
					public void onSelected( Record pSelected ) {
						( (TextView)vWorkshopField ).setText( pSelected.get( "name" ) );
						( (TextView)vWorkshopField ).setTextColor( getResources().getColor( R.color.bg_white ) );
						// Picking a workshop replaces any preset id and turns the text white.
						mWorkshopId = pSelected.getInt( "id" );
					}
				}, R.string.seleccione_taller ).show();
			}
		} );
		
		vVehicleField.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				new AgendarDialog( getAppActivity(), vVehiclesSet, new AgendarDialog.OnSelectItemListener() {
					
					@Override
					public void onSelected( Record pSelected ) {
						( (TextView)vVehicleField ).setText( pSelected.get( "name" ) );
						// Stored for the booking call; the field text serves only the not-selected
						// check.
						mVehicleId = pSelected.getInt( "id" );
					}
				}, R.string.seleccione_veh_culo );
			}
		} );
		
		final View vDateField = getView().findViewById( R.id.workshop_date_picker );
		vDateField.setOnClickListener( getListenerDatePicker( vDateField ) );
		
		final View vTimeField = getView().findViewById( R.id.workshop_time_picker );
		vTimeField.setOnClickListener( getListenerTimePicker( vTimeField ) );
		
		getView().findViewById( R.id.btn_ver_disponibilidad ).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				final String vDate = ( (TextView)vDateField ).getText().toString();
				final String vTime = ( (TextView)vTimeField ).getText().toString();
				final String vWorkshop = ( (TextView)vWorkshopField ).getText().toString();
				final String vVehicle = ( (TextView)vVehicleField ).getText().toString();
				// Checks run in the order date, time, workshop, vehicle; only the first field
				// still showing the not-selected text is reported.
				if( vDate.equals( getResources().getString( R.string.no_seleccionado ) ) ) {
					getAppActivity().showToast( R.string.please_select_date );
				} else if( vTime.equals( getResources().getString( R.string.no_seleccionado ) ) ) {
					getAppActivity().showToast( R.string.please_select_time );
				} else if( vWorkshop.equals( getResources().getString( R.string.no_seleccionado ) ) ) {
					getAppActivity().showToast( R.string.please_select_taller );
				} else if( vVehicle.equals( getResources().getString( R.string.no_seleccionado ) ) ) {
					getAppActivity().showToast( R.string.please_select_veh_culo );
				} else {
					new PleaseWait<Record>( getAppActivity(), true ) {
						
						@Override
						public Record doInBackground() throws Exception {
							// Date and time are sent exactly as the fields show them, together
							// with the two stored ids.
							return API.confirm_appointment( AgendarFragment.this.getAppActivity(), vDate, vTime, mWorkshopId, mVehicleId );
						}
						
						@Override
						public void onSuccess( Record pResult ) {
							// A refusal shows the server's message; on success a toast is shown
							// and the activity finishes, closing the scheduling screen.
							if( !pResult.getRecord( "response" ).getBool( "success" ) ) {
								AgendarFragment.this.getAppActivity().showToast( pResult.getRecord( "response" ).get( "message" ) );
							} else {
								AgendarFragment.this.getAppActivity().showToast( R.string.appointment_is_arranged );
								AgendarFragment.this.getAppActivity().finish();
							}
						}
					};
				}
			}
		} );
	}
	
	/**
	 * Each click builds a fresh picker bound to the given field.
	 */
	private View.OnClickListener getListenerDatePicker( final View pField ) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				DalmeriaPicker vPicker = new DalmeriaPicker( getAppActivity(), (TextView)pField );
				// The theme is applied only on API 11 and later.
				if( Build.VERSION.SDK_INT >= 11 ) {
					vPicker.setTheme( AlertDialog.THEME_HOLO_DARK );
				}
				vPicker.showDatePicker( "dd/MM/yyyy" );
			}
		};
	}
	
	private View.OnClickListener getListenerTimePicker( final View pField ) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				DalmeriaPicker vPicker = new DalmeriaPicker( getAppActivity(), (TextView)pField );
				if( Build.VERSION.SDK_INT >= 11 ) {
					vPicker.setTheme( AlertDialog.THEME_HOLO_DARK );
				}
				vPicker.showTimePicker( "HH:mm" );
			}
		};
	}
}
